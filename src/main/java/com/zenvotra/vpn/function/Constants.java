/*
 * Holds one shared constant, a tag string for log output.
 */
package com.zenvotra.vpn.function;

public class Constants {

    public static final String LOG = "LogZenvoTra";

}
