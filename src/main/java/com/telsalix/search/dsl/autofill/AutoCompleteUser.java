package com.telsalix.search.dsl.autofill;

/**
 * Behaviour comes from DefaultAutoFill; only the aggregated field differs.
 */
public class AutoCompleteUser extends DefaultAutoFill implements AutoCompleter {

    @Override
    public String getKeyword() {
        return "user.keyword";
    }


}
