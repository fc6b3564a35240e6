package com.zenvotra.vpn.classes;

/**
 * class consist of data about current user
 */
public class str_check {
    private int code;
    private String name;

    public str_check() {
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
