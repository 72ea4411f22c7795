// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option.server;

/** Options of p4 changes: raw flags (e.g. -uUSER, -eN). */
public class ChangelistOptions {
    private String[] options;

    public void setOptions(String[] options) {
        this.options = options;
    }

    public String[] getOptions() {
        return options;
    }
}
