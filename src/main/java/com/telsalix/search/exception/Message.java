/*
 * Turns coded message strings into text from the Messages resource bundle. A code starts with
 * "hs." and may carry arguments after "^" separators, while any other text passes through as it
 * is. The two static decode methods choose the locale (English, or the one ValidateParams derives
 * from the request context) and hand the string to decodeMessage, which looks up the key and fills
 * in the arguments with MessageFormat.
 */
package com.telsalix.search.exception;

import com.telsalix.search.model.ValidateParams;

import io.javalin.http.Context;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context message
 */
public class Message {

    private static final Logger LOGGER = LoggerFactory.getLogger(Message.class);

    private final Locale locale;

    private Message(Locale locale) {
        this.locale = locale;
    }

    /**
     * Decode message to current locale (default or from requesting user)
     *
     * @param message a message
     */
    public static String decode(String message) {
        return new Message(Locale.ENGLISH).decodeMessage(message);
    }

    /**
     * Decode message to current locale (default or from requesting user)
     *
     * @param ctx     Context
     * @param message a message
     */
    public static String decode(Context ctx, String message) {
        return new Message(ValidateParams.locale(ctx)).decodeMessage(message);
    }

    private String decodeMessage(String message) {
        ResourceBundle lang = ResourceBundle.getBundle("Messages", locale);
        // Plain text with no "hs." prefix is returned unchanged, so callers may pass either codes
        // or ready text.
        if (!message.startsWith("hs.")) {
            LOGGER.debug("Message has no translation: " + message);
            return message;
        }
        if (!message.contains("^")) {
            return lang.getString(message);
        }
        // The limit of -1 keeps trailing empty fields, so "hs.k^" yields one empty argument
        // instead of none.
        String[] parts = message.split("\\^", -1);
        String[] values = Arrays.copyOfRange(parts, 1, parts.length);
        String key = parts[0];
        String translatedFormat = lang.getString(key);
        // ResourceBundle.getString throws on a missing key, so this branch is reached only for a
        // key mapped to an empty format.
        if (StringUtils.isEmpty(translatedFormat)) {
            return lang.getString(message);
        }

        int countLeft = getContainCharCount(translatedFormat, "{");
        int countRight = getContainCharCount(translatedFormat, "}");
        int count = Math.min(countLeft, countRight);
        // Example: a format holding one {0} with values ["Code: 400 Response: x"] gives count 1,
        // lastCount 1 and lastID "{0}", which is present, so the value is substituted; with no
        // values lastCount is 0 and the format is used as is.
        int lastCount = Math.min(values.length, count);

        String lastID = "{" + (lastCount - 1) + "}";

        if (lastCount == 0 || translatedFormat.contains(lastID)) {
            MessageFormat messageFormat = new MessageFormat(translatedFormat, locale);
            return messageFormat.format(values);
        } else {
            return ("Format error, expected: " + lastID + " but got:" + translatedFormat);
        }
    }

    /**
     * Only the first character of ch is compared.
     */
    private int getContainCharCount(String txt, String ch) {
        int count = 0;
        for (int i = 0; i < txt.length(); i++) {
            if (txt.charAt(i) == ch.charAt(0)) {
                count++;
            }
        }
        return count;
    }

}
