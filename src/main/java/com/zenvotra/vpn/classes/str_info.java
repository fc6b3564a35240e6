/*
 * Read-only holder of a user reply: name, email, ip, a bwGroup string, an int premium value and a
 * result code. Ints that are never set read 0 and strings read null, since nothing here assigns
 * them.
 */
package com.zenvotra.vpn.classes;

/**
 * class consist of data about current user
 */
public class str_info {
    private String name;
    private int code;
    private int premium;
    private String bwGroup;
    private String email;
    private String ip;

    public str_info() {
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public int getPremium() {
        return premium;
    }

    public String getBwGroup() {
        return bwGroup;
    }

    public String getEmail() {
        return email;
    }

    public String getIp() {
        return ip;
    }
}
