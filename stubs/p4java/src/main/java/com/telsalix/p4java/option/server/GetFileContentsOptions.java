// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option.server;

/**
 * Options of p4 print: offset/size of a partial read, -T attribute (print an attribute instead). Every caller
 * asks for -q (no header line), which is how the stand-in always prints.
 */
public class GetFileContentsOptions {
    private long offset;
    private long size;
    private String attribute;

    public GetFileContentsOptions() {
    }

    /** @param options raw flags; "-Tname" = print attribute name ("-q" is the default). */
    public GetFileContentsOptions(String... options) {
        // Only -T is read here, and the other flags are dropped. The library's options class
        // passes every string given to this constructor to the command as it stands.
        for (String option : options) {
            if (option.startsWith("-T")) {
                attribute = option.substring(2);
            }
        }
    }

    public void setNoHeaderLine(boolean noHeaderLine) {
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getOffset() {
        return offset;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /** @return bytes to read; 0 = to the end. */
    public long getSize() {
        return size;
    }

    public String getAttribute() {
        return attribute;
    }
}
