/*
 * Holds a code and an event number. Only event has a setter, so it alone can be changed after the
 * reply is read.
 */
package com.zenvotra.vpn.classes;

/**
 * class consist of data about notifications
 */
public class str_notification {
    private int code;
    private int event;

    public str_notification() {
    }

    public int getCode() {
        return code;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }
}
