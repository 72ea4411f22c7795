// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.generic.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

/** A stream over a temporary copy of printed content; closing it deletes the file. */
public class TempFileInputStream extends FileInputStream {
    private final File tmpFile;

    public TempFileInputStream(File tmpFile) throws IOException {
        super(tmpFile);
        this.tmpFile = tmpFile;
    }

    public File getTmpFile() {
        return tmpFile;
    }

    @Override
    public void close() throws IOException {
        super.close();
        Files.deleteIfExists(tmpFile.toPath());
    }
}
