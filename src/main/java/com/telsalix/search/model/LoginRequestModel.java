package com.telsalix.search.model;

/**
 * JSON body of {@code POST /login}: Perforce user, password and optional client IP.
 */
public class LoginRequestModel {

    private String user;
    private String passwd;
    private String ip;

    public String getUser() {
        return user;
    }

    public String getPasswd() {
        return passwd;
    }

    public String getIp() {
        return ip;
    }

    /**
     * The one setter, so the client IP can be set or replaced after the body is read.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }
}
