// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.core.file;

/** Outcome of a file operation. */
public enum FileSpecOpStatus { VALID, ERROR, CLIENT_ERROR, INFO }
