// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option.server;

/**
 * Options of p4 attribute. Every caller sets -f (submitted files), which is how the stand-in always sets
 * attributes; -T1 (store in the traits depot) changes nothing a client sees.
 */
public class SetFileAttributesOptions {
    public void setSetOnSubmittedFiles(boolean setOnSubmittedFiles) {
    }

    public void setStorageTraitsDepot(boolean storageTraitsDepot) {
    }
}
