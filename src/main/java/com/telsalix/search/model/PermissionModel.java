/*
 * Turns a p4java MapTable into a list of path strings, each prefixed by a mark for its mapping
 * flag, and can print that list as one quoted, comma-joined string.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.mapapi.MapFlag;
import com.telsalix.p4java.mapapi.MapItem;
import com.telsalix.p4java.mapapi.MapTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionModel extends DefaultModel {

    private List<String> permissions = new ArrayList<>();

    public PermissionModel() {
    }

    /**
     * Uses each item's left-hand path. For example, an unmap of "//depot/secret/..." becomes
     * "-//depot/secret/...".
     */
    public PermissionModel(MapTable mapTable) {
        for (int i = 0; i < mapTable.count; i++) {
            MapItem item = mapTable.get(i);
            String path = item.lhs().get();
            String type = getMapFlag(item.flag());
            permissions.add(type + path);
        }
    }

    public List<String> getPermissions() {
        return permissions;
    }

    private static String getMapFlag(MapFlag flag) {
        switch (flag) {
            case MfMap: return "";
            case MfUnmap: return "-";
            case MfRemap: return "+";
            case MfAndmap: return "&";
            default: return null;
        }
    }

    /**
     * Lists entries in reverse order with quotes escaped and a trailing comma after each. For
     * example, ["//a/...", "-//a/b/..."] gives "-//a/b/...,//a/...," in quotes. An empty list
     * gives two quote characters.
     */
    public String toStringList() {
        StringBuffer sb = new StringBuffer();
        sb.append("\"");
        List<String> reversed = new ArrayList<>(permissions);
        Collections.reverse(reversed);
        for (String entry : reversed)
        {
            entry = entry.replace("\"","\\\"");
            sb.append(entry + ",");
        }
        sb.append("\"");
        return sb.toString();
    }
}
