// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option.server;

/** Options of p4 attribute: -f (submitted files), -T1 (store in the traits depot). */
public class SetFileAttributesOptions {
    private boolean setOnSubmittedFiles;
    private boolean storageTraitsDepot;

    public void setSetOnSubmittedFiles(boolean setOnSubmittedFiles) {
        this.setOnSubmittedFiles = setOnSubmittedFiles;
    }

    public boolean isSetOnSubmittedFiles() {
        return setOnSubmittedFiles;
    }

    public void setStorageTraitsDepot(boolean storageTraitsDepot) {
        this.storageTraitsDepot = storageTraitsDepot;
    }

    public boolean isStorageTraitsDepot() {
        return storageTraitsDepot;
    }
}
