/*
 * App-level alert receiver that keeps AlertReceiver's behaviour with no additions.
 */
package org.renvaren.app.android.scripture;

import org.renvaren.app.android.scripture.AlertReceiver;

public class AppAlertReceiver extends AlertReceiver {

}
