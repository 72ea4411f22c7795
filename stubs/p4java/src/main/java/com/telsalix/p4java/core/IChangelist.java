// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.core;

/** A changelist (p4 change -o / describe). */
public interface IChangelist extends IChangelistSummary {
}
