// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.core.file;

/** Action of a file revision; toString() gives the p4 name (e.g. "move/add"). */
public enum FileAction {
    ADD, EDIT, DELETE, BRANCH, INTEGRATE, MOVE_ADD, MOVE_DELETE, PURGE, ARCHIVE, IMPORT;

    /** @return the action for a p4 name, e.g. "move/delete". */
    public static FileAction fromString(String name) {
        return valueOf(name.trim().toUpperCase().replace('/', '_'));
    }

    @Override
    public String toString() {
        return name().toLowerCase().replace('_', '/');
    }
}
