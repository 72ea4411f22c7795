/*
 * Flat record of a ContentModel's depot path, revision, action, file type and change number, built
 * by copying those five values in its constructor.
 */
package com.telsalix.search.model.legacy;

import com.telsalix.search.model.ContentModel;

public class SimpleFilesModel {
    private String depotFile;
    private int rev;
    private String action;
    private String fileType;
    private long change;

    public SimpleFilesModel() {
    }

    public SimpleFilesModel(ContentModel contentModel) {
        this.depotFile = contentModel.getDepotFile();
        this.rev = contentModel.getRev();
        this.action = contentModel.getAction();
        this.fileType = contentModel.getFileType();
        this.change = contentModel.getChange();
    }
}
