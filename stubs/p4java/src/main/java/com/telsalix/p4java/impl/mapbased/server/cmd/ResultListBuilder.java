// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.mapbased.server.cmd;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.server.IServer;

import java.util.Map;

/** Builds typed results from result maps. */
public final class ResultListBuilder {
    private ResultListBuilder() {
    }

    /** @return a spec from a p4 changes map: its change number (the field the callers read). */
    public static IFileSpec handleFileReturn(Map<String, Object> map, IServer server) throws RequestException {
        ResultMapParser.handleErrorStr(map);
        return new FileSpec(null, -1, Integer.parseInt((String) map.get("change")), null, null);
    }
}
