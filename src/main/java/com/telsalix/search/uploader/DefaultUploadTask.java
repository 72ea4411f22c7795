/*
 * Base class for upload tasks that keeps the content model and gives the task the ID
 * "depotFile#rev", for example "//depot/a.wav#3".
 */
package com.telsalix.search.uploader;

import com.telsalix.search.DefaultTask;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.PartialContentModel;

public abstract class DefaultUploadTask extends DefaultTask implements UploadTask {

    private final PartialContentModel contentModel;

    public DefaultUploadTask(Tenant tenant, PartialContentModel contentModel) throws HSException {
        super(tenant, contentModel.getDepotFile() + "#" + contentModel.getRev());
        this.contentModel = contentModel;
        // Runs before any subclass field initializers, so a subclass's createService sees those
        // fields unset.
        createService();
    }

    public PartialContentModel getContentModel() {
        return contentModel;
    }
}
