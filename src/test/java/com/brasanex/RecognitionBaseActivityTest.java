/*
 * Tests the image-recognition activity opened through the RECOGNITION_ONLY call. The setup serves
 * a pair of marker files and captures standard output, where engine calls appear. openRecognition
 * makes the call with local or remote markers, opens the activity and waits for the camera to run.
 * Results reach the host only after returnResult, as success or error strings.
 */
package com.brasanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.callador.Fixtures;
import com.callador.Host;
import com.callador.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecognitionBaseActivityTest {

	private Fixtures fixtures;
	private ByteArrayOutputStream engine;
	private Host host;

	@Before
	public void serveTheMarkers() throws Exception {
		fixtures = new Fixtures();
		// The .dat and .xml files share the prefix that is passed as the call's last argument.
		fixtures.serve("markers/shop.dat", "dat");
		fixtures.serve("markers/shop.xml", "<QCARConfig/>");
		engine = Fixtures.captureOut();
		host = new Host();
	}

	@After
	public void stopServer() throws Exception {
		fixtures.stop();
	}

	private RecognitionBaseActivity openRecognition(boolean remoteMarkers) throws Exception {
		// Arguments: two keys, whether the markers are remote, the database name and the URL
		// prefix of the marker files.
		assertTrue(host.call("AugmentedReality", "RECOGNITION_ONLY", "['ak', 'sk', " + remoteMarkers + ", 'shopdb', '" + fixtures.url + "markers/shop']"));
		final RecognitionBaseActivity recognition = (RecognitionBaseActivity) host.open();
		assertTrue(Host.waitFor(() -> recognition.mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING")));
		return recognition;
	}

	@Test
	public void aRecognizedTargetIsSentWithItsMetadata() throws Exception {
		RecognitionBaseActivity recognition = openRecognition(false);
		File xml = new File(new File(Environment.getExternalStorageDirectory(), "com.callador"), "shopdb.xml");

		// Local markers are downloaded to external storage under the database name before the
		// tracker loads them.
		assertTrue(xml.exists());
		assertTrue(engine.toString().contains("BrasaNex loadTrackerData " + xml.getAbsolutePath()));
		assertEquals("File: shopdb.xml : 100%", ((TextView) recognition.findViewById(R.id.progresstext2)).getText().toString());
		assertEquals(View.GONE, recognition.mLoadingDialogContainer.getVisibility());

		recognition.mRenderer.onTargetRecognized("t1", "{\"shelf\":2}");
		host.returnResult();
		// The metadata arrives as a string nested in the JSON result, so its quotes are escaped.
		assertEquals("[success: { \"target\":\"t1\", \"metadata\":\"{\\\"shelf\\\":2}\"}]", host.results.toString());
	}

	@Test
	public void remoteMarkersHandTheKeysToCloudRecognition() throws Exception {
		RecognitionBaseActivity recognition = openRecognition(true);

		assertTrue(engine.toString().contains("BrasaNex setDatabaseKeys ak sk"));
		// With remote markers, only the keys reach the engine and no marker file is loaded.
		assertFalse(engine.toString().contains("loadTrackerData"));
		assertEquals(View.GONE, recognition.mLoadingDialogContainer.getVisibility());
	}

	@Test
	public void theExitButtonCancels() throws Exception {
		RecognitionBaseActivity recognition = openRecognition(true);
		recognition.Recognition_Exit(null);
		host.returnResult();
		// Leaving through the exit button ends with the USER_CANC error.
		assertEquals("[error: USER_CANC]", host.results.toString());
	}

	@Test
	public void theMenuKeyOpensTheCameraOptions() throws Exception {
		RecognitionBaseActivity recognition = openRecognition(true);
		recognition.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Flash on", options.getListView().getAdapter().getItem(0).toString());

		// Choosing the first option turns the flash on and closes the dialog.
		options.getListView().performItemClick(null, 0, 0);
		assertTrue(recognition.mFlash);
		assertFalse(options.isShowing());
	}

	@Test
	public void beforeTheCameraRunsTheMenuKeyShowsNothingAndBackingOutCloses() throws Exception {
		assertTrue(host.call("AugmentedReality", "RECOGNITION_ONLY", "['ak', 'sk', true, 'shopdb', '" + fixtures.url + "markers/shop']"));
		Intent intent = shadowOf(host.main.get()).getNextStartedActivityForResult().intent;
		// Only create is run, so the camera never reaches its running state.
		ActivityController<RecognitionBaseActivity> early = Robolectric.buildActivity(RecognitionBaseActivity.class, intent).create();

		// The menu key is still reported as handled, even though no options dialog appears.
		assertTrue(early.get().onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// Destroying the activity before it ever started must not throw.
		early.destroy();
	}

	@Test
	public void aShortOrMistypedCallIsRefused() throws Exception {
		// Refused in turn: a call with only four arguments, a string where the remote flag must be
		// a boolean, and an action the plugin does not know.
		assertFalse(host.call("AugmentedReality", "RECOGNITION_ONLY", "['ak', 'sk', false, 'shopdb']"));
		assertFalse(host.call("AugmentedReality", "RECOGNITION_ONLY", "['ak', 'sk', 'no', 'shopdb', 'url']"));
		assertFalse(host.call("AugmentedReality", "SCAN", "[]"));
	}
}
