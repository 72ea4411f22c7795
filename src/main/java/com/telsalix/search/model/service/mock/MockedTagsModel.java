/*
 * Tag detection model that needs no backend: it always reports itself up and returns one fixed tag
 * for any image.
 */
package com.telsalix.search.model.service.mock;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

public class MockedTagsModel extends TenantModel implements IDetectModel {

    public MockedTagsModel(Tenant tenant){
        super(tenant);
    }

    @Override
    public List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException {
        // The image stream is never read, and although the signature declares Unirest, HSException
        // and IO exceptions, none is thrown here.
        List<TagModel> list = new ArrayList<>();
        // A single "foo" tag at confidence 1.0, returned in a new list on each call.
        list.add(new TagModel("foo", 1.0F));
        return list;
    }

    @Override
    public boolean isUp() {
        return true;
    }

    @Override
    public String getName() {
        return "Mocked Tags Model";
    }

    @Override
    public String getHost() {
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
        // The zero threshold and best are only reported; fetch applies no filtering.
        return 0;
    }

    @Override
    public int getBest() {
        return 0;
    }

}
