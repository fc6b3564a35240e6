package com.zenvotra.vpn.classes;

public abstract class FashionRunnable implements Runnable {
    Object data;

    protected FashionRunnable(Object data) {
        this.data = data;
    }

    public FashionRunnable() {

    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
