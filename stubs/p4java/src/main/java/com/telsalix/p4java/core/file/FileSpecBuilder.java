// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.core.file;

import com.telsalix.p4java.impl.generic.core.file.FileSpec;

import java.util.ArrayList;
import java.util.List;

/** Builds and filters file spec lists. */
public final class FileSpecBuilder {
    private FileSpecBuilder() {
    }

    public static List<IFileSpec> makeFileSpecList(String path) {
        return makeFileSpecList(List.of(path));
    }

    public static List<IFileSpec> makeFileSpecList(List<String> paths) {
        List<IFileSpec> list = new ArrayList<>();
        for (String path : paths) {
            list.add(new FileSpec(path));
        }
        return list;
    }

    /** @return the specs whose status is VALID. */
    public static List<IFileSpec> getValidFileSpecs(List<IFileSpec> specs) {
        List<IFileSpec> list = new ArrayList<>();
        for (IFileSpec spec : specs) {
            if (spec != null && spec.getOpStatus() == FileSpecOpStatus.VALID) {
                list.add(spec);
            }
        }
        return list;
    }
}
