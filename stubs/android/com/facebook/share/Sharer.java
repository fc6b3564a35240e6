package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's sharer. Not the vendor's code.
 */
public interface Sharer {

    class Result {
    }
}
