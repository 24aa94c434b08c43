/*
 * Holds the tag string used by every Log call in the Bluetooth code.
 */
package com.soldalix.globals;

public class Globals {
    public static final String logTag = "SiteSurvey";
}
