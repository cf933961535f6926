// Stand-in for com.keyman.engine.KMHelpFileActivity (Keyman Engine for Android, SIL; not served by
// Maven Central): the screen that shows a keyboard's help file, given by the intent's custom help
// link (a path under the app's files, e.g. android_asset/keyboard/docs/<id>/welcome.htm).
package com.keyman.engine;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class KMHelpFileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        setContentView(view);
        String link = getIntent().getStringExtra(KMManager.KMKey_CustomHelpLink);
        if (link != null) {
            view.loadUrl("file:///" + link);
        }
    }
}
