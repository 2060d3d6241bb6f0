/*
 * Drives ARBaseActivity end to end under Robolectric. Each test serves a stored zip and marker
 * files from a local fixture server. Most tests open the AR activity through Host's
 * AugmentedReality call and wait for APPSTATUS_CAMERA_RUNNING. They then check downloaded files,
 * engine calls printed to the captured output, the UI, and the result handed back to Host. Later
 * tests go on from that running state to drive scenes, playback and touches directly; the last one
 * checks camera preview sizes without opening the activity.
 */
package com.brasanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brasanex.asset.ARAudioPlayer;
import com.brasanex.asset.ARVideoAsset;
import com.brasanex.util.deviceParam;
import com.brasanex.video.FullscreenPlayback;
import com.callador.Fixtures;
import com.callador.Host;
import com.callador.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ARBaseActivityTest {

	private Fixtures fixtures;
	/**
	 * Captures the printed output, which the tests search for engine calls such as "BrasaNex
	 * setAssetFileName <path>".
	 */
	private ByteArrayOutputStream engine;
	private Host host;

	@Before
	public void serveTheSceneFiles() throws Exception {
		fixtures = new Fixtures();
		// A stored zip with two entries, name then content. The scene test plays its audio and
		// video from it.
		Fixtures.storedZip(new File(fixtures.folder, "ardata.zip"), "guide_audio.mp3", "audio bytes", "video_millenario.mp4", "movie bytes");
		// Served under the TargetLocal remote_url with .dat and .xml added; the first test finds
		// both stored under these names.
		fixtures.serve("markers/markerdb.dat", "dat");
		fixtures.serve("markers/markerdb.xml", "<QCARConfig/>");
		engine = Fixtures.captureOut();
		host = new Host();
	}

	@After
	public void stopServer() throws Exception {
		fixtures.stop();
	}

	/**
	 * remoteMarker chooses between handing the keys and downloading the marker database.
	 * selectMode renames the exit button.
	 */
	private ARBaseActivity openAR(boolean remoteMarker, boolean selectMode) throws Exception {
		String options = "[{TargetRemote:{access_key:'ak',secret_key:'sk'}, TargetLocal:{remote_url:'" + fixtures.url + "markers/markerdb'},"
				+ " AssetFile:{remote_url:'" + fixtures.url + "ardata.zip'}, RemoteMarker:" + remoteMarker + ", SelectMode:" + selectMode + ","
				+ " MarkerScene:[{id:'poster', jsonMetadata:'{\"scene\":1}'}]}]";
		assertTrue(host.call("AugmentedReality", "AR", options));
		final ARBaseActivity ar = (ARBaseActivity) host.open();
		// Waiting for the running camera guarantees that the whole state chain, downloads
		// included, has finished.
		assertTrue(Host.waitFor(() -> ar.mAppStateMachine.isInState("APPSTATUS_CAMERA_RUNNING")));
		return ar;
	}

	/**
	 * Where the activity's downloads are looked for: the folder "com.callador" in external
	 * storage.
	 */
	private static File stored(String name) {
		return new File(new File(Environment.getExternalStorageDirectory(), "com.callador"), name);
	}

	@Test
	public void theARCallDownloadsTheSceneAndRunsTheCameraUntilExit() throws Exception {
		ARBaseActivity ar = openAR(false, false);

		assertEquals("dat", new String(Files.readAllBytes(stored("markerdb.dat").toPath()), StandardCharsets.UTF_8));
		String printed = engine.toString();
		assertTrue(printed, printed.contains("BrasaNex setAssetFileName " + stored("ardata.zip").getAbsolutePath()));
		assertTrue(printed, printed.contains("BrasaNex loadTrackerData " + stored("markerdb.xml").getAbsolutePath()));
		assertTrue(printed, printed.contains("BrasaNex addMetadata poster {\"scene\":1}"));
		assertFalse(printed, printed.contains("setDatabaseKeys"));
		assertEquals(View.GONE, ar.mLoadingDialogContainer.getVisibility());

		ar.findViewById(R.id.exitbutton).performClick();
		assertTrue(ar.isFinishing());
		host.returnResult();
		// The exit button ends with success and an empty message.
		assertEquals("[success: ]", host.results.toString());
	}

	@Test
	public void remoteMarkersHandTheKeysInsteadOfDownloadingAndSelectModeRenamesExit() throws Exception {
		ARBaseActivity ar = openAR(true, true);

		assertTrue(engine.toString().contains("BrasaNex setDatabaseKeys ak sk"));
		// With remote markers the marker database is never fetched.
		assertFalse(stored("markerdb.xml").exists());
		assertEquals("Select", ((Button) ar.findViewById(R.id.exitbutton)).getText().toString());
	}

	@Test
	public void theMenuKeyOpensTheCameraOptions() throws Exception {
		ARBaseActivity ar = openAR(true, false);
		assertTrue(ar.mContAutofocus);
		ar.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// With autofocus on, item 1 offers to turn it off; clicking it clears mContAutofocus.
		assertEquals("Continuous autofocus off", options.getListView().getAdapter().getItem(1).toString());

		options.getListView().performItemClick(null, 1, 1);
		assertFalse(ar.mContAutofocus);
	}

	@Test
	public void backCancels() throws Exception {
		ARBaseActivity ar = openAR(true, false);
		ar.onBackPressed();
		host.returnResult();
		assertEquals("[error: USER_CANC]", host.results.toString());
	}

	@Test
	public void aMissingOptionIsRefused() throws Exception {
		// Without the other options the call is refused and no activity starts.
		assertFalse(host.call("AugmentedReality", "AR", "[{TargetRemote:{access_key:'ak',secret_key:'sk'}}]"));
		assertEquals(null, shadowOf(host.main.get()).getNextStartedActivity());
	}

	@Test
	public void aFileOfTheServersLengthIsKeptAndAFailedDownloadFallsBackToTheEarlierCopy() throws Exception {
		ARBaseActivity ar = openAR(true, false);
		fixtures.serve("scene.zip", "new scene");
		Files.write(stored("scene.zip").toPath(), "old scene".getBytes(StandardCharsets.UTF_8));

		// "old scene" and the served "new scene" are both 9 bytes, so the stored copy is kept.
		// Next, the 18-byte "a longer new scene" differs and replaces it.
		assertTrue(ar.loadAsset(fixtures.url + "scene.zip", "scene.zip"));
		assertEquals("old scene", new String(Files.readAllBytes(stored("scene.zip").toPath()), StandardCharsets.UTF_8));

		fixtures.serve("scene.zip", "a longer new scene");
		assertTrue(ar.loadAsset(fixtures.url + "scene.zip", "scene.zip"));
		assertEquals("a longer new scene", new String(Files.readAllBytes(stored("scene.zip").toPath()), StandardCharsets.UTF_8));

		engine.reset();
		// A failed download still succeeds with the earlier scene.zip. never.zip has no copy, so
		// it returns false, as does loadFile.
		assertTrue(ar.loadAsset(fixtures.url + "gone.zip", "scene.zip"));
		assertTrue(engine.toString().contains("BrasaNex setAssetFileName " + stored("scene.zip").getAbsolutePath()));
		assertFalse(ar.loadAsset(fixtures.url + "gone.zip", "never.zip"));
		assertFalse(ar.loadFile(fixtures.url + "gone.dat", "never.dat"));
	}

	@Test
	public void aSceneThatTheEngineReportsGetsItsAssetsAndButtons() throws Exception {
		ARBaseActivity ar = openAR(true, false);
		// Any MediaPlayer call made in a wrong player state fails the test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		ar.mRenderer.setAsset(0, 0, 1, 3);
		// The same report twice must still leave one scene.
		ar.mRenderer.setAsset(0, 0, 1, 3);
		Host.idle();

		assertEquals(1, ar.vScenes.size());
		assertEquals(3, ar.vScenes.get(0).webView.numPages);
		assertEquals(0, ar.vScenes.get(0).videoIDX);
		LinearLayout menu = (LinearLayout) ar.findViewById(R.id.infomenuar);
		ar.AR_onMenu(null);
		assertEquals(View.VISIBLE, menu.getVisibility());
		ar.AR_onMenu(null);
		assertEquals(View.INVISIBLE, menu.getVisibility());

		ar._selectedScene = 0;
		ar._selectedObj = 1;
		ar.AR_onToVideo(null);
		assertEquals("video_millenario.mp4", shadowOf(ar).getNextStartedActivityForResult().intent.getStringExtra("movieName"));

		// Every source now reports a 60-second duration. This is why 61 idle seconds end the guide
		// audio below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ARVideoAsset video = ar.vScenes.get(0).video;
		video.reset("video_millenario.mp4");
		video.createVideoSurface();
		video.play(false);
		assertTrue(video.isVideoPlaying());
		video.pause();
		// Pausing requests a reload, and checkReload then resumes playback.
		assertTrue(video.isLoadRequested());
		video.checkReload();
		assertTrue(video.isVideoPlaying());
		video.play(true);
		ShadowActivity.IntentForResult fullscreen = shadowOf(ar).getNextStartedActivityForResult();
		assertEquals(1, fullscreen.requestCode);
		FullscreenPlayback playback = Robolectric.buildActivity(FullscreenPlayback.class, fullscreen.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		playback.finish();
		Intent result = shadowOf(playback).getResultIntent();
		// 1500 ms of main-looper time moved the fullscreen player to 1500, and finish reports that
		// position.
		assertEquals(1500, result.getIntExtra("currentSeekPosition", 0));
		ar.onActivityResult(1, shadowOf(playback).getResultCode(), result);
		// Feeding the result back marks the scene video as playing.
		assertTrue(video.mWasPlaying);

		ARAudioPlayer guide = new ARAudioPlayer(ar);
		guide.playAudio("guide_audio.mp3");
		assertTrue(guide.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(guide.isPlaying());
		guide.playAudio("guide_audio.mp3");
		assertTrue(guide.isPlaying());
		ar.playAudio(0, "guide_audio.mp3");
		// A second playAudio of the same file leaves the scene's audio playing.
		ar.playAudio(0, "guide_audio.mp3");
		assertTrue(ar.vScenes.get(0).audio.isPlaying());

		WebView page = null;
		ViewGroup overlay = (ViewGroup) ar.findViewById(R.id.camera_overlay_layout);
		for (int i = 0; i < overlay.getChildCount(); i++) {
			View child = overlay.getChildAt(i);
			// Picks the scene page: the overlay WebView whose client belongs to ARWebViewAsset.
			if (child instanceof WebView && shadowOf((WebView) child).getWebViewClient().getClass().getName().startsWith("com.brasanex.asset.ARWebViewAsset")) {
				page = (WebView) child;
			}
		}
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.shouldOverrideUrlLoading(page, fixtures.url + "moved.html");
		// A link followed from the page loads in the same view.
		assertEquals(fixtures.url + "moved.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void aDoubleTapOnTheMarkerOfASceneWithoutVideoOrPageOnlySelectsTheScene() throws Exception {
		ARBaseActivity ar = openAR(true, false);
		ar.mRenderer.setAsset(0, -1, -1, 0);
		Host.idle();
		// The engine is made to report a double tap on scene 0 with no object.
		ar.mNativeWrapper = new ARNativeWrapper(ar) {
			@Override
			public int[] isDoubleTapOnScreenInsideTarget(float x, float z) {
				return new int[] {0, -1};
			}
		};
		long t = SystemClock.uptimeMillis();
		ar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ar.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Down, up 50 ms later, then down at 100 ms form the double tap.
		ar.onTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 10, 10, 0));

		assertEquals(0, ar._selectedScene);
		assertEquals(-1, ar._selectedObj);
		assertEquals(null, shadowOf(ar).getNextStartedActivity());
	}

	@Test
	public void thePreviewSizeNearest320x240IsChosenAndSmallerOnesCountAHundredTimesFarther() {
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		// Around 320x240, 352x288 is the nearest larger size. 176x144 is smaller, so its distance
		// counts a hundred times, and 640x480 is farther off.
		parameters.set("preview-size-values", "176x144,640x480,352x288");
		camera.setParameters(parameters);

		assertTrue(deviceParam.setCameraParameters(camera));
		assertEquals(352, deviceParam.mCameraWidth);
		assertEquals(288, camera.getParameters().getPreviewSize().height);
	}
}
