package com.facebook;

/**
 * Stand-in for the Facebook SDK's callback manager. Not the vendor's code.
 */
public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
