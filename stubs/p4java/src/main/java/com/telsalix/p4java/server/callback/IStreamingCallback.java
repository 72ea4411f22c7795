// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.server.callback;

import com.telsalix.p4java.exception.P4JavaException;

import java.util.Map;

/** Receives the result maps of a streamed command one by one, between start and end. */
public interface IStreamingCallback {
    boolean startResults(int key) throws P4JavaException;

    /** @return false to stop the stream. */
    boolean handleResult(Map<String, Object> resultMap, int key) throws P4JavaException;

    boolean endResults(int key) throws P4JavaException;
}
