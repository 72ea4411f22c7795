/*
 * Contract for text recognition back ends picked by OcrFactory, which returns fetch's TagModel
 * list unchanged; getThreshold and getBest declare no checked exceptions here.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.exception.HSException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kong.unirest.UnirestException;

public interface IOcrModel extends IServiceModel {
    List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException, InterruptedException;
    float getThreshold();
    int getBest();
}
