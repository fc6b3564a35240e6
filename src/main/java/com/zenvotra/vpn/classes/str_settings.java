/*
 * Wraps a reply code and a nested object of five boolean switches. Each outer getter forwards to
 * that object, so callers never touch the private inner class.
 */
package com.zenvotra.vpn.classes;

/**
 * Server response with the user's protection settings.
 */
public class str_settings {
    private int code;

    /**
     * Must be present before any is... getter is called. Each of them dereferences it with no null
     * check, so a reply without it throws NullPointerException.
     */
    private list_settings settings;


    /**
     * A non-static inner class, so each instance belongs to an enclosing str_settings. Its fields
     * are only read here, never assigned.
     */
    private class list_settings {
        private boolean firewall;
        private boolean blockAnalytics;
        private boolean trackingProtection;
        private boolean bandwidthSaver;
        private boolean adblock;

        public boolean isFirewall() {
            return firewall;
        }

        public boolean isBlockAnalytics() {
            return blockAnalytics;
        }

        public boolean isTrackingProtection() {
            return trackingProtection;
        }

        public boolean isBandwidthSaver() {
            return bandwidthSaver;
        }

        public boolean isAdblock() {
            return adblock;
        }
    }

    public str_settings() {
    }

    public boolean isAdblock() {
        return settings.isAdblock();
    }

    public boolean isBandwidthSaver() {
        return settings.isBandwidthSaver();
    }

    public boolean isBlockAnalytics() {
        return settings.isBlockAnalytics();
    }

    public boolean isFirewall() {
        return settings.isFirewall();
    }

    public boolean isTrackingProtection() {
        return settings.isTrackingProtection();
    }

    public int getCode() {
        return code;
    }
}
