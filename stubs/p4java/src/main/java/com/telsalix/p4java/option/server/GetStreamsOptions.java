// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option.server;

/** Options of p4 streams: --viewmatch (paths are matched against stream views), -F fields. */
public class GetStreamsOptions {
    private boolean viewmatch;
    private String fields;

    public GetStreamsOptions setViewmatch(boolean viewmatch) {
        this.viewmatch = viewmatch;
        return this;
    }

    public boolean isViewmatch() {
        return viewmatch;
    }

    public GetStreamsOptions setFields(String fields) {
        this.fields = fields;
        return this;
    }

    public String getFields() {
        return fields;
    }
}
