/*
 * Holds a reply's code, token and udid behind getters only. No setter exists, so the fields are
 * filled from outside the class or keep their defaults of 0 and null.
 */
package com.zenvotra.vpn.classes;

/**
 * class consist of data about current user
 */
public class str_auth {
    private int code;
    private String token;
    private String udid;

    public str_auth() {
    }

    public int getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }

    public String getUdid() {
        return udid;
    }
}
