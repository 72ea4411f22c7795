// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.admin;

/** A configurable's value (p4 configure show). */
public class ServerConfigurationValue {
    private final String name;
    private final String value;

    public ServerConfigurationValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
