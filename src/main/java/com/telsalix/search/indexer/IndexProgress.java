/*
 * Counts queued and completed tasks in shared static atomic counters, kept apart for foreground
 * and background work, and reports each pair as "completed:submitted".
 */
package com.telsalix.search.indexer;

import java.util.concurrent.atomic.AtomicLong;

public class IndexProgress {
    private static final AtomicLong FG_SUBMITTED = new AtomicLong(0);
    private static final AtomicLong FG_COMPLETED = new AtomicLong(0);
    private static final AtomicLong BG_SUBMITTED = new AtomicLong(0);
    private static final AtomicLong BG_COMPLETED = new AtomicLong(0);

    public static void recordQueued(boolean foreground) {
        if (foreground) {
            FG_SUBMITTED.incrementAndGet();
        } else {
            BG_SUBMITTED.incrementAndGet();
        }
    }

    public static void recordCompleted(boolean foreground) {
        if (foreground) {
            long completed = FG_COMPLETED.incrementAndGet();
            tryReset(FG_SUBMITTED, FG_COMPLETED, completed);
        } else {
            long completed = BG_COMPLETED.incrementAndGet();
            tryReset(BG_SUBMITTED, BG_COMPLETED, completed);
        }
    }

    private static void tryReset(AtomicLong submitted, AtomicLong completed, long completedSnapshot) {
        long submittedSnapshot = submitted.get();
        // Once every submitted task has completed, the pair restarts: with submitted 3 and
        // completed reaching 3, compareAndSet sets submitted to 0 and 3 is subtracted from
        // completed, giving "0:0". If submitted changed in between, the compareAndSet fails and
        // nothing is reset.
        if (submittedSnapshot > 0 && completedSnapshot >= submittedSnapshot) {
            if (submitted.compareAndSet(submittedSnapshot, 0)) {
                // Subtracting the snapshot instead of setting zero keeps completions counted after
                // the snapshot was taken.
                completed.addAndGet(-completedSnapshot);
            }
        }
    }

    public static String getForegroundProgress() {
        return FG_COMPLETED.get() + ":" + FG_SUBMITTED.get();
    }

    public static String getBackgroundProgress() {
        return BG_COMPLETED.get() + ":" + BG_SUBMITTED.get();
    }
}
