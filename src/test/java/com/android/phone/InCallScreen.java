/*
 * Reports com.android.phone as its package for the ISPResources caller check.
 */
package com.android.phone;

import android.app.Activity;

/** The phone app's in-call screen, the one class of com.android.phone that ISPResources serves. */
public class InCallScreen extends Activity {
    @Override
    public String getPackageName() {
        return "com.android.phone";
    }
}
