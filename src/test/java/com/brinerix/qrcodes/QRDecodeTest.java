/*
 * Drives the QR scanner under Robolectric. Host calls the BarcodeScanner plugin's scan action and
 * starts the QRDecode_Activity it requested, and the test takes the QRCamera view from that
 * activity's content. Each frame goes through the shadow camera's preview callback, and the test
 * joins the decoding thread before asserting. Outcomes are read from Host's collected results
 * after returnResult, or from the camera's decodedText.
 */
package com.brinerix.qrcodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.callador.Host;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QRDecodeTest {

	private Host host;

	@Before
	public void giveTheCamera() {
		// Set before the Host is built, so the package manager reports a camera for the whole
		// test.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		host = new Host();
	}

	/** An NV21 frame, 640x480, with a QR code of text drawn in its middle. */
	private static byte[] frame(String text) throws Exception {
		// NV21 is a full luma plane plus half as many chroma bytes: 640*480 = 307200, plus 153600,
		// gives 460800.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 255);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < 300; y++) {
				for (int x = 0; x < 300; x++) {
					// The 300x300 code is centred: (640-300)/2 = 170 across and (480-300)/2 = 90
					// down, so rows 90..389 write only into the luma plane.
					frame[(y + 90) * 640 + x + 170] = (byte) (code.get(x, y) ? 0 : 255);
				}
			}
		}
		return frame;
	}

	private QRCamera openScanner() throws Exception {
		assertTrue(host.call("BarcodeScanner", "scan", "[]"));
		QRDecode_Activity scanner = (QRDecode_Activity) host.open();
		assertEquals("com.callador", scanner.getIntent().getStringExtra("PACKAGENAME"));
		QRCamera camera = (QRCamera) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		camera.surfaceCreated(camera.getHolder());
		return camera;
	}

	/** Hands the frame to the preview callback as the camera would, and waits for its decoding. */
	private static void show(QRCamera camera, byte[] frame) throws InterruptedException {
		shadowOf(camera.mCamera).invokePreviewCallback(frame);
		// Joining checkFrame waits for this frame's decode, so assertions made after show see its
		// outcome.
		camera.checkFrame.join();
	}

	@Test
	public void aCodeInTheCameraIsSentToTheApp() throws Exception {
		QRCamera camera = openScanner();
		show(camera, frame("callador"));
		show(camera, frame(null));

		assertTrue(host.opened.isFinishing());
		host.returnResult();
		assertEquals("[success: [{success:true, text:'callador', errorMessage: ''}]]", host.results.toString());
	}

	@Test
	public void framesWithoutACodeKeepScanningUntilBack() throws Exception {
		QRCamera camera = openScanner();
		show(camera, frame(null));
		show(camera, frame(null));
		assertFalse(host.opened.isFinishing());

		host.opened.onBackPressed();
		host.returnResult();
		assertEquals("[success: [{success:true, text:'', errorMessage:'Operation cancelled'}]]", host.results.toString());
	}

	@Test
	public void aTurnedPreviewIsDecodedWithWidthAndHeightSwapped() throws Exception {
		QRCamera camera = openScanner();
		// Set before the frame is shown; the assertion expects the text still found with the
		// preview turned by 270.
		camera.mRotation = 270;
		show(camera, frame("turned"));
		assertEquals("{success:true, text:'turned', errorMessage: ''}", camera.decodedText);
	}

	@Test
	public void aViewGivenItsCameraDecodesAtThatCamerasPreviewSize() throws Exception {
		openScanner();
		// Opening the scanner first only supplies host.opened for the first two arguments of a
		// view built around a camera opened here.
		QRCamera camera = new QRCamera(host.opened, host.opened, Camera.open());
		camera.surfaceCreated(camera.getHolder());
		show(camera, frame("given"));
		assertEquals("{success:true, text:'given', errorMessage: ''}", camera.decodedText);
	}

	@Test
	public void thePreviewSizeNearest640x480IsChosen() {
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("preview-size-values", "176x144,720x480,800x360");
		camera.setParameters(parameters);

		assertTrue(CameraParameters.setCameraParameters(camera));
		// 800x360 is 160 wider and 120 lower: they cancel to 40, nearer than 720x480's 80
		assertEquals(800, CameraParameters.mCameraWidth);
		// Reads the size back from the camera, so the choice is checked as applied, not only as
		// recorded in mCameraWidth.
		assertEquals(360, camera.getParameters().getPreviewSize().height);
	}
}
