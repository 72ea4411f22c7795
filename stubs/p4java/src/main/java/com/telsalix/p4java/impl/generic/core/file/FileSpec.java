// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.generic.core.file;

import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.core.file.FileSpecOpStatus;
import com.telsalix.p4java.core.file.IFileSpec;

/**
 * A file spec: a path plus an optional revision suffix as given ({@code #3}, {@code #=3}, {@code @12},
 * {@code @=12}, {@code @a,b}...). A plain {@code #N} also sets the end revision. toString() gives the
 * spec the server resolves: the path with {@code #endRevision} when set, else with the suffix as given.
 * Plain fields only, so that Gson round-trips it (task journal).
 */
public class FileSpec implements IFileSpec {
    private String path;
    private String original;
    private String revSpec = "";
    private int endRevision = -1;
    private int changelistId = -1;
    private FileSpecOpStatus opStatus = FileSpecOpStatus.VALID;
    private String statusMessage;
    private FileAction action;
    private String fileType;

    public FileSpec() {
    }

    public FileSpec(String pathSpec) {
        original = pathSpec;
        String[] parts = pathSpec.split("(?=[#@])", 2);
        path = parts[0];
        revSpec = parts.length > 1 ? parts[1] : "";
        // Only a plain #N sets a field here; p4java's FileSpec also parses @change, ranges and
        // labels into its own fields.
        if (revSpec.matches("#\\d+")) {
            endRevision = Integer.parseInt(revSpec.substring(1));
        }
    }

    /** An error or info result. */
    public FileSpec(FileSpecOpStatus opStatus, String statusMessage) {
        this.opStatus = opStatus;
        this.statusMessage = statusMessage;
    }

    /** A revision the server found. */
    public FileSpec(String depotPath, int rev, int change, FileAction action, String fileType) {
        this.path = depotPath;
        this.original = depotPath;
        this.endRevision = rev;
        this.changelistId = change;
        this.action = action;
        this.fileType = fileType;
    }

    @Override
    public String getDepotPathString() {
        return path;
    }

    @Override
    public String getOriginalPathString() {
        return original;
    }

    /** @return the revision suffix as given ("" if none). */
    public String getRevSpec() {
        return revSpec;
    }

    @Override
    public int getEndRevision() {
        return endRevision;
    }

    public void setEndRevision(int endRevision) {
        this.endRevision = endRevision;
    }

    @Override
    public int getChangelistId() {
        return changelistId;
    }

    public void setChangelistId(int changelistId) {
        this.changelistId = changelistId;
    }

    @Override
    public FileSpecOpStatus getOpStatus() {
        return opStatus;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public FileAction getAction() {
        return action;
    }

    public String getFileType() {
        return fileType;
    }

    @Override
    public String toString() {
        if (opStatus != FileSpecOpStatus.VALID) {
            return statusMessage;
        }
        return path + (endRevision > 0 ? "#" + endRevision : revSpec);
    }
}
