/*
 * App-level intro activity that keeps IntroActivity's behaviour with no additions.
 */
package org.renvaren.app.android.keyboard;

import org.renvaren.app.android.keyboard.IntroActivity;

public class AppIntroActivity extends IntroActivity {

}
