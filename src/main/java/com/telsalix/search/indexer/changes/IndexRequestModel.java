/*
 * Carries the parameters of an index request. These are a depot path, a from/to range given as
 * change numbers, datetimes or empty for open ends, a user and a force flag, each with an
 * OpenApiExample value for the API docs.
 */
package com.telsalix.search.indexer.changes;

import com.telsalix.search.model.DefaultModel;

import io.javalin.openapi.OpenApiExample;

public class IndexRequestModel extends DefaultModel {
    private String depotFile;
    private String from;
    private String to;
    private String user;
    private boolean force;

    @OpenApiExample("//depot/main/...")
    public String getDepotFile() {
        return depotFile;
    }

    @OpenApiExample("From change number or empty to index from first change or datetime (2019/07/01:00:00:00)")
    public String getFrom() {
        return from;
    }

    @OpenApiExample("To change number or empty to index till last change or datetime (2020/01/01:23:59:59)")
    public String getTo() {
        return to;
    }

    @OpenApiExample("indexUser")
    public String getUser() {
        return user;
    }

    @OpenApiExample("false")
    public boolean isForce() {
        return force;
    }
}
