package org.renvaren.app.android.keyboard;

import org.renvaren.app.android.keyboard.MainActivity;

public class AppMainActivity extends MainActivity {

}
