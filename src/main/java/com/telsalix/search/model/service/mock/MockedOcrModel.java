/*
 * OCR model with no backend: it always reports itself up, and fetch returns a fixed result without
 * reading the stream.
 */
package com.telsalix.search.model.service.mock;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.IOcrModel;
import com.telsalix.search.model.service.TagModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MockedOcrModel extends TenantModel implements IOcrModel {

    public MockedOcrModel(Tenant tenant)  {
        super(tenant);
    }

    @Override
    public boolean isUp() {
        return true;
    }

    @Override
    public String getName() {
        return "Mocked OCR model";
    }

    @Override
    public List<TagModel> fetch(InputStream image) {
        // Ignores the image and returns a new one-element list on each call, holding the text
        // "test text" at confidence 1.0.
        List<TagModel> list = new ArrayList<>();
        list.add(new TagModel("test text", 1.0f));
        return list;
    }

    @Override
    public String getHost() {
        // No host, language or key exists, so these return null, and threshold and best return
        // zero.
        return null;
    }

    @Override
    public String getLang() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public float getThreshold() {
        return 0;
    }

    @Override
    public int getBest() {
        return 0;
    }

}
