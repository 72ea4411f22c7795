/*
 * Converts a parsed date term into an Elasticsearch range query on the date field, with each bound
 * given as epoch milliseconds in a string. The inner Range class handles four shapes of term: a
 * relative window, a past period, a span between two dates, and a single date. For each it fills
 * from and to. DateUnit splits a number from its unit, and getDuration turns a unit and an amount
 * into milliseconds. A bound left empty is not added to the query, so either side can be open, and
 * failures to parse a date, a unit or the term shape raise HSRequestException.
 */
package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.TermQuery;
import com.telsalix.search.exception.HSRequestException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(DateQueryBuilder.class);

    @Override
    public TermQuery build() throws HSRequestException {
        LOGGER.debug("term: " + getTerms().term().date().start.getText());
        queryBuilder(getTerms().term().date());
        return this;
    }

    private void queryBuilder(QueryParser.DateContext dateContext) throws HSRequestException {

        // inner class
        Range range =  new Range(dateContext);

        Query dateQuery = QueryBuilders.range(r -> r
                .term(t -> {
                    // Range leaves a bound as an empty string when it does not set it, so an empty
                    // from or to here means no gte or lte on that side. Bounds that are set are
                    // inclusive.
                    if (!range.from.isEmpty()) t.gte(range.from);
                    if (!range.to.isEmpty()) t.lte(range.to);
                    t.field("date");
                    return t;
                })
        );
        addQuery(dateQuery);
    }

    // inner class
    private static class Range {

        /**
         * An empty string marks an unset bound; queryBuilder checks isEmpty, not null.
         */
        String from = "";
        String to = "";

        public Range(QueryParser.DateContext dateContext) throws HSRequestException {
            if (dateContext.dateUnit() != null) {

                // within X [Date Unit] of today [+/-] fromDate
                String op  = dateContext.dateOperator().getText();
                String dUnit = dateContext.dateUnit().getText();
                DateUnit du = new DateUnit(dUnit);
                // e.g. a unit text of "3days" gives amount 3 and unit "days", which is cleaned to
                // "day", so duration is 3 × 86,400,000 = 259,200,000 ms.
                long duration = getDuration(du.unit, du.amount);

                long start = 0;
                if (dateContext.pastDate() != null) {
                    // within X [Date Unit] of last [yesterday / week / month / quarter / year]
                    start = lastDateToEpoch(dateContext.pastDate());
                }
                // When both are present, a fromDate overrides the start taken from pastDate.
                if (dateContext.fromDate() != null) {
                    start = dateToEpoch(dateContext.fromDate());
                }

                // A start of 0 means no anchor was given, so the window is measured from the
                // current time.
                if (start == 0L) {
                    long now = System.currentTimeMillis();
                    // "+" spans from now to now plus the duration. "-" sets only a lower bound of
                    // now minus the duration, leaving the upper side open. Any other operator sets
                    // neither bound.
                    switch (op) {
                        case "+":
                            from = String.valueOf(now);
                            to = String.valueOf(now + duration);
                            break;
                        case "-":
                            from = String.valueOf(now - duration);
                            break;
                    }
                } else {
                    // With an anchor, the window is closed on both sides: "+" spans start to start
                    // plus duration, and "-" spans start minus duration to start.
                    switch (op) {
                        case "+":
                            from = String.valueOf(start);
                            to = String.valueOf(start + duration);
                            break;
                        case "-":
                            from = String.valueOf(start - duration);
                            to = String.valueOf(start);
                            break;
                    }
                }

            } else if (dateContext.pastDate() != null) {
                // in last [yesterday / week / month / quarter / year] => gte
                long start = lastDateToEpoch(dateContext.pastDate());
                // Only a lower bound is set, so everything from the start of the past period
                // onward matches.
                from = String.valueOf(start);

            } else if (dateContext.fromDate() != null && dateContext.toDate() != null) {
                // between DATE_STRING (, DATE_STRING ?)
                long start = dateToEpoch(dateContext.fromDate());
                long end = dateToEpoch(dateContext.toDate());
                // Both dates become inclusive bounds; an end earlier than the start is passed
                // through unchanged.
                from = String.valueOf(start);
                to = String.valueOf(end);

            } else if (dateContext.fromDate() != null) {
                // at DATE_STRING
                long start = dateToEpoch(dateContext.fromDate());
                from = String.valueOf(start);
                // A single date sets only the lower bound, so it matches that instant and
                // everything after it.
                to = "";

            } else {
                throw new HSRequestException("Unable to match DateContext: " + dateContext.start.getText());
            }
        }

        /**
         * Strips the listed prefixes from the text and treats the rest as a unit with amount 1,
         * e.g. "pastweek" gives "week", which is 7 days, so the result is now minus 604,800,000
         * ms.
         */
        private long lastDateToEpoch(ParserRuleContext dateContext) throws HSRequestException {
            String dateStr = dateContext.getText();
            String unit = dateStr.replaceFirst("past", "").trim();
            unit = unit.replaceFirst("过去一", "").trim();
            unit = unit.replaceFirst("過去一", "").trim();
            long duration = getDuration(unit, 1);
            long now = System.currentTimeMillis();
            return (now - duration);
        }

        private String cleanDateUnit(String dateUnit) {
            // Single-character units keep their case, so "M" (month) and "m" (minute) stay
            // distinct. Longer units are lower-cased and lose one trailing "s", e.g. "Hours"
            // becomes "hour".
            if (dateUnit.length() == 1) {
                return dateUnit;
            }
            String cleanDateUnit = dateUnit.toLowerCase();
            if (cleanDateUnit.endsWith("s")) {
                cleanDateUnit = cleanDateUnit.substring(0, cleanDateUnit.length() - 1);
            }
            return cleanDateUnit;
        }

        private long getDuration(String dateUnit, int amount) throws HSRequestException {
            Date d = new Date();
            Calendar c = new GregorianCalendar();
            c.setTime(d);

            long toMillis;
            long now = d.getTime();

            String cleanDateUnit = cleanDateUnit(dateUnit);
            switch (cleanDateUnit) {
                case "minute":
                case "分钟":
                case "分":
                case "m":
                    // Fixed-length units use Duration. Month, quarter and year below instead step
                    // a calendar back from now, so their length follows the real calendar; one
                    // month can be 28 to 31 days.
                    toMillis = Duration.ofMinutes(amount).toMillis();
                    break;
                case "hour":
                case "小时":
                case "時間":
                case "h":
                    toMillis = Duration.ofHours(amount).toMillis();
                    break;
                case "day":
                case "天":
                case "日":
                case "d":
                    toMillis = Duration.ofDays(amount).toMillis();
                    break;
                case "week":
                case "周":
                case "週間":
                case "w":
                    toMillis = Duration.ofDays(7L*amount).toMillis();
                    break;
                case "month":
                case "月":
                case "ヶ月":
                case "M":
                    // The calendar length is always measured backwards from now, even when a "+"
                    // window adds it forward.
                    c.add(Calendar.MONTH, -amount);
                    toMillis = now - c.getTime().getTime();
                    break;
                case "quarter":
                case "季度":
                case "四半期":
                    c.add(Calendar.MONTH, -amount * 3);
                    toMillis = now - c.getTime().getTime();
                    break;
                case "year":
                case "年":
                case "y":
                    c.add(Calendar.YEAR, -amount);
                    toMillis = now - c.getTime().getTime();
                    break;
                // An unknown unit fails the whole term instead of falling back to some default
                // length.
                default:
                    throw new HSRequestException("Unknown date unit: " + cleanDateUnit);
            }
            return toMillis;
        }

        private long dateToEpoch(ParserRuleContext dateContext) throws HSRequestException {
            String dateStr = dateContext.getText();
            String pattern = "yyyy/MM/dd";
            // Text containing a colon is read with a time of day; otherwise the result is midnight
            // at the start of that day.
            if (dateStr.contains(":")) {
                pattern = "yyyy/MM/dd:HH:mm:ss";
            }
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Dates are read as GMT, so the epoch value does not depend on the server's
                // default time zone.
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = format.parse(dateStr);
                return date.getTime();
            } catch (ParseException e) {
                LOGGER.error("Unable to parse date: " + dateStr, e);
                throw new HSRequestException("Unable to parse date: " + dateStr);
            }
        }
    }

    // inner class
    private static class DateUnit {

        int amount;
        String unit;

        public DateUnit(String dateUnit) throws HSRequestException {
            // find() takes the first run of digits as the amount and everything after it as the
            // unit; any text before the digits is ignored. Text with no digits throws
            // HSRequestException.
            Pattern pattern = Pattern.compile("(\\d+)(.*)");
            Matcher matcher = pattern.matcher(dateUnit);
            if (matcher.find()) {
                String num = matcher.group(1);
                unit = matcher.group(2);
                amount = Integer.parseInt(num);
            } else {
                throw new HSRequestException("Unable to parse DateUnit: " + dateUnit);
            }
        }
    }
}
