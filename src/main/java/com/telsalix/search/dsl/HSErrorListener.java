package com.telsalix.search.dsl;

import com.telsalix.search.exception.HSRequestException;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;

/**
 * Error listener of the DSL lexer and parser: the first syntax error stops the parse.
 * <br/>
 * The listener cannot throw a checked exception, so the {@link HSRequestException} is the cause of an
 * unchecked {@link ParseCancellationException} with the same message (DslSearchController turns it into a 400).
 */
public class HSErrorListener extends BaseErrorListener {

    public static final HSErrorListener INSTANCE = new HSErrorListener();

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                            int charPositionInLine, String msg, RecognitionException e) {
        String error = "DSL syntax error at " + line + ":" + charPositionInLine + " " + msg;
        throw new ParseCancellationException(error, new HSRequestException(error));
    }
}
