/*
 * Fuses accelerometer, magnetometer and gyroscope samples into an orientation quaternion with an
 * extended Kalman filter whose 10-element state holds four quaternion components and six bias
 * terms. Callers buffer samples with the add methods, then computeOrientation averages each buffer
 * and predicts the state from the mean gyro rate and the elapsed time. It then sets the
 * measurement noise from how plausible the latest readings look, and corrects the prediction
 * against gravity and the local geomagnetic field at the given location. Matrices are flat
 * row-major arrays handed to MatrixOp. The scratch arrays TMP and TMP2 are shared, so the step
 * methods must run in the order computeOrientation calls them.
 */
package com.brasanex.geoloc;

import android.hardware.GeomagneticField;
import android.location.Location;

import com.brasanex.util.MatrixOp;

import java.util.Vector;

public class GeoLocSensorFusionEKF 
{

    double[] _stateVector = new double[10]; //quaternion followed by accelerometer and magnetometer biases
    /**
     * Output of the prediction step, read afterwards by variate_covariances, kalman_gain and both
     * a posteriori steps; only indices 0..3 are renormalized.
     */
    double[] _predictedState = new double[10];
    /**
     * 10x10 row-major state transition matrix, rebuilt on every prediction; its transpose is
     * cached next to it for the covariance step.
     */
    double[] PHITWMAT = new double[10*10];
    double[] PHITWMATTRANSPOSED = new double[10*10];
    double[] QK = new double[10*10]; //Covariance of processed noise
    double[] PK = new double[10*10]; //Covariance of error
    double[] PKEST = new double[10*10]; //Estimated covariance o error
    /**
     * 6x10 Jacobian of the six predicted measurements with respect to the ten state entries; FKT
     * holds its 10x6 transpose.
     */
    double[] FK = new double[6*10];
    double[] FKT = new double[10*6];
    /**
     * 6x6 diagonal measurement noise, the first three entries from Rsa and the last three from
     * Rsm.
     */
    double[] RK = new double[6*6];
    /**
     * Sized 6*10, and the same 60 elements hold the 10x6 gain that kalman_gain writes.
     */
    double[] KGAIN = new double[6*10];
    double[] _measureStim = new double[6];
    double[] _measures = new double[6];
    /**
     * Scratch space shared by the gain, state and covariance steps; each step overwrites it, so no
     * value survives from one method to the next.
     */
    double[] TMP = new double[10*10];
    double[] TMP2 = new double[10*10];
	/**
	 * Samples accumulate here between steps and are cleared only after a full filter step runs.
	 */
	public Vector<Point3D> _accelerometer = new Vector<>();
	public Vector<Point3D> _magnetometer = new Vector<>();
	public Vector<Point3D> _gyroscope = new Vector<>();
	double _currentTime;
	// The first step measures its interval from the filter's creation, unless setInitState runs.
	double _lastTime = System.currentTimeMillis();
	
	//covariances of process error 
	double sg,saw,smw;
	//covariances of measurements error
	double sa,sm,Rsa,Rsm,epsilon_a,epsilon_m,epsilon_dip;
	
	public GeoLocSensorFusionEKF()
	{
		int i;
		
		// Starts from quaternion (1,0,0,0) with every bias at zero.
		_stateVector[0] = 1;
		_stateVector[1] = 0;
		_stateVector[2] = 0;
		_stateVector[3] = 0;
		_stateVector[4] = 0;
		_stateVector[5] = 0;
		_stateVector[6] = 0;
		_stateVector[7] = 0;
		_stateVector[8] = 0;
		_stateVector[9] = 0;
		
		for (i = 0; i < (10*10); i++)
			PK[i] = 0;
		// Identity error covariance: in a row-major 10x10 array the diagonal entry for row i sits
		// at i*11, so 0, 11, ..., 99.
		PK[0] = 1;
		PK[11] = 1;
		PK[22] = 1;
		PK[33] = 1;
		PK[44] = 1;
		PK[55] = 1;
		PK[66] = 1;
		PK[77] = 1;
		PK[88] = 1;
		PK[99] = 1;
		  
		//Gaussian Noise in acquisition of gyro
		sg = 0.1;
		//Gaussian Noise in change of angular velocities
		saw = 0.1;
		//Gaussian Noise in change of magnetic
		smw = 0.1;
		sa = 0.1; //Measurement noise of accelerometer
		sm = 0.1; //Measurement noise of magnetometer
		Rsa = 0.1;
		Rsm = 0.1;
		epsilon_a = 0.2;
		epsilon_m = 10;
		epsilon_dip = 0.2;
	}
	
	public void addAccelerometerValue(Point3D p )
	{
		_accelerometer.add(p);
	}
	public void addMagnetometerValue(Point3D p )
	{
		_magnetometer.add(p);
	}
	public void addGyroscopeValue(Point3D p )
	{
		_gyroscope.add(p);
	}	
	public void computeOrientation(Location mLocation) 
	{
		// With any buffer empty, nothing happens: samples keep accumulating and _lastTime is left
		// alone, so the next step's interval spans the whole gap.
		if (_accelerometer.size() > 0 && _magnetometer.size() > 0 && _gyroscope.size() > 0)
		{
			_currentTime = System.currentTimeMillis();
			// Milliseconds to seconds as a double, so 40 ms gives 0.04.
			double sec = (_currentTime-_lastTime)/1000;
			
			int i;
			double l;
			
			double meanAcclX = 0;
			double meanAcclY = 0;
			double meanAcclZ = 0;
			double meanMgntX = 0;
			double meanMgntY = 0;
			double meanMgntZ = 0;
			double meanGyroX = 0;
			double meanGyroY = 0;
			double meanGyroZ = 0;
			
			for (i = 0; i < _accelerometer.size(); i++)
			{
				meanAcclX+= _accelerometer.get(i).X;
				meanAcclY+= _accelerometer.get(i).Y;
				meanAcclZ+= _accelerometer.get(i).Z;		
			}
			meanAcclX /= _accelerometer.size();
			meanAcclY /= _accelerometer.size();
			meanAcclZ /= _accelerometer.size();
			
			// Only the direction of the accelerometer mean is kept; an all-zero mean makes l zero
			// and the components NaN.
			l = Math.sqrt(meanAcclX*meanAcclX + meanAcclY*meanAcclY + meanAcclZ*meanAcclZ);
			
			meanAcclX /= l;
			meanAcclY /= l;
			meanAcclZ /= l;
			
			for (i = 0; i < _magnetometer.size(); i++)
			{
				meanMgntX+= _magnetometer.get(i).X;
				meanMgntY+= _magnetometer.get(i).Y;
				meanMgntZ+= _magnetometer.get(i).Z;		
			}
			meanMgntX /= _magnetometer.size();
			meanMgntY /= _magnetometer.size();
			meanMgntZ /= _magnetometer.size();
			
			l = Math.sqrt(meanMgntX*meanMgntX + meanMgntY*meanMgntY + meanMgntZ*meanMgntZ);
			
			meanMgntX /= l;
			meanMgntY /= l;
			meanMgntZ /= l;
			
			// The gyro mean is not normalized because its magnitude, times sec, sets the rotation
			// angle.
			for (i = 0; i < _gyroscope.size(); i++)
			{
				meanGyroX+= _gyroscope.get(i).X;
				meanGyroY+= _gyroscope.get(i).Y;
				meanGyroZ+= _gyroscope.get(i).Z;		
			}
			meanGyroX /= _gyroscope.size();
			meanGyroY /= _gyroscope.size();
			meanGyroZ /= _gyroscope.size();
			
			//Execution of EKF
			
			//prediction update
			
			apriori_state_estimate (meanGyroX, meanGyroY, meanGyroZ, sec);
			// Needs PHITWMAT, its transpose and _predictedState from the call just before.
			apriori_error_covariance_matrix (sec);
			
			//innovation update
			
			GeomagneticField gmf = new GeomagneticField((float)mLocation.getLatitude(), (float)mLocation.getLongitude() ,0,System.currentTimeMillis());
			
			// GeomagneticField reports its components in nanotesla, so dividing by 1000 gives
			// microtesla.
			double gmfx = gmf.getX()/1000.0;
			double gmfy = gmf.getY()/1000.0;
			double gmfz = gmf.getZ()/1000.0;
			
			// Must run before the field is normalized below, because its magnitude check compares
			// the raw field length with the magnetometer reading; 9.8 is the gravity length the
			// accelerometer samples are checked against.
			variate_covariances (0, 0, 9.8, gmfx, gmfy, gmfz, gmf.getInclination());
			
			//Normalization of magnetometer
			l = Math.sqrt(gmfx*gmfx + gmfy*gmfy + gmfz*gmfz);
			
			gmfx /= l;
			gmfy /= l;
			gmfz /= l;
			
			// The gravity reference is the unit vector (0,0,1) because the accelerometer mean was
			// normalized to unit length above.
			kalman_gain (0, 0, 1, gmfx, gmfy, gmfz); //Set Measurement System
			aposteriori_state_estimate (meanAcclX, meanAcclY, meanAcclZ, meanMgntX, meanMgntY, meanMgntZ,0, 0, 1, gmfx, gmfy, gmfz); //Aplication of Measuraments
			aposteriori_error_covariance_matrix (); //Update of covariance matrix
			
			//Conversion of quaternion to euler
			double[] dat = new double[4];
			double[] euler = new double[3];
			// toEuler reads the quaternion with state index 3 first, followed by indices 0, 1 and
			// 2.
			dat[0] = _stateVector[3];
			dat[1] = _stateVector[0];
			dat[2] = _stateVector[1];
			dat[3] = _stateVector[2];
			
			toEuler(dat,euler);
			
			// Clearing comes last because variate_covariances reads these buffers during the step;
			// afterwards the next step averages only new samples.
			_accelerometer.clear();
			_magnetometer.clear();
			_gyroscope.clear();
			_lastTime = _currentTime;
		}
	}
	private boolean almostEqual(double val, double eq)
	{
		// True only inside the open interval of width 2e-12 around eq.
		return val > (eq-1e-12) && val < (eq+1e-12);
	}	
	/**
	 * Converts a quaternion in q into three angles in a, with a[1] taken from asin of the quantity
	 * in test.
	 */
	public void toEuler(double[] q, double[] a)
	{
		double sqw = q[0]*q[0];
		double sqx = q[1]*q[1];
		double sqy = q[2]*q[2];
		double sqz = q[3]*q[3];
		
		//singularity at north pole
		double test = 2*(q[2]*q[0]-q[1]*q[3]);
		// Near test = 1 the other two angles cannot be separated, so a[0] is fixed at 0 and the
		// whole rotation goes into a[2].
		if(almostEqual(test,1))
		{
			a[2] = -2 * Math.atan2(q[1], q[0]);
			a[0] = 0;
			a[1] = Math.PI/2;
			return;
		}
		//singularity at south pole
		if(almostEqual(test,-1))
		{
			a[2] = 2 * Math.atan2(q[1],q[0]);
			a[0] = 0;
			a[1] = -Math.PI/2;
			return;
		}
		
	    a[2] = Math.atan2(2*(q[1]*q[2] + q[3]*q[0]), sqx - sqy - sqz + sqw);
	    a[0] = Math.atan2(2*(q[2]*q[3]+q[1]*q[0]), -sqx-sqy+sqz+sqw);
	    // Rounding can push test slightly past ±1 without landing within 1e-12, for example
	    // 1.0000001; clamping keeps asin from returning NaN, giving pi/2 in that case.
	    if (test < -1) test = -1;
	    if (test > 1) test = 1;
	    a[1] = Math.asin(test);
	}
	
	
	/**
	 * Replaces only the quaternion part of the state, leaving biases and PK unchanged, and
	 * restarts the clock so the next interval is measured from now.
	 */
	public void setInitState(double q1, double q2, double q3, double q4)
	{
		_stateVector[0] = q1;
		_stateVector[1] = q2;
		_stateVector[2] = q3;
		_stateVector[3] = q4;
		_currentTime = System.currentTimeMillis();
		_lastTime = _currentTime;
	}
	public Point4D getOrientation()
	{
		// Components come back in state order 0..3, not in the order toEuler reads.
		return new Point4D(_stateVector[0],_stateVector[1],_stateVector[2],_stateVector[3]);
	}

	
	/**
	 * Predicts the next state by building a transition matrix from the angles t*w/2 about each
	 * axis and multiplying it into the state. With w = (1,0,0) rad/s and t = 0.02 s, t2 is 0.01,
	 * while t5 and t8 are 0.
	 */
	public void apriori_state_estimate (double w1, double w2, double w3, double t)
	{
		double t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15, t16, t17, t18, t19;

		t1 = t * w1;
		t2 = t1 / 2.0f;
		t3 = Math.cos(t2);
		t4 = t * w2;
		t5 = t4 / 2.0f;
		t6 = Math.cos(t5);
		t7 = t * w3;
		t8 = t7 / 2.0f;
		t9 = Math.cos(t8);
		t10 = Math.sin(t2);
		t11 = Math.sin(t5);
		t12 = Math.sin(t8);
		// With zero rate or zero time every cosine is 1 and every sine is 0, so t13 = 1 and
		// t14..t19 = 0, making the quaternion block the identity.
		t13 = t10 * t11 * t12 + t3 * t6 * t9;
		t14 = t3 * t6 * t12 - t10 * t11 * t9;
		t15 = -t10 * t6 * t12 - t3 * t11 * t9;
		t16 = t10 * t6 * t9 - t3 * t11 * t12;
		t17 = t10 * t11 * t9 - t3 * t6 * t12;
		t18 = t10 * t6 * t12 + t3 * t11 * t9;
		t19 = t3 * t11 * t12 - t10 * t6 * t9;
		
		PHITWMAT[0] = t13;
		PHITWMAT[1] = t14;
		PHITWMAT[2] = t15;
		PHITWMAT[3] = t16;
		PHITWMAT[4] = 0;
		PHITWMAT[5] = 0;
		PHITWMAT[6] = 0;
		PHITWMAT[7] = 0;
		PHITWMAT[8] = 0;
		PHITWMAT[9] = 0;
		PHITWMAT[10] = t17;
		PHITWMAT[11] = t13;
		PHITWMAT[12] = t16;
		PHITWMAT[13] = t18;
		PHITWMAT[14] = 0;
		PHITWMAT[15] = 0;
		PHITWMAT[16] = 0;
		PHITWMAT[17] = 0;
		PHITWMAT[18] = 0;
		PHITWMAT[19] = 0;
		PHITWMAT[20] = t18;
		PHITWMAT[21] = t19;
		PHITWMAT[22] = t13;
		PHITWMAT[23] = t14;
		PHITWMAT[24] = 0;
		PHITWMAT[25] = 0;
		PHITWMAT[26] = 0;
		PHITWMAT[27] = 0;
		PHITWMAT[28] = 0;
		PHITWMAT[29] = 0;
		PHITWMAT[30] = t19;
		PHITWMAT[31] = t15;
		PHITWMAT[32] = t17;
		PHITWMAT[33] = t13;
		PHITWMAT[34] = 0;
		PHITWMAT[35] = 0;
		PHITWMAT[36] = 0;
		PHITWMAT[37] = 0;
		PHITWMAT[38] = 0;
		PHITWMAT[39] = 0;
		// Rows 4..9 form an identity block, so the six bias terms carry over unchanged into the
		// prediction.
		PHITWMAT[40] = 0;
		PHITWMAT[41] = 0;
		PHITWMAT[42] = 0;
		PHITWMAT[43] = 0;
		PHITWMAT[44] = 1;
		PHITWMAT[45] = 0;
		PHITWMAT[46] = 0;
		PHITWMAT[47] = 0;
		PHITWMAT[48] = 0;
		PHITWMAT[49] = 0;
		PHITWMAT[50] = 0;
		PHITWMAT[51] = 0;
		PHITWMAT[52] = 0;
		PHITWMAT[53] = 0;
		PHITWMAT[54] = 0;
		PHITWMAT[55] = 1;
		PHITWMAT[56] = 0;
		PHITWMAT[57] = 0;
		PHITWMAT[58] = 0;
		PHITWMAT[59] = 0;
		PHITWMAT[60] = 0;
		PHITWMAT[61] = 0;
		PHITWMAT[62] = 0;
		PHITWMAT[63] = 0;
		PHITWMAT[64] = 0;
		PHITWMAT[65] = 0;
		PHITWMAT[66] = 1;
		PHITWMAT[67] = 0;
		PHITWMAT[68] = 0;
		PHITWMAT[69] = 0;
		PHITWMAT[70] = 0;
		PHITWMAT[71] = 0;
		PHITWMAT[72] = 0;
		PHITWMAT[73] = 0;
		PHITWMAT[74] = 0;
		PHITWMAT[75] = 0;
		PHITWMAT[76] = 0;
		PHITWMAT[77] = 1;
		PHITWMAT[78] = 0;
		PHITWMAT[79] = 0;
		PHITWMAT[80] = 0;
		PHITWMAT[81] = 0;
		PHITWMAT[82] = 0;
		PHITWMAT[83] = 0;
		PHITWMAT[84] = 0;
		PHITWMAT[85] = 0;
		PHITWMAT[86] = 0;
		PHITWMAT[87] = 0;
		PHITWMAT[88] = 1;
		PHITWMAT[89] = 0;
		PHITWMAT[90] = 0;
		PHITWMAT[91] = 0;
		PHITWMAT[92] = 0;
		PHITWMAT[93] = 0;
		PHITWMAT[94] = 0;
		PHITWMAT[95] = 0;
		PHITWMAT[96] = 0;
		PHITWMAT[97] = 0;
		PHITWMAT[98] = 0;
		PHITWMAT[99] = 1;	
		
		// The transpose is stored for apriori_error_covariance_matrix, which must follow this
		// call.
		MatrixOp.matrixTransposeD(10,10,PHITWMAT,PHITWMATTRANSPOSED);
		
		MatrixOp.matrixMultiplyD(10,10,PHITWMAT,10,1,_stateVector,_predictedState);
		
		//init and end states are normalized
		
		double l = Math.sqrt((_predictedState[0]*_predictedState[0])+(_predictedState[1]*_predictedState[1])+(_predictedState[2]*_predictedState[2])+(_predictedState[3]*_predictedState[3]));
		
		// Only the quaternion part is rescaled to unit length; the biases are left as predicted.
		_predictedState[0] /= l;
		_predictedState[1] /= l;
		_predictedState[2] /= l;
		_predictedState[3] /= l;
		
	}

    /**
     * Propagates the error covariance as PKEST = PHI * PK * PHI^T + QK, where QK is the process
     * noise for an interval of t seconds.
     */
    public void apriori_error_covariance_matrix (double t)
    {
        double q1,q2,q3,q4;

        q1 = _predictedState[0];
        q2 = _predictedState[1];
        q3 = _predictedState[2];
        q4 = _predictedState[3];

        double t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14;

        t1 = q4 * q4;
        t2 = sg * t1;
        t3 = q3 * q3;
        t4 = sg * t3;
        t5 = q2 * q2;
        t6 = sg * t5;
        t7 = t * t;
        t8 = -q1 * q2 * sg * t7 / 4.0f;
        t9 = -q1 * q3 * sg * t7 / 4.0f;
        t10 = -q1 * q4 * sg * t7 / 4.0f;
        t11 = q1 * q1;
        t12 = -q2 * q3 * sg * t7 / 4.0f;
        t13 = -q2 * q4 * sg * t7 / 4.0f;
        t14 = -q3 * q4 * sg * t7 / 4.0f;

        // Each quaternion diagonal entry is sg*t^2/4 times the sum of squares of the other three
        // components. For q = (1,0,0,0), t = 0.5 and sg = 0.1: QK[0] = 0 and QK[11] = 0.1*1*0.25/4
        // = 0.00625.
        QK[0] = (t6 + t4 + t2) * t7 / 4.0f;
        QK[1] = t8;
        QK[2] = t9;
        QK[3] = t10;
        QK[4] = 0;
        QK[5] = 0;
        QK[6] = 0;
        QK[7] = 0;
        QK[8] = 0;
        QK[9] = 0;
        QK[10] = t8;
        QK[11] = (sg * t11 + t2 + t4) * t7 / 4.0f;
        QK[12] = t12;
        QK[13] = t13;
        QK[14] = 0;
        QK[15] = 0;
        QK[16] = 0;
        QK[17] = 0;
        QK[18] = 0;
        QK[19] = 0;
        QK[20] = t9;
        QK[21] = t12;
        QK[22] = (t2 + sg * t11 + t6) * t7 / 4.0f;
        QK[23] = t14;
        QK[24] = 0;
        QK[25] = 0;
        QK[26] = 0;
        QK[27] = 0;
        QK[28] = 0;
        QK[29] = 0;
        QK[30] = t10;
        QK[31] = t13;
        QK[32] = t14;
        QK[33] = (t4 + t6 + sg * t11) * t7 / 4.0f;
        QK[34] = 0;
        QK[35] = 0;
        QK[36] = 0;
        QK[37] = 0;
        QK[38] = 0;
        QK[39] = 0;
        QK[40] = 0;
        QK[41] = 0;
        QK[42] = 0;
        QK[43] = 0;
        // The bias noise grows linearly with t, using saw for indices 4..6 and smw for 7..9.
        QK[44] = saw*t;
        QK[45] = 0;
        QK[46] = 0;
        QK[47] = 0;
        QK[48] = 0;
        QK[49] = 0;
        QK[50] = 0;
        QK[51] = 0;
        QK[52] = 0;
        QK[53] = 0;
        QK[54] = 0;
        QK[55] = saw*t;
        QK[56] = 0;
        QK[57] = 0;
        QK[58] = 0;
        QK[59] = 0;
        QK[60] = 0;
        QK[61] = 0;
        QK[62] = 0;
        QK[63] = 0;
        QK[64] = 0;
        QK[65] = 0;
        QK[66] = saw*t;
        QK[67] = 0;
        QK[68] = 0;
        QK[69] = 0;
        QK[70] = 0;
        QK[71] = 0;
        QK[72] = 0;
        QK[73] = 0;
        QK[74] = 0;
        QK[75] = 0;
        QK[76] = 0;
        QK[77] = smw*t;
        QK[78] = 0;
        QK[79] = 0;
        QK[80] = 0;
        QK[81] = 0;
        QK[82] = 0;
        QK[83] = 0;
        QK[84] = 0;
        QK[85] = 0;
        QK[86] = 0;
        QK[87] = 0;
        QK[88] = smw*t;
        QK[89] = 0;
        QK[90] = 0;
        QK[91] = 0;
        QK[92] = 0;
        QK[93] = 0;
        QK[94] = 0;
        QK[95] = 0;
        QK[96] = 0;
        QK[97] = 0;
        QK[98] = 0;
        QK[99] = smw*t;

        // TMP and TMP2 are overwritten here, so nothing from earlier steps may still be needed in
        // them.
        MatrixOp.matrixMultiplyD(10,10,PHITWMAT,10,10,PK,TMP);
        MatrixOp.matrixMultiplyD(10,10,TMP,10,10,PHITWMATTRANSPOSED,TMP2);
        MatrixOp.matrixSumD(10,10,TMP2,QK,PKEST);

    }

    /**
     * Sets Rsa and Rsm each step: a variance near sa or sm when the readings look undisturbed, and
     * a very large one otherwise, which drives the gain for those three measurements towards zero.
     */
    public void variate_covariances (double g1, double g2, double g3, double h1, double h2, double h3, double inclination)
    {
        double q1q1 = _predictedState[0]*_predictedState[0];
        double q2q2 = _predictedState[1]*_predictedState[1];
        double q3q3 = _predictedState[2]*_predictedState[2];
        double q4q4 = _predictedState[3]*_predictedState[3];
        double q1 = _predictedState[0];
        double q2 = _predictedState[1];
        double q3 = _predictedState[2];
        double q4 = _predictedState[3];

        double sqrt = Math.sqrt(q4q4+q3q3+q2q2+q1q1);
        double g_l = Math.sqrt(g1*g1 + g2*g2 + g3*g3);

        //used last measures to verify acceleration
        double a1 = _accelerometer.lastElement().X;
        double a2 = _accelerometer.lastElement().Y;
        double a3 = _accelerometer.lastElement().Z;
        double m1 = _magnetometer.lastElement().X;
        double m2 = _magnetometer.lastElement().Y;
        double m3 = _magnetometer.lastElement().Z;

        double m_l, h_l;

        //verify is uniform acceleration movement
        double a_l;
        boolean doRsa = false;

        for (int i = 0; i < _accelerometer.size(); i++)
        {
            a_l = Math.sqrt(_accelerometer.get(i).X*_accelerometer.get(i).X + _accelerometer.get(i).Y*_accelerometer.get(i).Y + _accelerometer.get(i).Z*_accelerometer.get(i).Z);
            // Any single sample whose length differs from g_l by more than epsilon_a marks the
            // step. With g_l = 9.8, a sample of length 10.1 differs by 0.3 > 0.2 and triggers it.
            if (Math.abs(a_l - g_l) > epsilon_a) doRsa = true; //If some of the measurements on this time step is a non natural magnitude
        }
        if (doRsa)
        {
            Rsa = 99999999;
        }
        else
        {
            Rsa = sa;
        }

        // Applies the same quaternion transform to the accelerometer and magnetometer vectors and
        // divides their dot product by the two raw lengths. With a unit-length quaternion the
        // transform preserves angles, so acos below gives the angle between the two readings.
        double val = ((((q4q4+q3q3-q2q2-q1q1)*a3/sqrt) + 2*a1*(q2*q4+q1*q3)/sqrt + 2*a2*(q2*q3-q1*q4)/sqrt)*((q4q4+q3q3-q2q2-q1q1)*m3/sqrt + 2*m1*(q2*q4+q1*q3)/sqrt + 2*m2*(q2*q3-q1*q4)/sqrt) +
                ((q4q4-q3q3+q2q2-q1q1)*a2/sqrt + 2*a1*(q1*q2-q3*q4)/sqrt + 2*a3*(q1*q4+q2*q3)/sqrt)*((q4q4-q3q3+q2q2-q1q1)*m2/sqrt + 2*m1*(q1*q2-q3*q4)/sqrt + 2*m3*(q1*q4+q2*q3)/sqrt) +
                ((q4q4-q3q3-q2q2+q1q1)*a1/sqrt + 2*a2*(q3*q4+q1*q2)/sqrt + 2*a3*(q1*q3-q2*q4)/sqrt)*((q4q4-q3q3-q2q2+q1q1)*m1/sqrt + 2*m2*(q3*q4+q1*q2)/sqrt + 2*m3*(q1*q3-q2*q4)/sqrt))/(Math.sqrt(a1*a1+a2*a2+a3*a3)*Math.sqrt(m1*m1+m2*m2+m3*m3));
        val = Math.acos(val);

        // Both lengths are unnormalized: for example, m_l = 48 against h_l = 45 differs by 3,
        // which is inside epsilon_m = 10.
        m_l = Math.sqrt(m1*m1 + m2*m2 + m3*m3); //Magnitude of Magnetometer input
        h_l = Math.sqrt(h1*h1 + h2*h2 + h3*h3); //Magnitude of local magnetic field

        // Inclination is reported in degrees and 0.017453293 is pi/180. Gravity reads upward and
        // the field dips below the horizon, so at rest they are 90 degrees plus the dip apart. If
        // acos got an argument slightly outside [-1,1], val is NaN, every comparison fails and Rsm
        // takes the large value.
        if (Math.abs(m_l-h_l) < epsilon_m && Math.abs(val - (Math.PI/2 + inclination*0.017453293)) < epsilon_dip) //Verify if there is any magnetic distortions
        {
            Rsm = sm;
        }
        else
        {
            Rsm = 9999999.0;
        }
    }

    /**
     * Computes the measurement Jacobian FK at the predicted quaternion for the reference vectors g
     * and h, then the gain KGAIN = PKEST * FK^T * (FK * PKEST * FK^T + RK)^-1.
     */
    public void kalman_gain (double g1, double g2, double g3, double h1, double h2, double h3)
    {
        double q1 = _predictedState[0];
        double q2 = _predictedState[1];
        double q3 = _predictedState[2];
        double q4 = _predictedState[3];


        double t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15, t16, t17, t18, t19, t20, t21, t22, t23, t24, t25, t26, t27, t28, t29, t30, t31, t32, t33, t34, t35, t36, t37, t38, t39, t40, t41, t42, t43, t44, t45, t46;

        t1 = q1*q3;
        t2 = t1-q2*q4;
        t3 = q1*q1;
        t4 = q2*q2;
        t5 = q3*q3;
        t6 = q4*q4;
        t7 = Math.sqrt(t6+t5+t4+t3);
        // The t8 = 1/|q|^3 terms are the derivative of the 1/|q| factor that the measurement model
        // divides by.
        t8 = 1 / (t7*t7*t7);
        t9 = q1*q2;
        t10 = q3*q4+t9;
        t11 = -t4;
        t12 = -t5;
        t13 = t6+t12+t11+t3;
        t14 = 1 / t7;
        t15 = 2*g1*q1*t14;
        t16 = 2*g2*q2*t14;
        t17 = 2*g3*q3*t14;
        t18 = 2*g3*q1*t14;
        t19 = -2*g1*q3*t14;
        t20 = 2*g2*q4*t14;
        t21 = -2*g3*q2*t14;
        t22 = 2*g2*q3*t14;
        t23 = 2*g1*q4*t14;
        t24 = q2*q3;
        t25 = q1*q4+t24;
        t26 = t9-q3*q4;
        t27 = -t3;
        t28 = t6+t12+t4+t27;
        t29 = -2*g2*q1*t14;
        t30 = 2*g1*q2*t14;
        t31 = 2*g3*q4*t14;
        t32 = t24-q1*q4;
        t33 = q2*q4+t1;
        t34 = t6+t5+t11+t27;
        t35 = 2*h1*q1*t14;
        t36 = 2*h2*q2*t14;
        t37 = 2*h3*q3*t14;
        t38 = 2*h3*q1*t14;
        t39 = -2*h1*q3*t14;
        t40 = 2*h2*q4*t14;
        t41 = -2*h3*q2*t14;
        t42 = 2*h2*q3*t14;
        t43 = 2*h1*q4*t14;
        t44 = -2*h2*q1*t14;
        t45 = 2*h1*q2*t14;
        t46 = 2*h3*q4*t14;

        // Rows 0..2 differentiate the predicted gravity components and rows 3..5 the field
        // components; in each row the first four columns are quaternion derivatives.
        FK[0] = t17+t16+t15-g1*q1*t13*t8-2*g2*q1*t10*t8-2*g3*q1*t2*t8;
        FK[1] = -2*g3*q4*t14-2*g1*q2*t14+2*g2*q1*t14-g1*q2*t13*t8-2*g2*q2*t10*t8-2*g3*q2*t2*t8;
        FK[2] = t20+t19+t18-g1*q3*t13*t8-2*g2*q3*t10*t8-2*g3*q3*t2*t8;
        FK[3] = t23+t22+t21-g1*q4*t13*t8-2*g2*q4*t10*t8-2*g3*q4*t2*t8;
        // Column 4+r is 1 in row r (indices 4, 15, 26, 37, 48, 59) because each bias adds directly
        // to its own predicted measurement.
        FK[4] = 1;
        FK[5] = 0;
        FK[6] = 0;
        FK[7] = 0;
        FK[8] = 0;
        FK[9] = 0;
        FK[10] = t31+t30+t29-g2*q1*t28*t8-2*g1*q1*t26*t8-2*g3*q1*t25*t8;
        FK[11] = t17+t16+t15-g2*q2*t28*t8-2*g1*q2*t26*t8-2*g3*q2*t25*t8;
        FK[12] = -2*g1*q4*t14-2*g2*q3*t14+2*g3*q2*t14-g2*q3*t28*t8-2*g1*q3*t26*t8-2*g3*q3*t25*t8;
        FK[13] = t20+t19+t18-g2*q4*t28*t8-2*g1*q4*t26*t8-2*g3*q4*t25*t8;
        FK[14] = 0;
        FK[15] = 1;
        FK[16] = 0;
        FK[17] = 0;
        FK[18] = 0;
        FK[19] = 0;
        FK[20] = -2*g2*q4*t14+2*g1*q3*t14-2*g3*q1*t14-g3*q1*t34*t8-2*g1*q1*t33*t8-2*g2*q1*t32*t8;
        FK[21] = t23+t22+t21-g3*q2*t34*t8-2*g1*q2*t33*t8-2*g2*q2*t32*t8;
        FK[22] = t17+t16+t15-g3*q3*t34*t8-2*g1*q3*t33*t8-2*g2*q3*t32*t8;
        FK[23] = t31+t30+t29-g3*q4*t34*t8-2*g1*q4*t33*t8-2*g2*q4*t32*t8;
        FK[24] = 0;
        FK[25] = 0;
        FK[26] = 1;
        FK[27] = 0;
        FK[28] = 0;
        FK[29] = 0;
        FK[30] = t37+t36+t35-h1*q1*t13*t8-2*h2*q1*t10*t8-2*h3*q1*t2*t8;
        FK[31] = -2*h3*q4*t14-2*h1*q2*t14+2*h2*q1*t14-h1*q2*t13*t8-2*h2*q2*t10*t8-2*h3*q2*t2*t8;
        FK[32] = t40+t39+t38-h1*q3*t13*t8-2*h2*q3*t10*t8-2*h3*q3*t2*t8;
        FK[33] = t43+t42+t41-h1*q4*t13*t8-2*h2*q4*t10*t8-2*h3*q4*t2*t8;
        FK[34] = 0;
        FK[35] = 0;
        FK[36] = 0;
        FK[37] = 1;
        FK[38] = 0;
        FK[39] = 0;
        FK[40] = t46+t45+t44-h2*q1*t28*t8-2*h1*q1*t26*t8-2*h3*q1*t25*t8;
        FK[41] = t37+t36+t35-h2*q2*t28*t8-2*h1*q2*t26*t8-2*h3*q2*t25*t8;
        FK[42] = -2*h1*q4*t14-2*h2*q3*t14+2*h3*q2*t14-h2*q3*t28*t8-2*h1*q3*t26*t8-2*h3*q3*t25*t8;
        FK[43] = t40+t39+t38-h2*q4*t28*t8-2*h1*q4*t26*t8-2*h3*q4*t25*t8;
        FK[44] = 0;
        FK[45] = 0;
        FK[46] = 0;
        FK[47] = 0;
        FK[48] = 1;
        FK[49] = 0;
        FK[50] = -2*h2*q4*t14+2*h1*q3*t14-2*h3*q1*t14-h3*q1*t34*t8-2*h1*q1*t33*t8-2*h2*q1*t32*t8;
        FK[51] = t43+t42+t41-h3*q2*t34*t8-2*h1*q2*t33*t8-2*h2*q2*t32*t8;
        FK[52] = t37+t36+t35-h3*q3*t34*t8-2*h1*q3*t33*t8-2*h2*q3*t32*t8;
        FK[53] = t46+t45+t44-h3*q4*t34*t8-2*h1*q4*t33*t8-2*h2*q4*t32*t8;
        FK[54] = 0;
        FK[55] = 0;
        FK[56] = 0;
        FK[57] = 0;
        FK[58] = 0;
        FK[59] = 1;

        MatrixOp.matrixTransposeD(6,10,FK,FKT);

        // Row-major diagonal indices of a 6x6 matrix step by 7: 0, 7, 14 for Rsa and 21, 28, 35
        // for Rsm.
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

        //KGAIN = PKEST*FK'*(FK*PKEST*FK'+RK)^-1

        MatrixOp.matrixMultiplyD(6,10,FK,10,10,PKEST,TMP);
        MatrixOp.matrixMultiplyD(6,10,TMP,10,6,FKT,TMP2);
        MatrixOp.matrixSumD(6,6,TMP2,RK,TMP);    
        MatrixOp.matrixInverseD(6,TMP,TMP2);
        MatrixOp.matrixMultiplyD(10,10,PKEST,10,6,FKT,TMP);
        MatrixOp.matrixMultiplyD(10,6,TMP,6,6,TMP2,KGAIN);
    }

    /**
     * Corrects the prediction: the predicted measurements are the reference vectors passed through
     * the quaternion transform plus the bias terms, and the gain times the innovation is added to
     * the predicted state.
     */
    public void aposteriori_state_estimate (double a1, double a2, double a3, double m1, double m2, double m3, double g1, double g2, double g3, double h1, double h2, double h3)
    {
       double q1,q2,q3,q4;

        q1 = _predictedState[0];
        q2 = _predictedState[1];
        q3 = _predictedState[2];
        q4 = _predictedState[3];

        double q4q4, q3q3, q2q2, q1q1, sqrt;

        q4q4 = q4*q4;
        q3q3 = q3*q3;
        q2q2 = q2*q2;
        q1q1 = q1*q1;
        sqrt = Math.sqrt(q4q4+q3q3+q2q2+q1q1);

        // State entries 4..9 are added here as additive biases on the six measurement components.
        _measureStim[0] = (((q4q4-q3q3-q2q2+q1q1)*g1/sqrt) + 2*g2*(q3*q4+q1*q2)/sqrt + 2*g3*(q1*q3-q2*q4)/sqrt) + _predictedState[4];
        _measureStim[1] = (((q4q4-q3q3+q2q2-q1q1)*g2/sqrt) + 2*g1*(q1*q2-q3*q4)/sqrt + 2*g3*(q1*q4+q2*q3)/sqrt) + _predictedState[5];
        _measureStim[2] = (((q4q4+q3q3-q2q2-q1q1)*g3/sqrt) + 2*g1*(q2*q4+q1*q3)/sqrt + 2*g2*(q2*q3-q1*q4)/sqrt) + _predictedState[6];
        _measureStim[3] = (((q4q4-q3q3-q2q2+q1q1)*h1/sqrt) + 2*h2*(q3*q4+q1*q2)/sqrt + 2*h3*(q1*q3-q2*q4)/sqrt) + _predictedState[7];
        _measureStim[4] = (((q4q4-q3q3+q2q2-q1q1)*h2/sqrt) + 2*h1*(q1*q2-q3*q4)/sqrt + 2*h3*(q1*q4+q2*q3)/sqrt) + _predictedState[8];
        _measureStim[5] = (((q4q4+q3q3-q2q2-q1q1)*h3/sqrt) + 2*h1*(q2*q4+q1*q3)/sqrt + 2*h2*(q2*q3-q1*q4)/sqrt) + _predictedState[9];

        _measures[0] = a1;
        _measures[1] = a2;
        _measures[2] = a3;
        _measures[3] = m1;
        _measures[4] = m2;
        _measures[5] = m3;

        // The innovation goes into TMP, overwriting what kalman_gain left there; only KGAIN is
        // needed from that step.
        TMP[0] = _measures[0] - _measureStim[0];
        TMP[1] = _measures[1] - _measureStim[1];
        TMP[2] = _measures[2] - _measureStim[2];
        TMP[3] = _measures[3] - _measureStim[3];
        TMP[4] = _measures[4] - _measureStim[4];
        TMP[5] = _measures[5] - _measureStim[5];

        //_stateVector = (KGAIN*(_measures-_measureStim)) + _predictedState

        MatrixOp.matrixMultiplyD(10,6,KGAIN,6,1,TMP,TMP2);
        // The full 10-element result replaces _stateVector, biases included, before only the
        // quaternion part is renormalized.
        MatrixOp.matrixSumD(10,1,_predictedState,TMP2,_stateVector);

        //Normalization of quaternion
        double l = Math.sqrt((_stateVector[0]*_stateVector[0])+(_stateVector[1]*_stateVector[1])+(_stateVector[2]*_stateVector[2])+(_stateVector[3]*_stateVector[3]));
        _stateVector[0] /= l;
        _stateVector[1] /= l;
        _stateVector[2] /= l;
        _stateVector[3] /= l;

    }

    /**
     * Needs KGAIN and FK from kalman_gain and PKEST from the prediction, so it must run last in
     * the step; its result PK feeds the next prediction.
     */
    public void aposteriori_error_covariance_matrix ()
    {    
        //PK = (I - KGAIN*FK)*PKEST
        MatrixOp.matrixMultiplyD(10,6,KGAIN,6,10,FK,TMP);
        MatrixOp.matrixMultiplyD(10,10,TMP,10,10,PKEST,TMP2);
        MatrixOp.matrixDiffD(10,10,PKEST,TMP2,PK);
    }



}
