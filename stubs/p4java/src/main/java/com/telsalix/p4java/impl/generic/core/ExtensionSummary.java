// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.generic.core;

/** An installed server extension (p4 extension --list --type extensions). */
public class ExtensionSummary {
    private final String nameSpace;
    private final String extName;
    private final String extRev;
    private final String extUUID;
    private final String extVersion;

    public ExtensionSummary(String nameSpace, String extName, String extRev, String extUUID, String extVersion) {
        this.nameSpace = nameSpace;
        this.extName = extName;
        this.extRev = extRev;
        this.extUUID = extUUID;
        this.extVersion = extVersion;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public String getExtName() {
        return extName;
    }

    public String getExtRev() {
        return extRev;
    }

    public String getExtUUID() {
        return extUUID;
    }

    public String getExtVersion() {
        return extVersion;
    }
}
