/*
 * Maps the leading character of a journal line to an action: "+" adds a task, "-" deletes one.
 */
package com.telsalix.search.indexer.journal;

import com.telsalix.search.exception.HSJnlException;

public enum JnlAction {
    ADD, DELETE;

    public static JnlAction parse(String actionString) throws HSJnlException {
        return switch (actionString) {
            case "+" -> ADD;
            case "-" -> DELETE;
            default -> throw new HSJnlException("Unknown jnl action: " + actionString);
        };
    }
}
