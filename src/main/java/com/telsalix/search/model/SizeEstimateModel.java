/*
 * Estimates how long processing a set of files will take from their count, their total size and a
 * measured latency. Only the first IFileSize entry is read, and the estimate is computed once in
 * the constructor.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSize;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SizeEstimateModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SizeEstimateModel.class);
    private final long fileCount;
    private final long totalSize;
    private final float latency;
    private final float estimate;

    /**
     * An empty result list throws IndexOutOfBoundsException.
     */
    public SizeEstimateModel(List<IFileSize> result, float latency) {
        this.fileCount = result.get(0).getFileCount();
        this.totalSize = result.get(0).getFileSize();
        this.latency = latency;

        LOGGER.debug("fileCount="+fileCount);
        LOGGER.debug("totalSize="+totalSize);
        LOGGER.debug("latency="+latency);

        this.estimate = estimate();
    }

    /**
     * Latency is divided by 1000, so it is taken in milliseconds and charged once per file plus
     * once per 2048 bytes. Example: 100 files, 2,048,000 bytes and latency 50 give 0.05 s, t1 = 5,
     * t2 = 50, an estimate of 55 seconds.
     */
    private float estimate() {
        float latencySeconds = (latency / 1000);
        float t1 = (fileCount) * latencySeconds; // seconds per file
        float t2 = (totalSize) * (latencySeconds / (2048)); // seconds per 2k of content
        LOGGER.debug("estimate: t1="+t1+" t2="+t2);
        return t1+t2;
    }

    public long getFileCount() {
        return fileCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public float getLatency() {
        return latency;
    }

    public float getEstimate() {
        return estimate;
    }
}
