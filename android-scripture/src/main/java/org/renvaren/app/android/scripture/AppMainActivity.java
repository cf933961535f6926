/*
 * App-level main activity that keeps MainActivity's behaviour with no additions.
 */
package org.renvaren.app.android.scripture;

import org.renvaren.app.android.scripture.MainActivity;

public class AppMainActivity extends MainActivity {

}
