/*
 * Three user access levels declared in the order USER, ADMIN, SUPER, which ordinal and compareTo
 * follow.
 */
package com.telsalix.search.model;

public enum UserLevel {
    USER, ADMIN, SUPER;
}
