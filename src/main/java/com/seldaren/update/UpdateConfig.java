/*
 * Holds fixed update settings as constants: the manifest URL, a debug flag, and product and
 * compatibility identifiers.
 */
package com.seldaren.update;

public final class UpdateConfig {
    public static final String ENDPOINT =
            "https://game-site.example/android-updates/stable/manifest.json";
    public static final boolean DEBUG = false;
    public static final String PRODUCT = "com.seldaren.mobile.premiumtest";
    public static final String COMPATIBILITY = "seldaren-native-190-main1";
}
