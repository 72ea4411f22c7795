// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.core;

import java.util.Date;

/** Summary of a submitted changelist. */
public interface IChangelistSummary {
    /** Changelist visibility (p4 change Type field). */
    enum Visibility { PUBLIC, RESTRICTED }

    int getId();

    Date getDate();

    String getUsername();

    String getClientId();

    String getDescription();

    Visibility getVisibility();
}
