// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.mapbased.client;

import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.file.FileSpecOpStatus;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.impl.generic.core.MapEntry;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.mapapi.MapFlag;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.p4java.server.IServer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A client workspace: root and view ({@code //depot/x/... //name/...} lines, paths with spaces in quotes). */
public class Client implements IClient {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final String name;
    private final String root;
    private final MapTable view = new MapTable();

    public Client(String name, String root, List<String> viewLines) {
        this.name = name;
        this.root = root;
        for (String line : viewLines) {
            List<String> sides = new ArrayList<>();
            Matcher m = TOKEN.matcher(line);
            while (m.find()) {
                sides.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            if (sides.size() == 2) {
                MapEntry lhs = new MapEntry(0, sides.get(0));
                MapFlag flag = MapFlag.values()[lhs.getType().ordinal()];
                view.insert(lhs.getLeft(), sides.get(1), flag);
            }
        }
    }

    /** A client spec not stored on the server. */
    public static Client newClient(IServer server, String name, String description, String root, String[] view) {
        // The server and description arguments are ignored in this stub, unlike p4java, whose new
        // client keeps both; only the name, root and view lines are used here.
        return new Client(name, root, List.of(view));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRoot() {
        return root;
    }

    /** @return the depot path of a local path under the root or a client path (//name/...), or null. */
    public String toDepotPath(String path) {
        String p = path.replace('\\', '/');
        String local = root.replace('\\', '/') + "/";
        String clientPrefix = "//" + name + "/";
        if (!p.startsWith(clientPrefix)) {
            boolean windows = local.contains(":/");
            if (!p.regionMatches(windows, 0, local, 0, local.length())) {
                return null;
            }
            p = clientPrefix + p.substring(local.length());
        }
        return view.translate(MapTableT.RHS, p);
    }

    @Override
    public List<IFileSpec> localWhere(List<IFileSpec> files) {
        List<IFileSpec> list = new ArrayList<>();
        for (IFileSpec file : files) {
            String depot = toDepotPath(file.getDepotPathString());
            String rev = file instanceof FileSpec spec ? spec.getRevSpec() : "";
            String error = file.getDepotPathString() + " - file(s) not in client view.";
            list.add(depot != null ? new FileSpec(depot + rev) : new FileSpec(FileSpecOpStatus.ERROR, error));
        }
        return list;
    }
}
