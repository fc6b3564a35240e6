/*
 * Reply holder with a result code, an ip string and a node string, all read-only through getters.
 */
package com.zenvotra.vpn.classes;

/**
 * Server response describing the assigned node.
 */
public class str_get_node {
    private int code;

    private String ip;
    private String node;


    public str_get_node() {
    }

    public int getCode() {
        return code;
    }

    public String getIp() {
        return ip;
    }

    public String getNode() {
        return node;
    }
}
