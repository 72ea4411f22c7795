/*
 * Copies the type, depot path, revision, action and change number of an AssetModel into a flat
 * record; time is not set by that constructor and stays 0.
 */
package com.telsalix.search.model.legacy;

import com.telsalix.search.model.AssetModel;

public class FilesModel {
    private long time;
    private String type;
    private String depotFile;
    private int rev;
    private String action;
    private long change;

    public FilesModel() {
    }

    public FilesModel(AssetModel assetModel) {
        type = assetModel.getFileType();
        depotFile = assetModel.getDepotFile();
        rev = assetModel.getRev();
        action = assetModel.getAction();
        change = assetModel.getChange();
    }
}
