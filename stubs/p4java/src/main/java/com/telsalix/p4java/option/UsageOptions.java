// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option;

import java.util.Properties;

/** Connection usage options; the stand-in reads the connection properties in {@code NtsServerImpl.init}. */
public class UsageOptions {
    /**
     * The properties are dropped here, unlike the library's class, which keeps them.
     */
    public UsageOptions(Properties props) {
    }
}
