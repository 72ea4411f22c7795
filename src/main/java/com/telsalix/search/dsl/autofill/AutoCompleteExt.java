/*
 * Completes file extensions: each depot file passed in is reduced to its extension before
 * counting, so "//depot/a/b.tar.gz" counts under "gz".
 */
package com.telsalix.search.dsl.autofill;

import com.telsalix.search.exception.HSIndexException;

import org.apache.commons.io.FilenameUtils;

public class AutoCompleteExt extends DefaultAutoFill implements AutoCompleter {

    @Override
    public String getKeyword() {
        return "depotFile.keyword";
    }

    @Override
    public void addItemOffline(String depotFile, long count) throws HSIndexException {
        // A file with no extension gives "", which DefaultAutoFill then skips.
        String ext = FilenameUtils.getExtension(depotFile);
        super.addItemOffline(ext,count);
    }

    @Override
    public void addItem(String depotFile, long count) throws HSIndexException {
        String ext = FilenameUtils.getExtension(depotFile);
        super.addItem(ext,count);
    }
}
