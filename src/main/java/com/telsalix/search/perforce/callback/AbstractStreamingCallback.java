package com.telsalix.search.perforce.callback;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.server.IServer;
import com.telsalix.p4java.server.callback.IStreamingCallback;

/**
 * Base of the streaming command callbacks: keeps the connection, whether the stream is done, and a failure.
 * Subclasses handle each result map; waiters on this object are notified when the stream ends.
 */
public abstract class AbstractStreamingCallback implements IStreamingCallback {

    private final IServer connection;
    private volatile boolean done;
    private volatile boolean fail;
    /**
     * These fields are volatile because the callback thread writes them and a waiting thread reads
     * them.
     */
    private volatile P4JavaException exception;

    protected AbstractStreamingCallback(IServer connection) {
        this.connection = connection;
    }

    public IServer getConnection() {
        return connection;
    }

    @Override
    public boolean startResults(int key) {
        // Accepts every result set.
        return true;
    }

    @Override
    public synchronized boolean endResults(int key) {
        done = true;
        notifyAll();
        return true;
    }

    public boolean isDone() {
        return done;
    }

    public void setFail() {
        // The fail flag and the exception are set separately, so a failure may carry no exception.
        fail = true;
    }

    public boolean isFail() {
        return fail;
    }

    public void setException(P4JavaException exception) {
        this.exception = exception;
    }

    public P4JavaException getException() {
        return exception;
    }
}
