package org.renvaren.app.lib.keyboard.config;

public class KeyboardFeatureName {

	// features only for Keyboard App
	public static final String HOME_SCREEN_IMAGE = "home-screen-image";

}
