/*
 * Four modes a check may run in: BUILD, PUBLISH, SIM, ASSETS.
 */
package org.renvaren.app.builder.common;

public enum AppCheckerMode {
    BUILD,
    PUBLISH,
    SIM,
    ASSETS
}
