// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.client;

import com.telsalix.p4java.core.file.IFileSpec;

import java.util.List;

/** A client workspace spec. */
public interface IClient {
    String getName();

    String getRoot();

    /** Maps local-syntax paths (under the root) to depot paths through the client view. */
    List<IFileSpec> localWhere(List<IFileSpec> files);
}
