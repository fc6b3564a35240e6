/*
 * Holds a reply code and a link string, both read-only.
 */
package com.zenvotra.vpn.classes;

public class str_tun {
    private int code;
    private String link;

    public str_tun() {
    }

    public int getCode() {
        return code;
    }

    public String getLink() {
        return link;
    }
}
