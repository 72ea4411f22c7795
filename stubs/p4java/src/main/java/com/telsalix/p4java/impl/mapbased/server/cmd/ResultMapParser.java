// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.mapbased.server.cmd;

import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.p4java.impl.generic.core.file.ExtendedFileSpec;
import com.telsalix.p4java.server.IServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads command result maps. A message map has "code" = "error" or "info" and the text in "data"
 * (other maps are data).
 */
public final class ResultMapParser {
    private ResultMapParser() {
    }

    /** @throws RequestException if the map is an error message. */
    public static void handleErrorStr(Map<String, Object> map) throws RequestException {
        if (map != null && "error".equals(map.get("code"))) {
            throw new RequestException(String.valueOf(map.get("data")));
        }
    }

    public static boolean isInfoMessage(Map<String, Object> map) {
        return map != null && "info".equals(map.get("code"));
    }

    public static String getInfoStr(Map<String, Object> map) {
        return isInfoMessage(map) ? String.valueOf(map.get("data")) : null;
    }

    /** @return the revisions listed in describe maps (depotFileN, revN, actionN, typeN, fileSizeN, digestN). */
    public static List<IExtendedFileSpec> parseCommandResultMapAsExtendedFileSpecs(int change, IServer server,
            List<Map<String, Object>> maps) throws RequestException {
        List<IExtendedFileSpec> list = new ArrayList<>();
        for (Map<String, Object> map : maps) {
            handleErrorStr(map);
            for (int i = 0; map.containsKey("depotFile" + i); i++) {
                ExtendedFileSpec spec = new ExtendedFileSpec((String) map.get("depotFile" + i),
                        Integer.parseInt((String) map.get("rev" + i)), change,
                        FileAction.fromString((String) map.get("action" + i)), (String) map.get("type" + i));
                Object size = map.get("fileSize" + i);
                spec.setSizeDigest(size == null ? 0 : Long.parseLong((String) size), (String) map.get("digest" + i));
                list.add(spec);
            }
        }
        return list;
    }
}
