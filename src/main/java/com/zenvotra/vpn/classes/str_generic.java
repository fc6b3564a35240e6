package com.zenvotra.vpn.classes;

/**
 * Generic server response holding only a result code.
 */
public class str_generic {
    private int code;

    public str_generic() {
    }

    public int getCode() {
        return code;
    }
}
