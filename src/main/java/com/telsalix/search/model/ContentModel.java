/*
 * Holds the text content of one file revision, with its change number, change time, user, size,
 * file type and content type, all copied from an AssetModel. Depot path, revision, action and id
 * come from the DefaultFileModel superclass, using the asset's file spec. Jackson can build it
 * through the no-argument constructor, which passes a null tenant, and it ignores unknown JSON
 * properties.
 */
package com.telsalix.search.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telsalix.search.configuration.Tenant;

/**
 * Represents the content of the file matching fileModel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentModel extends DefaultFileModel implements IDataModel {

    private long change; //changeNum

    private long date;  //change time

    private String user;

    private long fileSize;

    private String fileType;

    private String contentType;

    private String content;

    /**
     * No-argument constructor for deserialization.
     */
    public ContentModel() {
        super(null, ModelType.CONTENT);
    }

    public ContentModel(Tenant tenant) {
        super(tenant, ModelType.CONTENT);
    }

    public ContentModel(Tenant tenant, AssetModel assetModel) throws Exception {
        // The superclass sets depot path, file name, revision, action and id from this spec, and
        // may throw HSIndexException while doing so.
        super(tenant, assetModel._getFile(), ModelType.CONTENT);
        this.content = assetModel._getContent();
        this.change = assetModel.getChange();
        this.date = assetModel.getDate();
        this.user = assetModel.getUser();
        this.fileSize = assetModel.getFileSize();
        this.fileType = assetModel.getFileType();
        this.contentType = assetModel.getContentType();
    }

    public long getChange() {
        return change;
    }

    public long getDate() {
        return date;
    }

    public String getUser() {
        return user;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    /**
     * Content is the only field with a setter, so it can be replaced after construction while the
     * other fields stay fixed.
     */
    public void setContent(String content) {
        this.content = content;
    }
}
