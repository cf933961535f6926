package org.renvaren.app.android.dictionary;

import org.renvaren.app.android.dictionary.IntroActivity;

public class AppIntroActivity extends IntroActivity {

}
