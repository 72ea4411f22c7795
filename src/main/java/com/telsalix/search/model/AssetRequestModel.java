/*
 * Holds a client workspace name, its local working directory and a quoted argument string. Each is
 * exposed through a getter with an OpenAPI example value.
 */
package com.telsalix.search.model;

import io.javalin.openapi.OpenApiExample;

/**
 * Asset request model
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AssetRequestModel extends DefaultModel {

	private String client;    // testuser_p4search
	private String clientcwd; // /Users/testuser/workspaces/testuser_local4000/testuser_p4search
	// The example value is a depot path followed by a revision, such as "#1".
	private String argsQuoted;

	@OpenApiExample("testuser_p4search")
	public String getClient() {
		return client;
	}

	@OpenApiExample("/Users/testuser/workspaces/testuser_local4000/testuser_p4search")
	public String getClientcwd() {
		return clientcwd;
	}

	@OpenApiExample("//depot/main/p4-perl/packaging/win/res/help_bg.bmp#1")
	public String getArgsQuoted() {
		return argsQuoted;
	}

}
