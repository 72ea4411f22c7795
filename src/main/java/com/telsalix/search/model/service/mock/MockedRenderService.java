/*
 * Render service that needs no backend: it always reports itself up and accepts every request.
 */
package com.telsalix.search.model.service.mock;

import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.TenantModel;
import com.telsalix.search.model.service.IRenderModel;

public class MockedRenderService extends TenantModel implements IRenderModel {

    public MockedRenderService(Tenant tenant) {
        super(tenant);
    }

    @Override
    public boolean render(RenderRequestModel renderRequestModel)  {
        // Returns true without queueing or rendering anything, so callers see success even though
        // this code produces no output.
        return true;
    }

    @Override
    public boolean isUp() {
        return true;
    }

    @Override
    public String getName() {
        return "Mocked Render Service";
    }

    @Override
    public String getHost() {
        // No host, language or key applies; each getter returns null.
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

}
