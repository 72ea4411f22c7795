// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.graph;

import java.util.Date;

/** A graph depot commit (p4 graph log). */
public interface ICommit {
    /** Commit action. */
    interface Action {
        String getKey();
    }

    String getCommit();

    String getTree();

    Action getAction();

    String getAuthor();

    String getAuthorEmail();

    Date getDate();

    String getCommitter();

    String getCommitterEmail();

    Date getCommitterDate();

    String getDescription();
}
