/*
 * Estimates device orientation as a quaternion with an extended Kalman filter: gyro rates drive
 * the prediction, and accelerometer and magnetometer vectors drive the correction. One filter step
 * needs calls in this order: apriori_state_estimate, apriori_error_covariance_matrix, optionally
 * variate_covariances, kalman_gain, aposteriori_state_estimate, then
 * aposteriori_error_covariance_matrix. Each stage reads fields the earlier stages wrote (PHITWMAT,
 * _predictedState, PKEST, Rsa/Rsm, FK, KGAIN), and PK carries over to the next step. TMP and TMP2
 * are overwritten by every stage, so nothing may be kept in them between calls.
 */
package com.brasanex.geoloc;

import android.hardware.GeomagneticField;
import android.location.Location;

import com.brasanex.util.MatrixOp;

import java.util.Vector;

// Extended Kalman filter for attitude estimation, using a quaternion as state vector.

public class GeoLocSensorFusionEKF2 {

	// state vector
	double[] _stateVector;
	// predicted state
	double[] _predictedState;
	
	// matrices for the algorithm
	double[] PHITWMAT;
	/**
	 * Every matrix is a flat array stored row by row: the 16-element ones are 4x4, FK, FKT and
	 * KGAIN hold 24 values (6x4 or 4x6), and RK holds 36 (6x6).
	 */
	double[] PHITWMATTRANSPOSED;
	double[] QK;
	double[] PK;
	double[] PKEST;
	double[] FK;
	double[] FKT;
	double[] RK;
	double[] KGAIN;
	/**
	 * Six expected sensor values computed from the predicted quaternion, accelerometer first
	 * (0..2), then magnetometer (3..5); _measures holds the real readings in the same order.
	 */
	double[] _measureStim;
	double[] _measures;
	
	// scratch buffers
	double[] TMP;
	/**
	 * Sized 100, well above the largest product formed here (the 6x6 innovation matrix, 36
	 * values).
	 */
	double[] TMP2;
		
	// filter initial covariances
	double sg, saw;
	double smw;
	double sa;
	double sm;
	
	// filters time-variant covariances
	double Rsa;
	/**
	 * Rsa and Rsm fill the diagonal of RK in kalman_gain; variate_covariances switches each one
	 * between sa/sm and 99999.0.
	 */
	double Rsm;
	
	
	// cinematic condition thresholds:
	double epsilon_a, epsilon_m, epsilon_dip;
	
	
	// constructors
	
	public GeoLocSensorFusionEKF2(){
	
		// Starts at (1,0,0,0) with PK as the 4x4 identity (diagonal indices 0, 5, 10, 15), so the
		// first covariance step starts from unit uncertainty.
		_stateVector = new double[4];
		_stateVector[0] = 1;
		_stateVector[1] = 0;
		_stateVector[2] = 0;
		_stateVector[3] = 0;
		
		_predictedState = new double[4];
		
		PHITWMAT = new double[16];
		PHITWMATTRANSPOSED = new double[16];
		QK = new double[16];
		PK = new double[16];
		
		PK[0] = PK[5] = PK[10] = PK[15] = 1;
		
		PKEST = new double[16];
		
		FK  = new double[24];
		FKT  = new double[24];
		RK  = new double[36];
		KGAIN  = new double[24];
		_measureStim = new double[6];
		_measures = new double[6];
		
		TMP = new double[100];
		TMP2 = new double[100];
		
		sg = 0.00001;	// state vector covariance
		saw = 0.00001;	// state vector covariance due to angular speed (not used)
		smw = 0.00001;	// magnetometer derivate covariance (not used)
		sa = 0.00001;	// accelerometer initial covariances
		sm = 0.00001;	// magnetometer initial covariances
		
		Rsa = 0.00001;	// filter time-variant accelerometer covariance
		Rsm = 0.00001;	// filter time-variant magnetometer covariance
		
		epsilon_a = 0.2;
		epsilon_m = 0.1;
		epsilon_dip = 0.1;
	}
	
	// conversion functions
	
	private boolean almostEqual(double val, double eq){
		// Open interval of 1e-12 on each side, so 1.0000000000000002 from rounding still counts as
		// equal to 1.
		if((val > eq-1e-12)&&(val < eq+1e-12))
			 return true;
		return false;
	}
	
	/**
	 * Treats q[0] as the scalar part and writes radians: ypr[0] gets the x-axis angle, ypr[1] the
	 * y-axis angle and ypr[2] the z-axis angle.
	 */
	public void toEuler(double q[],double ypr[])
	{
	    double sqw = q[0]*q[0];
	    double sqx = q[1]*q[1];
	    double sqy = q[2]*q[2];
	    double sqz = q[3]*q[3];
	    // test is the sine of the y-axis angle; at ±1 the x and z rotations cannot be separated,
	    // so the z angle is taken from q[1] and q[0] alone and the x angle is set to 0. Example:
	    // q=(0.7071068,0,0.7071068,0) gives test=1 within rounding, so the outputs are 0, π/2, 0.
	    double test = 2.0 * (q[2]*q[0] - q[1]*q[3]);
	    if (almostEqual(test, 1.0)) {
	        // heading = rotation about z-axis
	        ypr[2] = (-2.0*Math.atan2(q[1], q[0]));
	        // bank = rotation about x-axis
	        ypr[0] = (0);
	        // attitude = rotation about y-axis
	        ypr[1] = (Math.PI / 2);
	    } else if (almostEqual(test, -1.0)) {
	        // heading = rotation about z-axis
	        ypr[2] = (2.0*Math.atan2(q[1], q[0]));
	        // bank = rotation about x-axis
	        ypr[0] = (0);
	        // attitude = rotation about y-axis
	        ypr[1] = (-Math.PI / 2);
	    } else{
	        // heading = rotation about z-axis
	        ypr[2] = (Math.atan2(2.0 * (q[1]*q[2] + q[3]*q[0]), sqx - sqy - sqz + sqw));
	        // bank = rotation about x-axis
	        ypr[0] = (Math.atan2(2.0 * (q[2]*q[3] + q[1]*q[0]), -sqx - sqy + sqz + sqw));
	        // attitude = rotation about y-axis
	        
	        if(test < -1.0){
	        	// Reached only when test is more than 1e-12 outside [-1,1], as with a non-unit
	        	// quaternion; clamping keeps asin from returning NaN, so test=1.5 yields π/2.
	        	test = -1.0;
	        }
	        if(test > 1.0){
	        	test = 1.0;
	        }
	        ypr[1] = (Math.asin(test));
	    }
	}
	
	
	/**
	 * Values are stored as given and are not normalized; the next prediction normalizes its
	 * result.
	 */
	public void setInitState(double q1, double q2, double q3, double q4){
		_stateVector[0] = q1;
		_stateVector[1] = q2;
		_stateVector[2] = q3;
		_stateVector[3] = q4;
	}
	
	/**
	 * Builds a new Point4D from the four current doubles, so later filter steps do not change a
	 * returned result.
	 */
	public Point4D getOrientation(){
		return new Point4D(_stateVector[0],_stateVector[1],_stateVector[2],_stateVector[3]);
	}
	
	/**
	 * wmx, wmy, wmz are angular rates and T the step, in consistent units; each axis turns through
	 * w*T, so half-angles w*T/2 feed the sines and cosines. Example: all rates 0 gives cos=1 and
	 * sin=0, so fx=1, every other term is 0, PHITWMAT is the identity, and the prediction equals
	 * the state.
	 */
	public void apriori_state_estimate(double wmx, double wmy, double wmz, double T){
		double wcx, wsx, wsy, wcy, wcz, wsz;
		double fx, fy, fz, f1, f2, f3, f4;
		
		wcx = Math.cos(wmx*T/2);
		wcy = Math.cos(wmy*T/2);
		wcz = Math.cos(wmz*T/2);
		
		wsx = Math.sin(wmx*T/2);
		wsy = Math.sin(wmy*T/2);
		wsz = Math.sin(wmz*T/2);
		
		// terms of the quaternion transition matrix:
		fx = (wcx*wcy*wcz + wsx*wsy*wsz);
		fy = (wsx*wcy*wcz - wcx*wsy*wsz);
		fz = (wcx*wsy*wcz + wsx*wcy*wsz);
		f1 = (wcx*wcy*wsz - wsx*wsy*wcz);
		f2 = (wsx*wsy*wcz - wcx*wcy*wsz);
		f3 = (wcx*wsy*wsz - wsx*wcy*wcz);
		f4 = (-wsx*wcy*wsz - wcx*wsy*wcz);
		
		// fx fills the whole diagonal; the other terms are placed in rows [fx f2 fz fy], [f1 fx f3
		// fz], [f4 fy fx f1], [f3 f4 f2 fx].
		PHITWMAT[0] = fx;
		PHITWMAT[1] = f2;
		PHITWMAT[2] = fz;
		PHITWMAT[3] = fy;
		PHITWMAT[4] = f1;
		PHITWMAT[5] = fx;
		PHITWMAT[6] = f3;
		PHITWMAT[7] = fz;
		PHITWMAT[8] = f4;
		PHITWMAT[9] = fy;
		PHITWMAT[10] = fx;
		PHITWMAT[11] = f1;
		PHITWMAT[12] = f3;
		PHITWMAT[13] = f4;
		PHITWMAT[14] = f2;
		PHITWMAT[15] = fx;
		
		// transposed 
		MatrixOp.matrixTransposeD(4,4,PHITWMAT, PHITWMATTRANSPOSED);
		
		// state matrix approximation:
		MatrixOp.matrixMultiplyD(4,4,PHITWMAT,4,1,_stateVector,_predictedState);
		// Renormalizing keeps the prediction a unit quaternion after the multiply; a zero state
		// gives l=0 and turns every component into NaN.
		double l=Math.sqrt(_predictedState[0]*_predictedState[0]+_predictedState[1]*_predictedState[1]+_predictedState[2]*_predictedState[2]+_predictedState[3]*_predictedState[3]);
		
		_predictedState[0] /= l;
		_predictedState[1] /= l;
		_predictedState[2] /= l;
		_predictedState[3] /= l;
	}
	
	/**************************************************************************
	 * The apriori error covariance matrix estimate.                          *
	 * PKEST = PHIT * PK * PHIT' + QK                                         *
	 **************************************************************************/
	public void apriori_error_covariance_matrix(double T){
		double t1, t2, q1, q2, q3, q4, q1q1, q2q2, q3q3, q4q4;
		double q2_q3, q2_q4, q3_q4, q1_q2, q1_q3, q1_q4;

		q1 = _predictedState[0];
		q2 = _predictedState[1];
		q3 = _predictedState[2];
		q4 = _predictedState[3];

		q1q1 = q1 * q1;
		q2q2 = q2 * q2;
		q3q3 = q3 * q3;
		q4q4 = q4 * q4;

		q2_q3 = q2 * q3;
		q2_q4 = q2 * q4;
		q3_q4 = q3 * q4;
		q1_q2 = q1 * q2;
		q1_q3 = q1 * q3;
		q1_q4 = q1 * q4;

		// QK equals c·(|q|²·I − q·qᵀ) with c = sg·T²/4. Example: q=(1,0,0,0), T=0.02 gives
		// c=1e-5·0.0004·0.25=1e-9, so the diagonal is 0, 1e-9, 1e-9, 1e-9 and the off-diagonal
		// entries are 0.
		t1 = T;
		t1 *= t1;
		t2 = 0.25;

		// uncertainty due to angular speed in the algorithm
		QK[0] = sg * t1 * t2 * (q2q2 + q3q3 + q4q4);
		QK[1] = QK[4] = -sg * t1 * t2 * q1_q2;
		QK[2] = QK[8] = -sg * t1 * t2 * q1_q3;
		QK[3] = QK[12] = -sg * t1 * t2 * q1_q4;
		QK[5] = sg * t1 * t2 * (q1q1 + q3q3 + q4q4);
		QK[6] = QK[9] = -sg * t1 * t2 * q2_q3;
		QK[7] = QK[13] = -sg * t1 * t2 * q2_q4;
		QK[10] = sg * t1 * t2 * (q1q1 + q2q2 + q4q4);
		QK[11] = QK[14] = -sg * t1 * t2 * q3_q4;
		QK[15] = sg * t1 * t2 * (q1q1 + q2q2 + q3q3);

		// a priori error covariance matrix:
		MatrixOp.matrixMultiplyD(4, 4,PHITWMAT,4,4,PK,TMP);
		MatrixOp.matrixMultiplyD(4,4,TMP,4,4,PHITWMATTRANSPOSED,TMP2);
		MatrixOp.matrixSumD(4,4,TMP2,QK,PKEST);
	}
	
	
	/**************************************************************************
	 * Adapts the measurement covariances Rsa and Rsm depending on whether    *
	 * the accelerometer and magnetometer readings can be trusted.            *
	 **************************************************************************/
	public void variate_covariances(Vector<Point3D> accelerometer_data,Vector<Point3D> magnetometer_data, double Global_AccX, double Global_AccY, double Global_AccZ,double Global_MagX, double Global_MagY, double Global_MagZ,Location location){
		double q1, q2, q3, q4, q1q1, q2q2, q3q3, q4q4, denominator;
		double accelerometer_signal, magnetometer_signal, global_mag_signal, signal;
		double a1, a2, a3, m1, m2, m3;
		double Rma1, Rma2, Rma3, Rmm1, Rmm2, Rmm3;
		double theta_TRIAD, theta_field, gmfx, gmfy, gmf_l;
		boolean invalid_readings = false;

		q1q1 = _predictedState[0] * _predictedState[0];
		q2q2 = _predictedState[1] * _predictedState[1];
		q3q3 = _predictedState[2] * _predictedState[2];
		q4q4 = _predictedState[3] * _predictedState[3];

		q1 = _predictedState[0];
		q2 = _predictedState[1];
		q3 = _predictedState[2];
		q4 = _predictedState[3];

		denominator = Math.sqrt(q4q4 + q3q3 + q2q2 + q1q1);

		accelerometer_signal = Math.sqrt(Global_AccX * Global_AccX + Global_AccY * Global_AccY + Global_AccZ * Global_AccZ);

		a1 = accelerometer_data.lastElement().X;
		a2 = accelerometer_data.lastElement().Y;
		a3 = accelerometer_data.lastElement().Z;

		m1 = magnetometer_data.lastElement().X;
		m2 = magnetometer_data.lastElement().Y;
		m3 = magnetometer_data.lastElement().Z;

		// Checks every buffered sample, not only the latest: one sample off by more than epsilon_a
		// is enough. Example: reference 9.81, sample magnitude 10.1, difference 0.29 > 0.2, so Rsa
		// becomes 99999.0.
		for( int i=0; i < accelerometer_data.size(); i++ ) {
			signal = Math.sqrt( 
		          accelerometer_data.get(i).X * accelerometer_data.get(i).X
		          + accelerometer_data.get(i).Y * accelerometer_data.get(i).Y
		          + accelerometer_data.get(i).Z * accelerometer_data.get(i).Z );

			// a residual above the accepted noise level makes the accelerometer unreliable:
			if( Math.abs( signal - accelerometer_signal ) > epsilon_a ) {
				invalid_readings = true;
			}
		}

		if(invalid_readings) {
			Rsa = 99999.0;
		} else {
			Rsa = sa;
		}

		// readings rotated by the predicted state:
		Rma1 = (q4q4 - q3q3 - q2q2 + q1q1) * a1 / denominator + 2.0 * a2 * (q3 * q4 + q1 * q2) / denominator + 2.0 * a3 * (q1 * q3 - q2 * q4) / denominator;
		Rma2 = (q4q4 - q3q3 + q2q2 - q1q1) * a2 / denominator + 2.0 * a1 * (q1 * q2 - q3 * q4) / denominator + 2.0 * a3 * (q1 * q4 + q2 * q3) / denominator;
		Rma3 = (q4q4 + q3q3 - q2q2 - q1q1) * a3 / denominator + 2.0 * a1 * (q2 * q4 + q1 * q3) / denominator + 2.0 * a2 * (q2 * q3 - q1 * q4) / denominator;

		Rmm1 = (q4q4 - q3q3 - q2q2 + q1q1) * m1 / denominator + 2.0 * m2 * (q3 * q4 + q1 * q2) / denominator + 2.0 * m3 * (q1 * q3 - q2 * q4) / denominator;
		Rmm2 = (q4q4 - q3q3 + q2q2 - q1q1) * m2 / denominator + 2.0 * m1 * (q1 * q2 - q3 * q4) / denominator + 2.0 * m3 * (q1 * q4 + q2 * q3) / denominator;
		Rmm3 = (q4q4 + q3q3 - q2q2 - q1q1) * m3 / denominator + 2.0 * m1 * (q2 * q4 + q1 * q3) / denominator + 2.0 * m2 * (q2 * q3 - q1 * q4) / denominator;

		// Angle between the two rotated readings, divided by the raw magnitudes; a zero reading or
		// a cosine slightly outside [-1,1] yields NaN.
		theta_TRIAD = Math.acos((Rma3 * Rmm3 + Rma2 * Rmm2 + Rma1 * Rmm1)
				/ (Math.sqrt(a1 * a1 + a2 * a2 + a3 * a3) * Math.sqrt(m1 * m1 + m2 * m2 + m3 * m3)));

		// Field model at sea level and the current time; only its horizontal components are kept
		// and scaled to unit length.
		GeomagneticField gmf = new GeomagneticField((float) location.getLatitude(), (float)location.getLongitude(), 0, System.currentTimeMillis());
		gmfx = gmf.getX();
		gmfy = gmf.getY();
		gmf_l = Math.sqrt(gmfx * gmfx + gmfy * gmfy);
		gmfx /= gmf_l;
		gmfy /= gmf_l;
		theta_field = Math.acos(gmfx * gmfx + gmfx * gmfy);

		magnetometer_signal = Math.sqrt(m1 * m1 + m2 * m2 + m3 * m3);
		global_mag_signal = Math.sqrt(Global_MagX * Global_MagX + Global_MagY * Global_MagY + Global_MagZ * Global_MagZ);

		// Both magnitude agreement and angle agreement are required; since any NaN comparison is
		// false, a NaN angle also sends Rsm to 99999.0.
		if (Math.abs(magnetometer_signal - global_mag_signal) < epsilon_m && Math.abs(theta_TRIAD - theta_field) < epsilon_dip)
			Rsm = sm;
		else
			Rsm = 99999.0;
	}

	
	/**************************************************************************
	 * From A priori estimates to Kalman Gain                                 *
	 * ------                                                                 *
	 * Our state transition model:                                            *
	 * x = f(x) + w                                                           *
	 * ------                                                                 *
	 * Measurement model:                                                     *
	 * y = h(x) + v                                                           *
	 * where                                                                  *
	 * v ~ N(0,R)                                                             *
	 * w ~ N(0,Q)                                                             *
	 **************************************************************************/
	public void kalman_gain(double g1,double g2,double g3,double h1, double h2, double h3){
		    double q1 = _predictedState[0];
		    double q2 = _predictedState[1];
		    double q3 = _predictedState[2];
		    double q4 = _predictedState[3];

		    // common subexpressions of the measurement jacobian
		    double t1 = q1 * q3;
		    double t2 = t1 - q2 * q4;
		    double t3 = q1 * q1;
		    double t4 = q2 * q2;
		    double t5 = q3 * q3;
		    double t6 = q4 * q4;
		    double t7 = Math.sqrt(t6 + t5 + t4 + t3);
		    double t8 = 1.0 / (t7 * t7 * t7);
		    double t9 = q1 * q2;
		    double t10 = q3 * q4 + t9;
		    double t11 = -t4;
		    double t12 = -t5;
		    double t13 = t6 + t12 + t11 + t3;
		    double t14 = 1.0 / t7;
		    double t15 = 2.0 * g1 * q1 * t14;
		    double t16 = 2.0 * g2 * q2 * t14;
		    double t17 = 2.0 * g3 * q3 * t14;
		    double t18 = 2.0 * g3 * q1 * t14;
		    double t19 = -2.0 * g1 * q3 * t14;
		    double t20 = 2.0 * g2 * q4 * t14;
		    double t21 = -2.0 * g3 * q2 * t14;
		    double t22 = 2.0 * g2 * q3 * t14;
		    double t23 = 2.0 * g1 * q4 * t14;
		    double t24 = q2 * q3;
		    double t25 = q1 * q4 + t24;
		    double t26 = t9 - q3 * q4;
		    double t27 = -t3;
		    double t28 = t6 + t12 + t4 + t27;
		    double t29 = -2.0 * g2 * q1 * t14;
		    double t30 = 2.0 * g1 * q2 * t14;
		    double t31 = 2.0 * g3 * q4 * t14;
		    double t32 = t24 - q1 * q4;
		    double t33 = q2 * q4 + t1;
		    double t34 = t6 + t5 + t11 + t27;
		    double t35 = 2.0 * h1 * q1 * t14;
		    double t36 = 2.0 * h2 * q2 * t14;
		    double t37 = 2.0 * h3 * q3 * t14;
		    double t38 = 2.0 * h3 * q1 * t14;
		    double t39 = -2.0 * h1 * q3 * t14;
		    double t40 = 2.0 * h2 * q4 * t14;
		    double t41 = -2.0 * h3 * q2 * t14;
		    double t42 = 2.0 * h2 * q3 * t14;
		    double t43 = 2.0 * h1 * q4 * t14;
		    double t44 = -2.0 * h2 * q1 * t14;
		    double t45 = 2.0 * h1 * q2 * t14;
		    double t46 = 2.0 * h3 * q4 * t14;

		    // accelerometer rows
		    FK[0]  = t17 + t16 + t15 - g1 * q1 * t13 * t8 - 2.0 * g2 * q1 * t10 * t8 - 2.0 * g3 * q1 * t2 * t8;
		    FK[1]  = -2.0 * g3 * q4 * t14 - 2.0 * g1 * q2 * t14 + 2.0 * g2 * q1 * t14 - g1 * q2 * t13 * t8
		    		- 2.0 * g2 * q2 * t10 * t8 - 2.0 * g3 * q2 * t2 * t8;
		    FK[2]  = t20 + t19 + t18 - g1 * q3 * t13 * t8 - 2.0 * g2 * q3 * t10 * t8 - 2.0 * g3 * q3 * t2 * t8;
		    FK[3]  = t23 + t22 + t21 - g1 * q4 * t13 * t8 - 2.0 * g2 * q4 * t10 * t8 - 2.0 * g3 * q4 * t2 * t8;

		    FK[4]  = t31 + t30 + t29 - g2 * q1 * t28 * t8 - 2.0 * g1 * q1 * t26 * t8 - 2.0 * g3 * q1 * t25 * t8;
		    FK[5]  = t17 + t16 + t15 - g2 * q2 * t28 * t8 - 2.0 * g1 * q2 * t26 * t8 - 2.0 * g3 * q2 * t25 * t8;
		    FK[6]  = -2.0 * g1 * q4 * t14 - 2.0 * g2 * q3 * t14 + 2.0 * g3 * q2 * t14 - g2 * q3 * t28 * t8
		    		- 2.0 * g1 * q3 * t26 * t8 - 2.0 * g3 * q3 * t25 * t8;
		    FK[7]  = t20 + t19 + t18 - g2 * q4 * t28 * t8 - 2.0 * g1 * q4 * t26 * t8 - 2.0 * g3 * q4 * t25 * t8;

		    FK[8]  = -2.0 * g2 * q4 * t14 + 2.0 * g1 * q3 * t14 - 2.0 * g3 * q1 * t14 - g3 * q1 * t34 * t8
		    		- 2.0 * g1 * q1 * t33 * t8 - 2.0 * g2 * q1 * t32 * t8;
		    FK[9]  = t23 + t22 + t21 - g3 * q2 * t34 * t8 - 2.0 * g1 * q2 * t33 * t8 - 2.0 * g2 * q2 * t32 * t8;
		    FK[10]  = t17 + t16 + t15 - g3 * q3 * t34 * t8 - 2.0 * g1 * q3 * t33 * t8 - 2.0 * g2 * q3 * t32 * t8;
		    FK[11]  = t31 + t30 + t29 - g3 * q4 * t34 * t8 - 2.0 * g1 * q4 * t33 * t8 - 2.0 * g2 * q4 * t32 * t8;

		    // magnetometer rows
		    FK[12] = t37 + t36 + t35 - h1 * q1 * t13 * t8 - 2.0 * h2 * q1 * t10 * t8 - 2.0 * h3 * q1 * t2 * t8;
		    FK[13] = -2.0 * h3 * q4 * t14 - 2.0 * h1 * q2 * t14 + 2.0 * h2 * q1 * t14 - h1 * q2 * t13 * t8
		    		- 2.0 * h2 * q2 * t10 * t8 - 2.0 * h3 * q2 * t2 * t8;
		    FK[14] = t40 + t39 + t38 - h1 * q3 * t13 * t8 - 2.0 * h2 * q3 * t10 * t8 - 2.0 * h3 * q3 * t2 * t8;
		    FK[15] = t43 + t42 + t41 - h1 * q4 * t13 * t8 - 2.0 * h2 * q4 * t10 * t8 - 2.0 * h3 * q4 * t2 * t8;

		    FK[16] = t46 + t45 + t44 - h2 * q1 * t28 * t8 - 2.0 * h1 * q1 * t26 * t8 - 2.0 * h3 * q1 * t25 * t8;
		    FK[17] = t37 + t36 + t35 - h2 * q2 * t28 * t8 - 2.0 * h1 * q2 * t26 * t8 - 2.0 * h3 * q2 * t25 * t8;
		    FK[18] = -2.0 * h1 * q4 * t14 - 2.0 * h2 * q3 * t14 + 2.0 * h3 * q2 * t14 - h2 * q3 * t28 * t8
		    		- 2.0 * h1 * q3 * t26 * t8 - 2.0 * h3 * q3 * t25 * t8;
		    FK[19] = t40 + t39 + t38 - h2 * q4 * t28 * t8 - 2.0 * h1 * q4 * t26 * t8 - 2.0 * h3 * q4 * t25 * t8;

		    FK[20] = -2.0 * h2 * q4 * t14 + 2.0 * h1 * q3 * t14 - 2.0 * h3 * q1 * t14 - h3 * q1 * t34 * t8
		    		- 2.0 * h1 * q1 * t33 * t8 - 2.0 * h2 * q1 * t32 * t8;
		    FK[21] = t43 + t42 + t41 - h3 * q2 * t34 * t8 - 2.0 * h1 * q2 * t33 * t8 - 2.0 * h2 * q2 * t32 * t8;
		    FK[22] = t37 + t36 + t35 - h3 * q3 * t34 * t8 - 2.0 * h1 * q3 * t33 * t8 - 2.0 * h2 * q3 * t32 * t8;
		    FK[23] = t46 + t45 + t44 - h3 * q4 * t34 * t8 - 2.0 * h1 * q4 * t33 * t8 - 2.0 * h2 * q4 * t32 * t8;

		    MatrixOp.matrixTransposeD(6,4,FK,FKT );

		    // Diagonal with Rsa on the first three entries and Rsm on the last three; a value of
		    // 99999.0 dominates that block of the innovation matrix, so the gain for those
		    // readings comes out very small.
		    RK[0] = Rsa;
		    RK[1] = 0;
		    RK[2] = 0;
		    RK[3] = 0;
		    RK[4] = 0;
		    RK[5] = 0;

		    RK[6] = 0;
		    RK[7] = Rsa;
		    RK[8] = 0;
		    RK[9] = 0;
		    RK[10] = 0;
		    RK[11] = 0;

		    RK[12] = 0;
		    RK[13] = 0;
		    RK[14] = Rsa;
		    RK[15] = 0;
		    RK[16] = 0;
		    RK[17] = 0;

		    RK[18] = 0;
		    RK[19] = 0;
		    RK[20] = 0;
		    RK[21] = Rsm;
		    RK[22] = 0;
		    RK[23] = 0;

		    RK[24] = 0;
		    RK[25] = 0;
		    RK[26] = 0;
		    RK[27] = 0;
		    RK[28] = Rsm;
		    RK[29] = 0;

		    RK[30] = 0;
		    RK[31] = 0;
		    RK[32] = 0;
		    RK[33] = 0;
		    RK[34] = 0;
		    RK[35] = Rsm;
		   

		    // FK * PKEST * FK' + RK
		    MatrixOp.matrixMultiplyD(6,4, FK,4, 4,PKEST,TMP );
		    MatrixOp.matrixMultiplyD(6,4, TMP,4, 6,FKT,TMP2);
		    MatrixOp.matrixSumD(6, 6,TMP2,RK,TMP );

		    // matrix inversion
		    MatrixOp.matrixInverseD(6,TMP,TMP2);
		    
		    // kalman gain estimation:
		    //( PKEST * FK' ) * ( FK * PKEST * FK' + RK )^-1;
		    MatrixOp.matrixMultiplyD(4,4, PKEST,4, 6,FKT,TMP);
		    
		    // The 4x6 gain maps the six residuals onto the four quaternion components.
		    MatrixOp.matrixMultiplyD(4,6, TMP,6, 6,TMP2,KGAIN);
		    
	}
	

	/**************************************************************************
	 * A posteriori state estimate from the measured and expected             *
	 * accelerometer and magnetometer vectors.                                *
	 **************************************************************************/
	public void aposteriori_state_estimate(double a1,double a2,double a3, double m1 , double m2, double m3,double g1, double g2, double g3,double h1, double h2, double h3){
		double q1, q2, q3, q4, q1q1, q2q2, q3q3, q4q4, qsum;
		
		q1 = _predictedState[0];
		q2 = _predictedState[1];
		q3 = _predictedState[2];
		q4 = _predictedState[3];
		
		q4q4 = q4 * q4;
		q3q3 = q3 * q3;
		q2q2 = q2 * q2;
		q1q1 = q1 * q1;
		
		qsum = Math.sqrt(q4q4 + q3q3 + q2q2 + q1q1);
		
		_measureStim[0] = (q4q4 - q3q3 - q2q2 + q1q1) * g1/qsum + 2 * g2*(q3*q4 + q1*q2)/qsum + 2*g3*(q1*q3-q2*q4)/qsum;
		_measureStim[1] = (q4q4 - q3q3 + q2q2 - q1q1) * g2/qsum + 2 * g1*(q1*q2 - q3*q4)/qsum + 2*g3*(q1*q4+q2*q3)/qsum;
		_measureStim[2] = (q4q4 + q3q3 - q2q2 - q1q1) * g3/qsum + 2 * g1*(q2*q4+q1*q3)/qsum + 2*g2*(q2*q3-q1*q4)/qsum;
		
		_measureStim[3] = (q4q4 - q3q3 - q2q2 + q1q1) * h1/qsum + 2 * h2*(q3*q4 + q1*q2)/qsum + 2*h3*(q1*q3-q2*q4)/qsum;
		_measureStim[4] = (q4q4 - q3q3 + q2q2 - q1q1) * h2/qsum + 2 * h1*(q1*q2 - q3*q4)/qsum + 2*h3*(q1*q4+q2*q3)/qsum;
		_measureStim[5] = (q4q4 + q3q3 - q2q2 - q1q1) * h3/qsum + 2 * h1*(q2*q4+q1*q3)/qsum + 2*h2*(q2*q3-q1*q4)/qsum;

		_measures[0] = a1;
		_measures[1] = a2;
		_measures[2] = a3;
		_measures[3] = m1;
		_measures[4] = m2;
		_measures[5] = m3;
		
		// Residuals of measured minus expected go into TMP[0..5]; KGAIN times them gives a
		// 4-vector correction in TMP2, which is added to the prediction.
		TMP[0] = (_measures[0] - _measureStim[0]);
		TMP[1] = (_measures[1] - _measureStim[1]);
		TMP[2] = (_measures[2] - _measureStim[2]);
		TMP[3] = (_measures[3] - _measureStim[3]);
		TMP[4] = (_measures[4] - _measureStim[4]);
		TMP[5] = (_measures[5] - _measureStim[5]);
		
		MatrixOp.matrixMultiplyD(4,6,KGAIN,6,1,TMP,TMP2);
		
		MatrixOp.matrixSumD(4,1,_predictedState,TMP2,_stateVector);
		
		// The additive correction changes the quaternion's length, so it is rescaled to unit norm
		// before becoming the new state.
		double l=Math.sqrt(_stateVector[0]*_stateVector[0]+_stateVector[1]*_stateVector[1]+_stateVector[2]*_stateVector[2]+_stateVector[3]*_stateVector[3]);
		_stateVector[0]/=l;
		_stateVector[1]/=l;
		_stateVector[2]/=l;
		_stateVector[3]/=l;
	}

	/**
	 * Uses FK and KGAIN from kalman_gain and PKEST from apriori_error_covariance_matrix; the
	 * resulting PK is read by the next step's apriori_error_covariance_matrix.
	 */
	public void aposteriori_error_covariance_matrix(){
	 //  PK = PKEST - KGAIN*FK*PKEST
		MatrixOp.matrixMultiplyD(4,6,KGAIN,6, 4,FK,TMP); // TMP = KGAIN*FK

		MatrixOp.matrixMultiplyD(4,4,TMP,4,4,PKEST,TMP2); // TMP2 = KGAIN*FK*PKEST
		MatrixOp.matrixDiffD(4,4,PKEST,TMP2, PK); // PK = PKEST - KGAIN*FK*PKEST
	}
	
}
