package org.renvaren.app.android.common;

/**
 * Base of the app's builders of the objects its web views expose to page JavaScript
 * (see CommonBaseApplication.getJsInterfaceBuilder).
 */
public class JsInterfaceBuilder {
}
