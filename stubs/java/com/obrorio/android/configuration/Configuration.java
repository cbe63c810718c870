/*
 * Stand-in for the Obrorio SDK's configuration (see Obrorio).
 */
package com.obrorio.android.configuration;

public class Configuration {
    static String DEFAULT_CONFIG_URL = "";
}
