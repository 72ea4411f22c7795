/*
 * Contract for image detection back ends picked by DetectFactory: fetch turns an image stream into
 * TagModel results, and getThreshold and getBest expose a float and an int, both able to throw
 * HSException.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.exception.HSException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import kong.unirest.UnirestException;

public interface IDetectModel extends IServiceModel {
    List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException, InterruptedException, ExecutionException, TimeoutException;

    float getThreshold() throws HSException;

    int getBest() throws HSException;
}
