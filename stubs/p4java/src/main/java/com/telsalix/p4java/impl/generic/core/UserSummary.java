// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.generic.core;

import com.telsalix.p4java.core.IUserSummary;

/** A user as listed by p4 users; a plain Gson-journaled POJO. */
public class UserSummary implements IUserSummary {
    private String loginName;
    private String email;
    private String fullName;

    public UserSummary() {
    }

    public UserSummary(String loginName, String email, String fullName) {
        this.loginName = loginName;
        this.email = email;
        this.fullName = fullName;
    }

    @Override
    public String getLoginName() {
        return loginName;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return loginName;
    }
}
