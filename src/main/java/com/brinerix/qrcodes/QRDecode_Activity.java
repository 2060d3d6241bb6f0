package com.brinerix.qrcodes;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the camera preview; QRCamera decodes its frames and finishes this activity with the
 * RESULT extra once a code is read. Back cancels.
 */
public class QRDecode_Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// QRCamera's setup reads the display through CameraParameters' activity.
		new CameraParameters(this);
		setContentView(new QRCamera(this, this));
	}
}
