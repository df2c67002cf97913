/*
 * Holds one name/value pair that Gson reads from the custom header JSON.
 */
package com.torvovex;

public final class HeaderTemplate {
    private String name;

    private String value;


    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
