// Stand-in for the Crashlytics crash-reporting library, which no registry here serves:
// crash reporting is not rebuilt, start only logs.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	public static void start(Context context) {
		Log.d("Crashlytics", "start " + context.getPackageName());
	}
}
