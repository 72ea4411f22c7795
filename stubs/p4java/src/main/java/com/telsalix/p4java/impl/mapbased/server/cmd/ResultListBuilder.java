// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.mapbased.server.cmd;

import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.server.IServer;

import java.util.Map;

/** Builds typed results from result maps. */
public final class ResultListBuilder {
    private ResultListBuilder() {
    }

    /** @return a spec from a files/changes map (depotFile, rev, change, action, type). */
    public static IFileSpec handleFileReturn(Map<String, Object> map, IServer server) throws RequestException {
        ResultMapParser.handleErrorStr(map);
        Object rev = map.get("rev");
        Object action = map.get("action");
        return new FileSpec((String) map.get("depotFile"), rev == null ? -1 : Integer.parseInt((String) rev),
                Integer.parseInt((String) map.get("change")),
                action == null ? null : FileAction.fromString((String) action), (String) map.get("type"));
    }
}
