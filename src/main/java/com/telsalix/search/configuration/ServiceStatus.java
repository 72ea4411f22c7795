package com.telsalix.search.configuration;

/**
 * Status of one service P4Search depends on, as reported by the status endpoint.
 */
public abstract class ServiceStatus {

    public enum STATUS { SUCCESS, FAIL, WARNING }

    private final String name;
    private final String title;
    protected String description;
    protected STATUS status;

    public ServiceStatus(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public STATUS getStatus() {
        return status;
    }
}
