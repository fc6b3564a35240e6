/*
 * Pairs a reply code with a str_stat of per-feature counters; stat stays null unless filled.
 */
package com.zenvotra.vpn.classes;

public class str_blocked_stat {
    private int code;
    private str_stat stat;

    public str_blocked_stat() {
    }

    public int getCode() {
        return code;
    }

    public str_stat getStat() {
        return stat;
    }

}
