/*
 * Abstract Runnable that carries one untyped data object, given to the constructor or setData, for
 * a subclass's run to read.
 */
package com.zenvotra.vpn.classes;

public abstract class DataRunnable implements Runnable {
    Object data;

    protected DataRunnable(Object data) {
        this.data = data;
    }

    public DataRunnable() {

    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
