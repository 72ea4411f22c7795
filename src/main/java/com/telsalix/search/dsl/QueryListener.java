package com.telsalix.search.dsl;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link QueryParser}.
 */
public interface QueryListener extends ParseTreeListener {

    /**
     * Enter a parse tree produced by {@link QueryParser#query}.
     *
     * @param ctx the parse tree
     */
    void enterQuery(QueryParser.QueryContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#query}.
     *
     * @param ctx the parse tree
     */
    void exitQuery(QueryParser.QueryContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#terms}.
     *
     * @param ctx the parse tree
     */
    void enterTerms(QueryParser.TermsContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#terms}.
     *
     * @param ctx the parse tree
     */
    void exitTerms(QueryParser.TermsContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#term}.
     *
     * @param ctx the parse tree
     */
    void enterTerm(QueryParser.TermContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#term}.
     *
     * @param ctx the parse tree
     */
    void exitTerm(QueryParser.TermContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#model}.
     *
     * @param ctx the parse tree
     */
    void enterModel(QueryParser.ModelContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#model}.
     *
     * @param ctx the parse tree
     */
    void exitModel(QueryParser.ModelContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#modelType}.
     *
     * @param ctx the parse tree
     */
    void enterModelType(QueryParser.ModelTypeContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#modelType}.
     *
     * @param ctx the parse tree
     */
    void exitModelType(QueryParser.ModelTypeContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#text}.
     *
     * @param ctx the parse tree
     */
    void enterText(QueryParser.TextContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#text}.
     *
     * @param ctx the parse tree
     */
    void exitText(QueryParser.TextContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#depotPath}.
     *
     * @param ctx the parse tree
     */
    void enterDepotPath(QueryParser.DepotPathContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#depotPath}.
     *
     * @param ctx the parse tree
     */
    void exitDepotPath(QueryParser.DepotPathContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#fileName}.
     *
     * @param ctx the parse tree
     */
    void enterFileName(QueryParser.FileNameContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#fileName}.
     *
     * @param ctx the parse tree
     */
    void exitFileName(QueryParser.FileNameContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#p4path}.
     *
     * @param ctx the parse tree
     */
    void enterP4path(QueryParser.P4pathContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#p4path}.
     *
     * @param ctx the parse tree
     */
    void exitP4path(QueryParser.P4pathContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#detected}.
     *
     * @param ctx the parse tree
     */
    void enterDetected(QueryParser.DetectedContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#detected}.
     *
     * @param ctx the parse tree
     */
    void exitDetected(QueryParser.DetectedContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#tag}.
     *
     * @param ctx the parse tree
     */
    void enterTag(QueryParser.TagContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#tag}.
     *
     * @param ctx the parse tree
     */
    void exitTag(QueryParser.TagContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#ext}.
     *
     * @param ctx the parse tree
     */
    void enterExt(QueryParser.ExtContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#ext}.
     *
     * @param ctx the parse tree
     */
    void exitExt(QueryParser.ExtContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#description}.
     *
     * @param ctx the parse tree
     */
    void enterDescription(QueryParser.DescriptionContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#description}.
     *
     * @param ctx the parse tree
     */
    void exitDescription(QueryParser.DescriptionContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#date}.
     *
     * @param ctx the parse tree
     */
    void enterDate(QueryParser.DateContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#date}.
     *
     * @param ctx the parse tree
     */
    void exitDate(QueryParser.DateContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#dateOperator}.
     *
     * @param ctx the parse tree
     */
    void enterDateOperator(QueryParser.DateOperatorContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#dateOperator}.
     *
     * @param ctx the parse tree
     */
    void exitDateOperator(QueryParser.DateOperatorContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#dateUnit}.
     *
     * @param ctx the parse tree
     */
    void enterDateUnit(QueryParser.DateUnitContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#dateUnit}.
     *
     * @param ctx the parse tree
     */
    void exitDateUnit(QueryParser.DateUnitContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#pastDate}.
     *
     * @param ctx the parse tree
     */
    void enterPastDate(QueryParser.PastDateContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#pastDate}.
     *
     * @param ctx the parse tree
     */
    void exitPastDate(QueryParser.PastDateContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#fromDate}.
     *
     * @param ctx the parse tree
     */
    void enterFromDate(QueryParser.FromDateContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#fromDate}.
     *
     * @param ctx the parse tree
     */
    void exitFromDate(QueryParser.FromDateContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#toDate}.
     *
     * @param ctx the parse tree
     */
    void enterToDate(QueryParser.ToDateContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#toDate}.
     *
     * @param ctx the parse tree
     */
    void exitToDate(QueryParser.ToDateContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#p4date}.
     *
     * @param ctx the parse tree
     */
    void enterP4date(QueryParser.P4dateContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#p4date}.
     *
     * @param ctx the parse tree
     */
    void exitP4date(QueryParser.P4dateContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#size}.
     *
     * @param ctx the parse tree
     */
    void enterSize(QueryParser.SizeContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#size}.
     *
     * @param ctx the parse tree
     */
    void exitSize(QueryParser.SizeContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#fromSize}.
     *
     * @param ctx the parse tree
     */
    void enterFromSize(QueryParser.FromSizeContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#fromSize}.
     *
     * @param ctx the parse tree
     */
    void exitFromSize(QueryParser.FromSizeContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#toSize}.
     *
     * @param ctx the parse tree
     */
    void enterToSize(QueryParser.ToSizeContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#toSize}.
     *
     * @param ctx the parse tree
     */
    void exitToSize(QueryParser.ToSizeContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#user}.
     *
     * @param ctx the parse tree
     */
    void enterUser(QueryParser.UserContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#user}.
     *
     * @param ctx the parse tree
     */
    void exitUser(QueryParser.UserContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#revision}.
     *
     * @param ctx the parse tree
     */
    void enterRevision(QueryParser.RevisionContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#revision}.
     *
     * @param ctx the parse tree
     */
    void exitRevision(QueryParser.RevisionContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#change}.
     *
     * @param ctx the parse tree
     */
    void enterChange(QueryParser.ChangeContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#change}.
     *
     * @param ctx the parse tree
     */
    void exitChange(QueryParser.ChangeContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#content}.
     *
     * @param ctx the parse tree
     */
    void enterContent(QueryParser.ContentContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#content}.
     *
     * @param ctx the parse tree
     */
    void exitContent(QueryParser.ContentContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#dimension}.
     *
     * @param ctx the parse tree
     */
    void enterDimension(QueryParser.DimensionContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#dimension}.
     *
     * @param ctx the parse tree
     */
    void exitDimension(QueryParser.DimensionContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#dimField}.
     *
     * @param ctx the parse tree
     */
    void enterDimField(QueryParser.DimFieldContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#dimField}.
     *
     * @param ctx the parse tree
     */
    void exitDimField(QueryParser.DimFieldContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#scene}.
     *
     * @param ctx the parse tree
     */
    void enterScene(QueryParser.SceneContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#scene}.
     *
     * @param ctx the parse tree
     */
    void exitScene(QueryParser.SceneContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#stat}.
     *
     * @param ctx the parse tree
     */
    void enterStat(QueryParser.StatContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#stat}.
     *
     * @param ctx the parse tree
     */
    void exitStat(QueryParser.StatContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#fromRange}.
     *
     * @param ctx the parse tree
     */
    void enterFromRange(QueryParser.FromRangeContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#fromRange}.
     *
     * @param ctx the parse tree
     */
    void exitFromRange(QueryParser.FromRangeContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#toRange}.
     *
     * @param ctx the parse tree
     */
    void enterToRange(QueryParser.ToRangeContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#toRange}.
     *
     * @param ctx the parse tree
     */
    void exitToRange(QueryParser.ToRangeContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#wild_value}.
     *
     * @param ctx the parse tree
     */
    void enterWild_value(QueryParser.Wild_valueContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#wild_value}.
     *
     * @param ctx the parse tree
     */
    void exitWild_value(QueryParser.Wild_valueContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#value}.
     *
     * @param ctx the parse tree
     */
    void enterValue(QueryParser.ValueContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#value}.
     *
     * @param ctx the parse tree
     */
    void exitValue(QueryParser.ValueContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#wild_token}.
     *
     * @param ctx the parse tree
     */
    void enterWild_token(QueryParser.Wild_tokenContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#wild_token}.
     *
     * @param ctx the parse tree
     */
    void exitWild_token(QueryParser.Wild_tokenContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#words}.
     *
     * @param ctx the parse tree
     */
    void enterWords(QueryParser.WordsContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#words}.
     *
     * @param ctx the parse tree
     */
    void exitWords(QueryParser.WordsContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#quoted_string}.
     *
     * @param ctx the parse tree
     */
    void enterQuoted_string(QueryParser.Quoted_stringContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#quoted_string}.
     *
     * @param ctx the parse tree
     */
    void exitQuoted_string(QueryParser.Quoted_stringContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#token}.
     *
     * @param ctx the parse tree
     */
    void enterToken(QueryParser.TokenContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#token}.
     *
     * @param ctx the parse tree
     */
    void exitToken(QueryParser.TokenContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#latest}.
     *
     * @param ctx the parse tree
     */
    void enterLatest(QueryParser.LatestContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#latest}.
     *
     * @param ctx the parse tree
     */
    void exitLatest(QueryParser.LatestContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#must}.
     *
     * @param ctx the parse tree
     */
    void enterMust(QueryParser.MustContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#must}.
     *
     * @param ctx the parse tree
     */
    void exitMust(QueryParser.MustContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#not}.
     *
     * @param ctx the parse tree
     */
    void enterNot(QueryParser.NotContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#not}.
     *
     * @param ctx the parse tree
     */
    void exitNot(QueryParser.NotContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#caseSensitive}.
     *
     * @param ctx the parse tree
     */
    void enterCaseSensitive(QueryParser.CaseSensitiveContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#caseSensitive}.
     *
     * @param ctx the parse tree
     */
    void exitCaseSensitive(QueryParser.CaseSensitiveContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#operator}.
     *
     * @param ctx the parse tree
     */
    void enterOperator(QueryParser.OperatorContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#operator}.
     *
     * @param ctx the parse tree
     */
    void exitOperator(QueryParser.OperatorContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#bool}.
     *
     * @param ctx the parse tree
     */
    void enterBool(QueryParser.BoolContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#bool}.
     *
     * @param ctx the parse tree
     */
    void exitBool(QueryParser.BoolContext ctx);

    /**
     * Enter a parse tree produced by {@link QueryParser#num}.
     *
     * @param ctx the parse tree
     */
    void enterNum(QueryParser.NumContext ctx);

    /**
     * Exit a parse tree produced by {@link QueryParser#num}.
     *
     * @param ctx the parse tree
     */
    void exitNum(QueryParser.NumContext ctx);
}
