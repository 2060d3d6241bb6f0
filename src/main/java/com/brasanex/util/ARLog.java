/*
 * Writes messages to the Android log at error, warning, debug or info level.
 */
package com.brasanex.util;

import android.util.Log;

/**
 * Formated Log in the LogCat of Android
 *
 */

public class ARLog {
	
	/**
	 * Every level uses this one tag, so filtering on it shows all of this logger's output.
	 */
	private static final String LOGTAG = "PDI_AR_Toolkit";
	
	public static final void LOGE(String nMessage) {	
		Log.e(LOGTAG, nMessage);
	}

	public static final void LOGW(String nMessage) {
		Log.w(LOGTAG, nMessage);
	}

	public static final void LOGD(String nMessage) {
		Log.d(LOGTAG, nMessage);
	}

	public static final void LOGI(String nMessage) {
		Log.i(LOGTAG, nMessage);
	}
}
