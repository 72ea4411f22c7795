/*
 * Records a task's ID, a state and the time the record was created; toString gives "taskID:state".
 */
package com.telsalix.search.indexer;

import com.telsalix.search.Task;

import java.util.Date;

/**
 * Defines an index statistic
 */
public class IndexStats {

    private final String taskID;
    private final STATE state;
    private final Date time;
    private long duration;

    public IndexStats(Task task, STATE state) {
        this.taskID = task.getID();
        this.state = state;
        this.time = new Date();
    }

    public String getTaskID() {
        return taskID;
    }

    public STATE getState() {
        return state;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Sets duration to the milliseconds elapsed from last until this call.
     */
    public void stop(Date last) {
        Date stop = new Date();
        duration = stop.getTime() - last.getTime();
    }

    @Override
    public String toString() {
        return taskID + ":" + state;
    }

    public enum STATE {
        NONE,
        LOADED,
        STARTED,
        COMPLETED,
        FAILED,
        SKIPPED
    }
}
