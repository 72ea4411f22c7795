/*
 * Gives a do-nothing implementation of every QueryListener hook, so a listener can extend it and
 * override only the hooks it needs, as P4QueryListener does with enterQuery. With ANTLR's
 * ParseTreeWalker, each rule node triggers enterEveryRule, then its own enter hook, then its
 * children in order, then its own exit hook and exitEveryRule. Token leaves go to visitTerminal
 * and error nodes to visitErrorNode. No hook here keeps state or alters the tree.
 */
package com.telsalix.search.dsl;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Every method is concrete, so a subclass that misspells or forgets an override still compiles and
 * that node is silently skipped.
 */
public class QueryBaseListener implements QueryListener {

    @Override
    public void enterQuery(QueryParser.QueryContext ctx) {

    }

    /**
     * Fires after every descendant hook of the query node, so anything a subclass gathers in child
     * hooks is complete by the time this runs.
     */
    @Override
    public void exitQuery(QueryParser.QueryContext ctx) {

    }

    /**
     * Runs once per terms child, after enterQuery on the parent has returned; by then
     * P4QueryListener has already built every term's clauses from enterQuery.
     */
    @Override
    public void enterTerms(QueryParser.TermsContext ctx) {

    }

    @Override
    public void exitTerms(QueryParser.TermsContext ctx) {

    }

    @Override
    public void enterTerm(QueryParser.TermContext ctx) {

    }

    @Override
    public void exitTerm(QueryParser.TermContext ctx) {

    }

    @Override
    public void enterModel(QueryParser.ModelContext ctx) {

    }

    @Override
    public void exitModel(QueryParser.ModelContext ctx) {

    }

    @Override
    public void enterModelType(QueryParser.ModelTypeContext ctx) {

    }

    @Override
    public void exitModelType(QueryParser.ModelTypeContext ctx) {

    }

    @Override
    public void enterText(QueryParser.TextContext ctx) {

    }

    @Override
    public void exitText(QueryParser.TextContext ctx) {

    }

    @Override
    public void enterDepotPath(QueryParser.DepotPathContext ctx) {

    }

    @Override
    public void exitDepotPath(QueryParser.DepotPathContext ctx) {

    }

    @Override
    public void enterFileName(QueryParser.FileNameContext ctx) {

    }

    @Override
    public void exitFileName(QueryParser.FileNameContext ctx) {

    }

    @Override
    public void enterP4path(QueryParser.P4pathContext ctx) {

    }

    @Override
    public void exitP4path(QueryParser.P4pathContext ctx) {

    }

    @Override
    public void enterDetected(QueryParser.DetectedContext ctx) {

    }

    @Override
    public void exitDetected(QueryParser.DetectedContext ctx) {

    }

    @Override
    public void enterTag(QueryParser.TagContext ctx) {

    }

    @Override
    public void exitTag(QueryParser.TagContext ctx) {

    }

    @Override
    public void enterExt(QueryParser.ExtContext ctx) {

    }

    @Override
    public void exitExt(QueryParser.ExtContext ctx) {

    }

    @Override
    public void enterDescription(QueryParser.DescriptionContext ctx) {

    }

    @Override
    public void exitDescription(QueryParser.DescriptionContext ctx) {

    }

    @Override
    public void enterDate(QueryParser.DateContext ctx) {

    }

    @Override
    public void exitDate(QueryParser.DateContext ctx) {

    }

    @Override
    public void enterDateOperator(QueryParser.DateOperatorContext ctx) {

    }

    @Override
    public void exitDateOperator(QueryParser.DateOperatorContext ctx) {

    }

    @Override
    public void enterDateUnit(QueryParser.DateUnitContext ctx) {

    }

    @Override
    public void exitDateUnit(QueryParser.DateUnitContext ctx) {

    }

    @Override
    public void enterPastDate(QueryParser.PastDateContext ctx) {

    }

    @Override
    public void exitPastDate(QueryParser.PastDateContext ctx) {

    }

    @Override
    public void enterFromDate(QueryParser.FromDateContext ctx) {

    }

    @Override
    public void exitFromDate(QueryParser.FromDateContext ctx) {

    }

    @Override
    public void enterToDate(QueryParser.ToDateContext ctx) {

    }

    @Override
    public void exitToDate(QueryParser.ToDateContext ctx) {

    }

    @Override
    public void enterP4date(QueryParser.P4dateContext ctx) {

    }

    @Override
    public void exitP4date(QueryParser.P4dateContext ctx) {

    }

    @Override
    public void enterSize(QueryParser.SizeContext ctx) {

    }

    @Override
    public void exitSize(QueryParser.SizeContext ctx) {

    }

    @Override
    public void enterFromSize(QueryParser.FromSizeContext ctx) {

    }

    @Override
    public void exitFromSize(QueryParser.FromSizeContext ctx) {

    }

    @Override
    public void enterToSize(QueryParser.ToSizeContext ctx) {

    }

    @Override
    public void exitToSize(QueryParser.ToSizeContext ctx) {

    }

    @Override
    public void enterUser(QueryParser.UserContext ctx) {

    }

    @Override
    public void exitUser(QueryParser.UserContext ctx) {

    }

    @Override
    public void enterRevision(QueryParser.RevisionContext ctx) {

    }

    @Override
    public void exitRevision(QueryParser.RevisionContext ctx) {

    }

    @Override
    public void enterChange(QueryParser.ChangeContext ctx) {

    }

    @Override
    public void exitChange(QueryParser.ChangeContext ctx) {

    }

    @Override
    public void enterContent(QueryParser.ContentContext ctx) {

    }

    @Override
    public void exitContent(QueryParser.ContentContext ctx) {

    }

    @Override
    public void enterDimension(QueryParser.DimensionContext ctx) {

    }

    @Override
    public void exitDimension(QueryParser.DimensionContext ctx) {

    }

    @Override
    public void enterDimField(QueryParser.DimFieldContext ctx) {

    }

    @Override
    public void exitDimField(QueryParser.DimFieldContext ctx) {

    }

    @Override
    public void enterScene(QueryParser.SceneContext ctx) {

    }

    @Override
    public void exitScene(QueryParser.SceneContext ctx) {

    }

    @Override
    public void enterStat(QueryParser.StatContext ctx) {

    }

    @Override
    public void exitStat(QueryParser.StatContext ctx) {

    }

    /**
     * DefaultQueryBuilder.parseRange accepts a rule context such as this one and returns 0 when
     * the context is null or its text is empty. Text like 12 yields 12, while text like 1.5 makes
     * Long.parseLong throw NumberFormatException.
     */
    @Override
    public void enterFromRange(QueryParser.FromRangeContext ctx) {

    }

    @Override
    public void exitFromRange(QueryParser.FromRangeContext ctx) {

    }

    @Override
    public void enterToRange(QueryParser.ToRangeContext ctx) {

    }

    @Override
    public void exitToRange(QueryParser.ToRangeContext ctx) {

    }

    @Override
    public void enterWild_value(QueryParser.Wild_valueContext ctx) {

    }

    @Override
    public void exitWild_value(QueryParser.Wild_valueContext ctx) {

    }

    @Override
    public void enterValue(QueryParser.ValueContext ctx) {

    }

    @Override
    public void exitValue(QueryParser.ValueContext ctx) {

    }

    @Override
    public void enterWild_token(QueryParser.Wild_tokenContext ctx) {

    }

    @Override
    public void exitWild_token(QueryParser.Wild_tokenContext ctx) {

    }

    @Override
    public void enterWords(QueryParser.WordsContext ctx) {

    }

    @Override
    public void exitWords(QueryParser.WordsContext ctx) {

    }

    /**
     * DefaultQueryBuilder.removeQuotes strips only one leading and one trailing double quote, so
     * "a b" with its quotes becomes a b, while any inner quotes stay; hasQuotes reports a quote
     * anywhere in the text.
     */
    @Override
    public void enterQuoted_string(QueryParser.Quoted_stringContext ctx) {

    }

    @Override
    public void exitQuoted_string(QueryParser.Quoted_stringContext ctx) {

    }

    @Override
    public void enterToken(QueryParser.TokenContext ctx) {

    }

    @Override
    public void exitToken(QueryParser.TokenContext ctx) {

    }

    /**
     * Left empty; in the shown builders the head decision reaches P4QueryListener through
     * TermQuery.isHead, and DefaultQueryBuilder.latestQuery accepts the text latest or head in any
     * case.
     */
    @Override
    public void enterLatest(QueryParser.LatestContext ctx) {

    }

    @Override
    public void exitLatest(QueryParser.LatestContext ctx) {

    }

    /**
     * DefaultQueryBuilder.addQuery reads the must and not prefixes straight from the TermsContext,
     * checking not first, so a term carrying both becomes mustNot; a term with neither becomes a
     * should with minimumShouldMatch 1.
     */
    @Override
    public void enterMust(QueryParser.MustContext ctx) {

    }

    @Override
    public void exitMust(QueryParser.MustContext ctx) {

    }

    @Override
    public void enterNot(QueryParser.NotContext ctx) {

    }

    @Override
    public void exitNot(QueryParser.NotContext ctx) {

    }

    @Override
    public void enterCaseSensitive(QueryParser.CaseSensitiveContext ctx) {

    }

    @Override
    public void exitCaseSensitive(QueryParser.CaseSensitiveContext ctx) {

    }

    /**
     * DefaultQueryBuilder's range builder handles the operator strings =, >, >=, < and <=; =
     * becomes gte and lte on the same value, and any other string sets no bound.
     */
    @Override
    public void enterOperator(QueryParser.OperatorContext ctx) {

    }

    @Override
    public void exitOperator(QueryParser.OperatorContext ctx) {

    }

    @Override
    public void enterBool(QueryParser.BoolContext ctx) {

    }

    @Override
    public void exitBool(QueryParser.BoolContext ctx) {

    }

    @Override
    public void enterNum(QueryParser.NumContext ctx) {

    }

    @Override
    public void exitNum(QueryParser.NumContext ctx) {

    }

    /**
     * Called before the rule-specific enter hook, so an override here sees every rule node; for
     * example, a query node first reaches enterEveryRule, then enterQuery.
     */
    @Override
    public void enterEveryRule(ParserRuleContext ctx) {

    }

    /**
     * Called after the rule-specific exit hook, so this is the last call for a node.
     */
    @Override
    public void exitEveryRule(ParserRuleContext ctx) {

    }

    /**
     * Receives each token leaf; P4QueryListener reads token text through the context
     * (term().start) instead, so nothing is collected here.
     */
    @Override
    public void visitTerminal(TerminalNode node) {

    }

    /**
     * Error nodes from parser recovery land here and are ignored, so this listener raises nothing
     * for them.
     */
    @Override
    public void visitErrorNode(ErrorNode node) {

    }

}
