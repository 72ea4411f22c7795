// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.core.file;

/** fstat output options: -Oa (attributes), -Ol (size and digest). */
public class FileStatAncilliaryOptions {
    private boolean showAttributes;
    private boolean fileSizeDigest;

    public void setShowAttributes(boolean showAttributes) {
        this.showAttributes = showAttributes;
    }

    public boolean isShowAttributes() {
        return showAttributes;
    }

    public void setFileSizeDigest(boolean fileSizeDigest) {
        this.fileSizeDigest = fileSizeDigest;
    }

    public boolean isFileSizeDigest() {
        return fileSizeDigest;
    }
}
