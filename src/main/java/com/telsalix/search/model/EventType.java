/*
 * Lists five named event kinds, with no data or behaviour attached.
 */
package com.telsalix.search.model;

public enum EventType {
    P4_DOWNLOAD, P4_UPLOAD, CACHE_DOWNLOAD, HA_SEARCH, HA_DETAILS
}
