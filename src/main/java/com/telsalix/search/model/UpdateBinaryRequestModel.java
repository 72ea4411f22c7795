/*
 * Carries one binary attribute write for a depot file revision: the attribute name and a stream of
 * its content. The stream is neither read nor closed here, so closing it is left to whoever
 * consumes the request.
 */
package com.telsalix.search.model;

import java.io.InputStream;

public class UpdateBinaryRequestModel {
    private final String depotFile;
    private final int rev;
    private final String attrName;
    private final InputStream stream;

    public UpdateBinaryRequestModel(String depotFile, int rev, String attrName, InputStream stream) {
        this.depotFile = depotFile;
        this.rev = rev;
        this.attrName = attrName;
        this.stream = stream;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public int getRev() {
        return rev;
    }

    public String getAttrName() {
        return attrName;
    }

    public InputStream getStream() {
        return stream;
    }
}
