/*
 * Maps the second character of a journal line to the task kind that JnlEntry deserializes into; an
 * unknown letter throws HSJnlException.
 */
package com.telsalix.search.indexer.journal;

import com.telsalix.search.exception.HSJnlException;

public enum JnlType {
    ASSET, CHANGE, REVISION, USER, FILE, RENDER, ZBRUSH;

    public static JnlType parse(String type) throws HSJnlException {
        return switch (type) {
            case "a" -> ASSET;
            case "c" -> CHANGE;
            case "r" -> REVISION;
            case "u" -> USER;
            case "f" -> FILE;
            case "m" -> RENDER;
            case "z" -> ZBRUSH;
            default -> throw new HSJnlException("Unknown JNL type: " + type);
        };
    }
}
