/*
 * Completes values of detected.tag.keyword, using the maps and lookups inherited from
 * DefaultAutoFill.
 */
package com.telsalix.search.dsl.autofill;

public class AutoCompleteDetected extends DefaultAutoFill implements AutoCompleter {

    @Override
    public String getKeyword() {
        return "detected.tag.keyword";
    }

}
