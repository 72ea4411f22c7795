/*
 * Defines a completer. populate fills it from the search index for the given tenants,
 * setPermission binds the request's permissions, and the two queries each return at most size
 * values.
 */
package com.telsalix.search.dsl.autofill;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSIndexException;

import io.javalin.http.Context;

import java.io.IOException;
import java.util.List;

public interface AutoCompleter extends FileTypeStats {

    /**
     * In DefaultAutoFill, the return value is the number of buckets fetched across all tenants.
     */
    long populate(Tenant... tenants) throws HSException, IOException, HSIndexException;

    String getKeyword();

    void setPermission(Context ctx) throws P4JavaException, HSException;

    List<String> getSuggested(String prefix, int size);
    List<String> getPopular(String prefix, int size);
}
