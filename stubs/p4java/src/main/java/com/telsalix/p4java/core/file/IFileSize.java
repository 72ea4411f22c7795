// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.core.file;

/** A p4 sizes result line. */
public interface IFileSize {
    long getFileCount();

    long getFileSize();
}
