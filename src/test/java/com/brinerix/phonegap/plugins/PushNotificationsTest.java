/*
 * Tests the push-notification plugin through Host calls, using Robolectric's package manager and
 * the app1 shared preferences. Those preferences hold the registration id together with the app
 * version it was made for. Registration needs the Play services package to be installed and
 * answers asynchronously, so tests wait for results. wasStartedByNotification reads the extras of
 * the launch intent.
 */
package com.brinerix.phonegap.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.callador.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

	/**
	 * The arguments include the backend URL and the sender id; 'app1' is also the name of the
	 * preferences the tests read.
	 */
	private static final String REGISTER = "['http://backend/register', 'sender-7', 'device', 'app1', 'user', 'secret', 'Android']";

	/**
	 * Registration is refused unless a package with this name is installed.
	 */
	private static void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
	}

	private static SharedPreferences stored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("app1", Context.MODE_PRIVATE);
	}

	@Test
	public void registrationStoresTheNewIdForThisVersionAndSendsItAgainAtOnce() throws Exception {
		installPlayServices();
		final Host host = new Host();
		assertTrue(host.call("PushNotifications", "registerPushService", REGISTER));
		assertTrue(Host.waitFor(() -> !host.results.isEmpty()));

		String id = stored().getString("registration_id", "");
		// The stored id begins with the sender id and a colon.
		assertTrue(id.startsWith("sender-7:"));
		// The id is stored with version 1, the version it was made for.
		assertEquals(1, stored().getInt("appVersion", 0));
		assertEquals("[success: " + id + "]", host.results.toString());

		assertTrue(host.call("PushNotifications", "registerPushService", REGISTER));
		assertTrue(host.call("PushNotifications", "getRegistrationID", "['app1']"));
		// Once the id is stored, a second registration and getRegistrationID each answer at once
		// with the same id, without waiting.
		assertEquals("[success: " + id + ", success: " + id + ", success: " + id + "]", host.results.toString());
	}

	@Test
	public void anIdOfAnotherVersionIsNoLongerGivenAndRegistrationStartsAgain() throws Exception {
		installPlayServices();
		// An id saved for version 0 does not match version 1, so it counts as absent.
		stored().edit().putString("registration_id", "old-id").putInt("appVersion", 0).commit();
		final Host host = new Host();
		assertTrue(host.call("PushNotifications", "getRegistrationID", "['app1']"));
		assertTrue(host.call("PushNotifications", "registerPushService", REGISTER));
		assertTrue(Host.waitFor(() -> host.results.size() == 2));

		// getRegistrationID then answers success with an empty id.
		assertEquals("success: ", host.results.get(0));
		assertFalse(host.results.get(1).contains("old-id"));
		assertEquals(1, stored().getInt("appVersion", 0));
	}

	@Test
	public void aFailedRegistrationIsSentAsAnError() throws Exception {
		installPlayServices();
		final Host host = new Host();
		// An empty sender id makes registration fail with INVALID_SENDER, and nothing is stored.
		assertTrue(host.call("PushNotifications", "registerPushService", REGISTER.replace("'sender-7'", "''")));
		assertTrue(Host.waitFor(() -> !host.results.isEmpty()));
		assertEquals("[error: Error :INVALID_SENDER]", host.results.toString());
		assertFalse(stored().contains("registration_id"));
	}

	@Test
	public void withoutPlayServicesTheUserIsToldAndNothingRegisters() throws Exception {
		Host host = new Host();
		assertTrue(host.call("PushNotifications", "registerPushService", REGISTER));
		// The error comes back at once, without waiting, and a dialog tells the user.
		assertEquals("[error: NO_SERVICE]", host.results.toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(stored().contains("registration_id"));
	}

	@Test
	public void theLaunchIntentTellsWhetherANotificationStartedTheApp() throws Exception {
		Host notified = new Host(new Intent(Intent.ACTION_MAIN).putExtra("payload", "{\"news\":1}"));
		assertTrue(notified.call("PushNotifications", "wasStartedByNotification", "[]"));
		// Extras without a payload still make the call succeed, but the answer is the NO_DATA
		// error.
		Host otherExtras = new Host(new Intent(Intent.ACTION_MAIN).putExtra("from", "widget"));
		assertTrue(otherExtras.call("PushNotifications", "wasStartedByNotification", "[]"));
		Host plain = new Host(new Intent(Intent.ACTION_MAIN));
		// With no extras at all, the call returns false; unregister also returns false.
		assertFalse(plain.call("PushNotifications", "wasStartedByNotification", "[]"));
		assertFalse(plain.call("PushNotifications", "unregister", "[]"));

		assertEquals("[success: {\"news\":1}]", notified.results.toString());
		assertEquals("[error: NO_DATA]", otherExtras.results.toString());
	}
}
