/*
 * Records one usage event on a depot file with user, repository and event details, stored under an
 * id of the form stats-<uuid>. Each instance gets a random UUID and its creation time in epoch
 * milliseconds when it is constructed. OpenAPI annotations hide server-filled fields from the
 * generated docs and give an example for the repository type.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.Tenant;

import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiIgnore;

import java.util.Date;
import java.util.UUID;

public class StatsModel extends TenantModel implements IDataModel {
    public static final String TYPE = "stats";

    public StatsModel(Tenant tenant) {
        super(tenant);
    }

    /**
     * No tenant is attached, so getTenant returns null for instances built this way.
     */
    public StatsModel() { // for the JSON request body
        super(null);
    }

    /**
     * Field initialisers run after the super call on every construction, so a deserialised body
     * also gets a fresh uuid and date unless the mapper overwrites them.
     */
    private String uuid = UUID.randomUUID().toString();
    private String depotFile;
    private Long date = (new Date()).getTime();
    private String user;
    private String repoName;
    private String repoType;
    private String repoSite;
    private EventType event;

    private String License;
    private int Vulnerability;

    @Override
    @OpenApiIgnore
    public String getId() {
        return TYPE + "-" + this.uuid;
    }

    @OpenApiIgnore
    public String getUuid() {
        return uuid;
    }

    public String getDepotFile() {
        return depotFile;
    }

    @OpenApiIgnore
    public Long getDate() {
        return date;
    }

    @OpenApiIgnore
    public String getUser() {
        return user;
    }

    public String getRepoName() {
        return repoName;
    }

    @OpenApiExample("MAVEN, NUGET, PYPI, etc")
    public String getRepoType() {
        return repoType;
    }

    @OpenApiIgnore
    public String getRepoSite() {
        return repoSite;
    }

    public EventType getEvent() {
        return event;
    }

    @OpenApiIgnore
    public String getLicense() {
        return License;
    }

    @OpenApiIgnore
    public int getVulnerability() {
        return Vulnerability;
    }
}
