/*
 * Maps each battery display choice to the string key it is stored under and back. toString gives
 * the key, and fromString turns a key into its constant.
 */
package com.cydevex.ambiturner;

public enum BatteryDisplayMode {
    TEXT_ONLY("batt_text_only"),
    PROGRESS("batt_percent_bar"),
    BATTERY_ICON("batt_icon_only"),
    BATTERY_ICON_TEXT("batt_icon_text"),
    NONE("none");

    private String label;

    BatteryDisplayMode(String label) {
        this.label = label;
    }

    public static BatteryDisplayMode fromString(String label) {
        switch (label) {
            case "batt_text_only":      return TEXT_ONLY;
            case "batt_percent_bar":      return PROGRESS;
            case "batt_icon_only":      return BATTERY_ICON;
            case "batt_icon_text":      return BATTERY_ICON_TEXT;
            case "none":                return NONE;
            // Any key not listed falls back to NONE, and a null key throws NullPointerException
            // because a switch on a String dereferences it.
            default:                    return NONE;
        }
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
