package com.brasanex.geoloc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.GeomagneticField;
import android.location.Location;

import com.brasanex.util.MatrixOp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The orientation estimators, fed with the samples of a device held still in a known pose. Poses
 * are quaternions {x, y, z, w} of the device in the frame its reference vectors are given in.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorFusionTest {

	private static final double[] GRAVITY = { 0, 0, 1 };
	private static final double[] FIELD = unit(new double[] { 0.70, 0.06, 0.71 });
	private static final double S45 = Math.sqrt(0.5);

	private static double[] unit(double[] v) {
		double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		return new double[] { v[0] / l, v[1] / l, v[2] / l };
	}

	/** What a device in pose q reads of the reference vector v: R(q) transposed times v. */
	private static double[] read(double[] q, double[] v) {
		double x = q[0], y = q[1], z = q[2], w = q[3];
		return new double[] {
				(w * w + x * x - y * y - z * z) * v[0] + 2 * (x * y + w * z) * v[1] + 2 * (x * z - w * y) * v[2],
				2 * (x * y - w * z) * v[0] + (w * w - x * x + y * y - z * z) * v[1] + 2 * (y * z + w * x) * v[2],
				2 * (x * z + w * y) * v[0] + 2 * (y * z - w * x) * v[1] + (w * w - x * x - y * y + z * z) * v[2] };
	}

	/** The same rotation, whichever of q and -q was reported. */
	private static void assertPose(double[] expected, Point4D reported) {
		double sign = Math.signum(expected[0] * reported.x + expected[1] * reported.y + expected[2] * reported.z + expected[3] * reported.w);
		assertArrayEquals(expected, new double[] { sign * reported.x, sign * reported.y, sign * reported.z, sign * reported.w }, 2e-3);
	}

	@Test
	public void matrixOpInvertsMultipliesAndFindsEigenvectors() {
		double[] a = { 4, 1, 0, 1, 3, 1, 0, 1, 2 };
		double[] inverse = new double[9];
		double[] product = new double[9];
		MatrixOp.matrixInverseD(3, a, inverse);
		MatrixOp.matrixMultiplyD(3, 3, a, 3, 3, inverse, product);
		assertArrayEquals(new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 }, product, 1e-12);

		double[] wide = new double[4];
		MatrixOp.matrixMultiplyD(2, 3, new double[] { 1, 2, 3, 4, 5, 6 }, 3, 2, new double[] { 1, 0, 0, 1, 1, 1 }, wide);
		assertArrayEquals(new double[] { 4, 5, 10, 11 }, wide, 0);
		double[] transposed = new double[6];
		MatrixOp.matrixTransposeD(2, 3, new double[] { 1, 2, 3, 4, 5, 6 }, transposed);
		assertArrayEquals(new double[] { 1, 4, 2, 5, 3, 6 }, transposed, 0);

		double[] q = { 0.5, 0.5, -0.5, 0.5 };
		double[][] outer = new double[4][4];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				outer[r][c] = 2 * q[r] * q[c] + (r == c ? 0.1 : 0);
		MatrixOp decomposition = new MatrixOp();
		decomposition.EigenvalueDecomposition(outer, 4);
		double[] values = decomposition.getRealEigenvalues();
		int largest = 0;
		for (int i = 1; i < 4; i++)
			if (values[i] > values[largest]) largest = i;
		assertEquals(2.1, values[largest], 1e-12);
		double sign = Math.signum(decomposition.getV()[0][largest]);
		for (int r = 0; r < 4; r++)
			assertEquals(q[r], sign * decomposition.getV()[r][largest], 1e-12);
	}

	/** One filter cycle of an EKF at 50 Hz, with the gyroscope's rate about the vertical. */
	private static void step(GeoLocSensorFusionEKF ekf, double[] pose, double rate) {
		double[] a = read(pose, GRAVITY), m = read(pose, FIELD);
		ekf.apriori_state_estimate(0, 0, rate, 0.02);
		ekf.apriori_error_covariance_matrix(0.02);
		ekf.kalman_gain(GRAVITY[0], GRAVITY[1], GRAVITY[2], FIELD[0], FIELD[1], FIELD[2]);
		ekf.aposteriori_state_estimate(a[0], a[1], a[2], m[0], m[1], m[2], GRAVITY[0], GRAVITY[1], GRAVITY[2], FIELD[0], FIELD[1], FIELD[2]);
		ekf.aposteriori_error_covariance_matrix();
	}

	@Test
	public void theEkfWithSensorBiasesKeepsAStillPoseAndFollowsATurnToTheNext() {
		GeoLocSensorFusionEKF ekf = new GeoLocSensorFusionEKF();
		ekf.setInitState(0, 0, 0, 1);
		double[] still = { 0, 0, 0, 1 };
		for (int i = 0; i < 50; i++)
			step(ekf, still, 0);
		assertPose(still, ekf.getOrientation());

		// a quarter turn about the vertical in one second, then held still
		for (int i = 1; i <= 50; i++)
			step(ekf, new double[] { 0, 0, Math.sin(i * Math.PI / 200), Math.cos(i * Math.PI / 200) }, Math.PI / 2);
		double[] turned = { 0, 0, S45, S45 };
		for (int i = 0; i < 50; i++)
			step(ekf, turned, 0);
		assertPose(turned, ekf.getOrientation());

		double[] euler = new double[3];
		Point4D q = ekf.getOrientation();
		ekf.toEuler(new double[] { q.w, q.x, q.y, q.z }, euler);
		assertArrayEquals(new double[] { 0, 0, Math.PI / 2 }, euler, 2e-3);
	}

	/** Flat, screen up, its top to true north (x east, y north, z up), in Modena at rest. */
	@Test
	public void theEkfTrustsAnUndisturbedFieldFromItsFirstStepWithoutAnInitialState() {
		Location modena = new Location("gps");
		modena.setLatitude(44.6464);
		modena.setLongitude(10.9257);
		GeomagneticField field = new GeomagneticField(44.6464f, 10.9257f, 0, System.currentTimeMillis());
		GeoLocSensorFusionEKF ekf = new GeoLocSensorFusionEKF();
		ekf.addAccelerometerValue(new Point3D(new double[] { 0, 0, 9.8 }));
		ekf.addMagnetometerValue(new Point3D(new double[] { field.getY() / 1000, field.getX() / 1000, -field.getZ() / 1000 }));
		ekf.addGyroscopeValue(new Point3D(new double[] { 0, 0, 0.01 }));
		ekf.computeOrientation(modena);

		assertEquals(0.1, ekf.Rsm, 0);
		assertTrue("covariance " + ekf.PK[99], ekf.PK[99] < 2);
	}

	@Test
	public void aGyroscopeStepTurnsByTheRateLessItsNoiseFloorAboutAUnitAxis() {
		GeoLocSensorFusion fusion = new GeoLocSensorFusion();
		fusion._orientation_vector_from_magAcc.w = 1;
		fusion.onNewGyroscopeData(new double[] { 0, 0, 0.0234 }, 1);
		Point4D q = fusion._gyroscope_orientation;
		assertArrayEquals(new double[] { 0, 0, Math.sin(0.0117 / 2), Math.cos(0.0117 / 2) }, new double[] { q.x, q.y, q.z, q.w }, 1e-9);
	}

	@Test
	public void theQuaternionEkfFindsEachStillPose() {
		double[][] poses = { { 0, 0, 0, 1 }, { 0.3, 0.2, 0.4, Math.sqrt(1 - 0.09 - 0.04 - 0.16) } };
		for (double[] pose : poses) {
			GeoLocSensorFusionEKF2 ekf = new GeoLocSensorFusionEKF2();
			ekf.setInitState(0, 0, 0, 1);
			double[] a = read(pose, GRAVITY), m = read(pose, FIELD);
			for (int i = 0; i < 300; i++) {
				ekf.apriori_state_estimate(0, 0, 0, 0.02);
				ekf.apriori_error_covariance_matrix(0.02);
				ekf.kalman_gain(GRAVITY[0], GRAVITY[1], GRAVITY[2], FIELD[0], FIELD[1], FIELD[2]);
				ekf.aposteriori_state_estimate(a[0], a[1], a[2], m[0], m[1], m[2], GRAVITY[0], GRAVITY[1], GRAVITY[2], FIELD[0], FIELD[1], FIELD[2]);
				ekf.aposteriori_error_covariance_matrix();
			}
			assertPose(pose, ekf.getOrientation());
		}
	}

	/**
	 * The device lies flat, screen up, in Modena: its top to magnetic north, then to the west. The
	 * filter reports a flat device whose top points θ east of true north as {cos θ/2, sin θ/2, 0,
	 * 0}; θ is the declination, then the declination less 90 degrees.
	 */
	@Test
	public void theAveragingFilterReportsEachHeadingAboutTrueNorth() {
		Location modena = new Location("gps");
		modena.setLatitude(44.6464);
		modena.setLongitude(10.9257);
		double declination = Math.toRadians(new GeomagneticField(44.6464f, 10.9257f, 0, System.currentTimeMillis()).getDeclination());
		double[][] magnetometer = { { 0, 22, -40 }, { 22, 0, -40 } };
		double[][] expected = { { Math.cos(declination / 2), Math.sin(declination / 2), 0, 0 },
				{ Math.cos(declination / 2 - Math.PI / 4), Math.sin(declination / 2 - Math.PI / 4), 0, 0 } };

		for (int pose = 0; pose < 2; pose++) {
			GeoLocSensorFusion fusion = new GeoLocSensorFusion();
			for (int i = 0; i < 400; i++)
				fusion.onNewAccelerometerValue(new double[] { 0, 0, 9.81 });
			for (int i = 0; i < GeoLocSensorFusion.NUMSAMPLE; i++)
				fusion.computeRotationQuaternion2(magnetometer[pose].clone(), new double[] { fusion._accelerometer_averagefiltered.X,
						fusion._accelerometer_averagefiltered.Y, fusion._accelerometer_averagefiltered.Z }, modena);
			// what the fusion timer does, with the gyroscope at rest
			for (int i = 0; i <= 500; i++) {
				fusion.onNewGyroscopeData(new double[] { 0, 0, 0 }, 0.03);
				fusion.computeAverageQuaternion();
			}
			fusion.fuseGyroscope();
			double[] v = new double[4];
			fusion.getOrientation(v);
			assertPose(expected[pose], new Point4D(v[1], v[2], v[3], v[0]));
		}
	}
}
