// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.core.file;

import java.util.Map;

/** A file as reported by p4 fstat. */
public interface IExtendedFileSpec extends IFileSpec {
    Map<String, byte[]> getAttributes();

    String getDigest();

    long getFileSize();

    String getFileType();

    String getHeadType();

    FileAction getHeadAction();

    int getHeadChange();

    int getHeadRev();

    void setEndRevision(int rev);

    void setChangelistId(int change);
}
