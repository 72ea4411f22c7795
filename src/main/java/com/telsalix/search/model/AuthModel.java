/*
 * Records a user's authentication: user, ticket and client IP, optionally with a role and an
 * expiry date. Instances are built only through the static ticket factories. The uuid is set
 * afterwards through setUUID.
 */
package com.telsalix.search.model;

import com.telsalix.search.security.Role;

import java.util.Date;
import java.util.Objects;

public class AuthModel extends DefaultModel {
    private String user;
    private String uuid;
    private String ticket;
    private String ip;
    private Role role;
    private Date life;

    public static AuthModel ticket(String user, String ticket, String ip){
        AuthModel authModel = new AuthModel();
        authModel.user = user;
        authModel.ticket = ticket;
        authModel.ip = ip;
        return authModel;
    }

    /**
     * Delegates to the three-argument factory, then adds the role and the expiry.
     */
    public static AuthModel ticket(String user, String ticket, String ip, Role role, Date life){
        AuthModel authModel = ticket(user, ticket, ip);
        authModel.role = role;
        authModel.life = life;
        return authModel;
    }

    public String getUser() {
        return user;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getTicket() {
        return ticket;
    }

    public String getIp() {
        return ip;
    }

    public Role getRole() { return role; }

    public Date getLife() { return life; }

    /**
     * Equality and hashing use only ip, user and ticket. Two records that differ only in role,
     * expiry or uuid are equal and collide as map keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthModel authModel = (AuthModel) o;
        return Objects.equals(ip, authModel.ip) && Objects.equals(user, authModel.user) && Objects.equals(ticket, authModel.ticket);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, user, ticket);
    }
}
