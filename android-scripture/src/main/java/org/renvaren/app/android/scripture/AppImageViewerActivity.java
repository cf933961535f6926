/*
 * App-level image viewer that keeps ImageViewerActivity's behaviour with no additions.
 */
package org.renvaren.app.android.scripture;

import org.renvaren.app.android.common.ImageViewerActivity;

public class AppImageViewerActivity extends ImageViewerActivity {

}
