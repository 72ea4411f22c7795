package com.telsalix.search.configuration;

import com.google.gson.Gson;

import java.util.Objects;

/**
 * Identifies a tenant ({@code default} for legacy configurations, else the configured tenant id);
 * chosen per request by the {@code X-Tenant-ID} header.
 */
public class Tenant {

    private final String tenantID;

    public Tenant(String tenantID) {
        this.tenantID = tenantID;
    }

    public String getTenantID() {
        return tenantID;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tenant t && Objects.equals(tenantID, t.tenantID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tenantID);
    }

    @Override
    public String toString() {
        return tenantID;
    }
}
