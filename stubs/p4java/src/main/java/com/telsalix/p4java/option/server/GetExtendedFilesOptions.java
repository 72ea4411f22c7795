// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option.server;

import com.telsalix.p4java.core.file.FileStatAncilliaryOptions;

/** Options of p4 fstat: -O flags and the -A attribute pattern. */
public class GetExtendedFilesOptions {
    private FileStatAncilliaryOptions ancilliaryOptions;
    private String attributePattern;

    public void setAncilliaryOptions(FileStatAncilliaryOptions ancilliaryOptions) {
        this.ancilliaryOptions = ancilliaryOptions;
    }

    public FileStatAncilliaryOptions getAncilliaryOptions() {
        return ancilliaryOptions;
    }

    public void setAttributePattern(String attributePattern) {
        this.attributePattern = attributePattern;
    }

    public String getAttributePattern() {
        return attributePattern;
    }
}
