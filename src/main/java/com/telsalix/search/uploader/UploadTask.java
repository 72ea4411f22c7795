/*
 * Task contract under which each implementation sets up its external clients in createService
 * before the task runs.
 */
package com.telsalix.search.uploader;

import com.telsalix.search.Task;
import com.telsalix.search.exception.HSException;

public interface UploadTask extends Task {
    @Override
    String getID();

    /*
      Called from default constructor
     */
    void createService() throws HSException;
}
