/*
 * Request body for a purge: path arguments, client workspace and its working directory. The
 * annotations supply example text for generated API documentation.
 */
package com.telsalix.search.model;

import io.javalin.openapi.OpenApiExample;

public class PurgeRequestModel extends DefaultModel {
    private String argsQuoted;
    private String client;
    private String clientcwd;

    @OpenApiExample("Path or files to be obliterated. For example: //dev_projC/main/...")
    public String getArgsQuoted() {
        return argsQuoted;
    }

    @OpenApiExample("Client workspace. For example: dev_projC")
    public String getClient() {
        return client;
    }

    @OpenApiExample("Client's current working directory")
    public String getClientcwd() {
        return clientcwd;
    }
}
