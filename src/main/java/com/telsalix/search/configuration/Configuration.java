/*
 * Contract for a configuration store: callers read settings as a string map, load them, change one
 * property at a time, upgrade the stored form and save a Properties set; every operation except
 * getConfig may fail with IOException or HSException.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSException;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public interface Configuration {
    Map<String, String> getConfig();

    void loadConfig() throws IOException, HSException;

    void setProperty(String key, String value) throws HSException, IOException;

    void upgrade() throws IOException, HSException;

    void save(Properties property) throws IOException, HSException;
}
