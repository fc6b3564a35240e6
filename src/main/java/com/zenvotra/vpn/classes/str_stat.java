/*
 * Five int counters, one per protection feature, carried inside str_blocked_stat. Each getter
 * returns its field unchanged, and a count that was never set reads as 0.
 */
package com.zenvotra.vpn.classes;

/**
 * Blocked item counters per protection feature.
 */
public class str_stat {
    private int firewall;
    private int blockAnalytics;
    private int trackingProtection;
    private int bandwidthSaver;
    private int adblock;

    public str_stat() {
    }

    public int getAdblock() {
        return adblock;
    }

    public int getBandwidthSaver() {
        return bandwidthSaver;
    }

    public int getBlockAnalytics() {
        return blockAnalytics;
    }

    public int getFirewall() {
        return firewall;
    }

    public int getTrackingProtection() {
        return trackingProtection;
    }

}
