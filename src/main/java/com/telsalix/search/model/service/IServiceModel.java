/*
 * Shared contract of every back end; ServiceFactory reads isUp for the status and getName for the
 * description.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.exception.HSException;

public interface IServiceModel {
    boolean isUp();

    String getName();

    String getHost() throws HSException;
    String getLang() throws HSException;
    String getKey() throws HSException;
}
