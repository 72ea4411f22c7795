// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.option;

import java.util.Properties;

/** Connection usage options, built from the connection properties. */
public class UsageOptions {
    private final Properties props;

    public UsageOptions(Properties props) {
        this.props = props;
    }

    public Properties getProps() {
        return props;
    }
}
