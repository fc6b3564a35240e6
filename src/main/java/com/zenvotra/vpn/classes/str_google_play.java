/*
 * Holds only a result code, read through its single getter.
 */
package com.zenvotra.vpn.classes;

public class str_google_play {
    private int code;

    public str_google_play() {
    }

    public int getCode() {
        return code;
    }
}
