/*
 * Checks MainActivity's start under Host: the first page loaded and the three plugins Cordova
 * registered. It also checks that a launch intent's "payload" extra is kept in the static
 * Notification_Data until a new intent without extras clears it.
 */
package com.callador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.brinerix.phonegap.MainActivity;
import com.brinerix.phonegap.plugins.AugmentedReality;
import com.brinerix.phonegap.plugins.BarcodeScanner;
import com.brinerix.phonegap.plugins.PushNotifications;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnTheConfiguredPageWithThePlugins() throws Exception {
		Host host = new Host();
		// Lets the activity finish loading before the last loaded URL is read.
		Host.idle();

		WebView view = (WebView) host.webView().getView();
		// Cordova 10 serves the www assets at https://localhost/
		assertEquals("https://localhost/index.html", shadowOf(view).getLastLoadedUrl());
		PluginManager plugins = host.webView().getPluginManager();
		// Each cast also checks the plugin's class: any other registered class throws.
		assertNotNull((AugmentedReality) plugins.getPlugin("AugmentedReality"));
		assertNotNull((BarcodeScanner) plugins.getPlugin("BarcodeScanner"));
		assertNotNull((PushNotifications) plugins.getPlugin("PushNotifications"));
	}

	@Test
	public void aNotificationPayloadIsKeptUntilAnIntentWithoutExtras() {
		Host host = new Host(new Intent(Intent.ACTION_MAIN).putExtra("payload", "{\"news\":1}"));
		assertEquals("{\"news\":1}", MainActivity.Notification_Data);

		// Delivered through the controller as a new intent to the running activity.
		host.main.newIntent(new Intent());
		assertNull(MainActivity.Notification_Data);
	}
}
