// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.generic.core.file;

import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.core.file.FileSpecOpStatus;
import com.telsalix.p4java.core.file.IExtendedFileSpec;

import java.util.LinkedHashMap;
import java.util.Map;

/** A file revision with its fstat (head*) or describe fields and attributes; a plain Gson-journaled POJO. */
public class ExtendedFileSpec extends FileSpec implements IExtendedFileSpec {
    private int headRev = -1;
    private int headChange = -1;
    private FileAction headAction;
    private String headType;
    private long fileSize;
    private String digest;
    private Map<String, byte[]> attributes = new LinkedHashMap<>();

    public ExtendedFileSpec() {
    }

    /** An error result. */
    public ExtendedFileSpec(FileSpecOpStatus opStatus, String statusMessage) {
        super(opStatus, statusMessage);
    }

    /** A revision as described in a change (action and type of the revision itself). */
    public ExtendedFileSpec(String depotPath, int rev, int change, FileAction action, String fileType) {
        super(depotPath, rev, change, action, fileType);
    }

    /** fstat of a revision: the head* fields describe it; the end revision stays unset. */
    public static ExtendedFileSpec fstat(String depotPath, int rev, int change, FileAction action, String type) {
        ExtendedFileSpec spec = new ExtendedFileSpec(depotPath, -1, -1, null, null);
        spec.headRev = rev;
        spec.headChange = change;
        spec.headAction = action;
        spec.headType = type;
        return spec;
    }

    public void setSizeDigest(long fileSize, String digest) {
        this.fileSize = fileSize;
        this.digest = digest;
    }

    @Override
    public Map<String, byte[]> getAttributes() {
        return attributes;
    }

    @Override
    public String getDigest() {
        return digest;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public String getHeadType() {
        return headType;
    }

    @Override
    public FileAction getHeadAction() {
        return headAction;
    }

    @Override
    public int getHeadChange() {
        return headChange;
    }

    @Override
    public int getHeadRev() {
        return headRev;
    }
}
