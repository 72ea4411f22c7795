/*
 * Captures a changelist's id, numeric time from its date, and user name at construction, and holds
 * them as immutable values behind getters.
 */
package com.telsalix.search.indexer.journal;

import com.telsalix.p4java.core.IChangelist;

public class JnlChangelist {
    private final long change;
    private final long time;
    private final String user;

    public JnlChangelist(IChangelist changelist) {
        change = changelist.getId();
        time = changelist.getDate().getTime();
        user = changelist.getUsername();
    }

    public long getId() {
        return change;
    }

    public long getTime() {
        return time;
    }

    public String getUsername() {
        return user;
    }
}
