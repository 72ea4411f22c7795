// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.core.file;

/** A file specification as sent to or returned by the server. */
public interface IFileSpec {
    String getDepotPathString();

    String getOriginalPathString();

    int getEndRevision();

    int getChangelistId();

    FileSpecOpStatus getOpStatus();

    String getStatusMessage();

    FileAction getAction();
}
