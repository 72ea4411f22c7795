/*
 * Presents one server extension's summary (namespace, name, revision, UUID and version) as an API
 * model, with an OpenAPI example on each getter. Its id is the extension's UUID, and its
 * out-of-date flag is computed once, when the model is built.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.impl.generic.core.ExtensionSummary;

import io.javalin.openapi.OpenApiExample;

public class ExtensionModel extends DefaultModel {
    private final String namespace;
    private final String extension;
    private final String rev;
    private final String uuid;
    private final String version;
    private final boolean outOfDate;


    public ExtensionModel(ExtensionSummary extensionSummary) {
        this.namespace = extensionSummary.getNameSpace();
        this.extension = extensionSummary.getExtName();
        this.rev = extensionSummary.getExtRev();
        this.uuid = extensionSummary.getExtUUID();
        this.version = extensionSummary.getExtVersion();
        // This flag is the negation of ValidateParams.checkFullBuildVersion applied to the
        // extension's version string. It is not recomputed later.
        this.outOfDate = !ValidateParams.checkFullBuildVersion(this.version);
    }

    @OpenApiExample("<UUID of the extension>")
    public String getId() {
        return uuid;
    }

    @OpenApiExample("E.g. Perforce")
    public String getNamespace() {
        return namespace;
    }

    @OpenApiExample("E.g. helix-core-search-indexer")
    public String getExtension() {
        return extension;
    }

    @OpenApiExample("1")
    public String getRev() {
        return rev;
    }

    @OpenApiExample("E.g. 2022.4.2398113")
    public String getVersion() {
        return version;
    }

    @OpenApiExample("true if the extension is out of date with Helix Search, false otherwise")
    public boolean isOutOfDate() {
        return this.outOfDate;
    }
}
