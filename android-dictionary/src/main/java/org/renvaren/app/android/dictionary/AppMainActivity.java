package org.renvaren.app.android.dictionary;

import org.renvaren.app.android.dictionary.MainActivity;

public class AppMainActivity extends MainActivity {

}
