/*
 * Route roles for Javalin access rules; every tier list includes X_AUTH, ANONYMOUS appears only in
 * ALL(), and LEGACY only in ALL() and LEGACY_PLUS().
 */
package com.telsalix.search.security;

import io.javalin.security.RouteRole;

public enum Role implements RouteRole {
    ANONYMOUS,
    X_AUTH,
    SUPER,
    ADMIN,
    USER,
    LEGACY;

    public static Role[] ALL() {return Role.values();};

    public static Role[] ADMIN_PLUS() {return new Role[]{ADMIN,SUPER,X_AUTH};};

    public static Role[] SUPER_PLUS() {return new Role[]{SUPER,X_AUTH};};

    public static Role[] USER_PLUS() {return new Role[]{USER,ADMIN,SUPER,X_AUTH};};

    public static Role[] LEGACY_PLUS() {return new Role[]{LEGACY,USER,ADMIN,SUPER,X_AUTH};};
}
