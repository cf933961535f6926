package org.renvaren.app.lib.common.utils;

/**
 * The platforms an app can be built for.
 */
public enum AppPlatform {
    ANDROID,
    IOS,
    PWA
}
