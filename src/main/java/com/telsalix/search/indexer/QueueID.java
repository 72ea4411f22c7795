/*
 * Ties each queue name to its singleton queue and resolves names given as strings. Each constant
 * calls its queue's getInstance when the enum is initialised, so loading QueueID creates the four
 * indexer queues if they do not exist yet.
 */
package com.telsalix.search.indexer;

import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.preview.RenderQueue;
import com.telsalix.search.preview.ZBrushQueue;

import org.apache.commons.lang3.StringUtils;

public enum QueueID {

    INDEX_QUEUE("IndexQueue", ChangeIndexQueue.getInstance()),
    FILE_INDEX_QUEUE("FileIndexQueue", FileIndexQueue.getInstance()),
    BG_INDEX_QUEUE("BackgroundIndexQueue", BackgroundChangeIndexQueue.getInstance()),
    BG_FILE_INDEX_QUEUE("BackgroundFileIndexQueue", BackgroundFileIndexQueue.getInstance()),
    RENDER_QUEUE("RenderQueue", RenderQueue.getInstance()),
    ZBRUSH_QUEUE("ZBrushQueue", ZBrushQueue.getInstance());

    private final String name;
    private final DefaultQueue queue;

    QueueID(String name, DefaultQueue queue) {
        this.name = name;
        this.queue = queue;
    }

    public String getName() {
        return name;
    }

    public DefaultQueue getQueue() {
        return queue;
    }

    /**
     * Matching ignores case, so "indexqueue" gives INDEX_QUEUE; a null, empty or unknown name
     * throws HSRequestException.
     */
    public static QueueID parse(String queue) throws HSRequestException {
        if (StringUtils.isEmpty(queue)) {
            throw new HSRequestException("Queue not defined.");
        }
        for (QueueID q : QueueID.values()) {
            if (queue.equalsIgnoreCase(q.getName())) {
                return q;
            }
        }
        throw new HSRequestException("Unknown queue: " + queue);
    }

    @Override
    public String toString() {
        return name;
    }
}
