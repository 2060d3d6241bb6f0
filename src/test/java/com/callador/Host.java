package com.callador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinerix.phonegap.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, for the tests and the start command: starts MainActivity
 * as the launcher would, hands plugin calls to Cordova's plugins as the JavaScript bridge does,
 * starts the activity that a plugin opened and hands its result back.
 */
public class Host {

	public final ActivityController<MainActivity> main;
	/** Every result the plugins sent back: "success: …", "error: …" or "invalid action". */
	public final List<String> results = Collections.synchronizedList(new ArrayList<String>());
	public Activity opened;
	private Intent openedIntent;

	public Host(Intent launch) {
		main = Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	public Host() {
		this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public CordovaWebView webView() throws ReflectiveOperationException {
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		return (CordovaWebView) appView.get(main.get());
	}

	/** Calls the plugin as PluginManager.exec does; returns what execute answered. */
	public boolean call(String service, String action, String args) throws Exception {
		CallbackContext callback = new CallbackContext("Host" + results.size(), webView()) {
			@Override
			public void sendPluginResult(PluginResult result) {
				boolean ok = result.getStatus() == PluginResult.Status.OK.ordinal();
				results.add((ok ? "success: " : "error: ") + result.getStrMessage());
			}
		};
		boolean valid = webView().getPluginManager().getPlugin(service).execute(action, args, callback);
		if (!valid) {
			results.add("invalid action");
		}
		return valid;
	}

	/** Starts the activity that MainActivity was last asked to start, as Android would. */
	public Activity open() throws ClassNotFoundException {
		ShadowActivity shadow = shadowOf(main.get());
		ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
		openedIntent = forResult != null ? forResult.intent : shadow.peekNextStartedActivity();
		opened = Robolectric.buildActivity(Class.forName(openedIntent.getComponent().getClassName()).asSubclass(Activity.class), openedIntent).setup().get();
		shadow.getNextStartedActivity();
		return opened;
	}

	/** Hands the opened activity's result back to MainActivity, once it has finished. */
	public void returnResult() {
		ShadowActivity shadow = shadowOf(opened);
		shadowOf(main.get()).receiveResult(openedIntent, shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Runs the main looper and lets background work go on until done holds, for 20 s at most. */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Runs the main looper until neither it nor the AsyncTask threads have had work for half a
	 * second, for 20 s at most.
	 */
	public static void idle() throws InterruptedException {
		ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		long end = System.currentTimeMillis() + 20000;
		while (quiet < 25 && System.currentTimeMillis() < end) {
			boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && background.getActiveCount() == 0 && background.getQueue().isEmpty();
			quiet = idle ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The texts that the activity's screen shows, one a line, in layout order. */
	public static String screen(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
