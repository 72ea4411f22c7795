// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.mapbased.server;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.option.server.ChangelistOptions;
import com.telsalix.p4java.server.IServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Turns options and file specs into command arguments. */
public final class Parameters {
    private Parameters() {
    }

    /** @return the option flags, then one argument per file spec. */
    public static String[] processParameters(ChangelistOptions opts, List<IFileSpec> files, IServer server) {
        List<String> args = new ArrayList<>();
        if (opts.getOptions() != null) {
            Collections.addAll(args, opts.getOptions());
        }
        files.forEach(f -> args.add(f.toString()));
        return args.toArray(new String[0]);
    }
}
