/*
 * Captures a log file's name, absolute path, size in bytes and creation time in final fields, read
 * once when the object is built.
 */
package com.telsalix.search.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileModel extends DefaultModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogFileModel.class);
    
    private final String fileName;
    private final String filePath;
    private final long fileSize;
    private final long createdTime;
    
    public LogFileModel(File logFile) throws IOException {
        // Attributes are read before any field is set, so a missing or unreadable file throws
        // IOException and no object is made.
        BasicFileAttributes fileAttrs = Files.readAttributes(logFile.toPath(), BasicFileAttributes.class);
        this.fileName = logFile.getName();
        this.filePath = logFile.getAbsolutePath();
        this.fileSize = fileAttrs.size();
        // The creation time is stored as seconds since the epoch.
        this.createdTime = fileAttrs.creationTime().to(TimeUnit.SECONDS);
    }
}
