package com.w2.apps.go;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities: a FragmentActivity, because the screens and the chrome dialogs
 * use the support fragment manager.
 */
public abstract class ActivityBase extends FragmentActivity {
}
