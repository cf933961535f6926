/*
 * App-level intro activity that keeps IntroActivity's behaviour with no additions.
 */
package org.renvaren.app.android.scripture;

import org.renvaren.app.android.scripture.IntroActivity;

public class AppIntroActivity extends IntroActivity {

}
