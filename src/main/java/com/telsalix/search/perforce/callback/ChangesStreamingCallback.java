/*
 * Collects the changelist number of each streamed result into an in-memory list. Each result map
 * becomes a file spec, and its changelist id is appended. On failure the callback is marked failed
 * and the wrapped exception is both stored and rethrown, so the caller can read either the list or
 * the recorded error.
 */
package com.telsalix.search.perforce.callback;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.mapbased.server.cmd.ResultListBuilder;
import com.telsalix.p4java.server.IServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChangesStreamingCallback extends AbstractStreamingCallback {

    private List<Integer> changes = new ArrayList<>();

    public ChangesStreamingCallback(IServer connection) {
        super(connection);
    }

    @Override
    public boolean handleResult(Map<String, Object> map, int key) throws P4JavaException {
        try {
            IFileSpec spec = ResultListBuilder.handleFileReturn(map, this.getConnection());
            changes.add(spec.getChangelistId());
            return true;
        }
        catch (Exception e) {
            setFail();
            P4JavaException exception = new P4JavaException(e);
            setException(exception);
            throw exception;
        }
    }

    public List<Integer> getChanges() {
        return changes;
    }
}
