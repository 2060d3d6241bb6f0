/*
 * Fuses accelerometer, magnetometer and gyroscope input into orientation quaternions held in
 * Point4D fields as (w, x, y, z). Each accelerometer sample runs through an IIR low-pass, a
 * running median ordered by squared magnitude and a 21-entry mean, leaving a unit vector in
 * _accelerometer_averagefiltered. computeRotationQuaternion2 pushes one quaternion per call into a
 * 40-slot buffer, and the timer task started by resumeTimer averages that buffer every 30 ms into
 * _orientation_vector_from_magAcc. onNewGyroscopeData integrates rates onto _gyroscope_orientation
 * and reseeds it from that average when bCanDo is a multiple of 500. Once bCanDo passes 510 with
 * bGyroscope set, each tick blends both into _orientation_vector_final for getOrientation.
 */
package com.brasanex.geoloc;

import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;

import com.brasanex.util.MatrixOp;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class GeoLocSensorFusion {

    /**
     * Unit-length mean of the median buffer, rebuilt on every onNewAccelerometerValue call and
     * read by computeRotationAngles and computeRotationQuaternion.
     */
    public Point3D _accelerometer_averagefiltered = new Point3D();
    /**
     * Angles about x, y and z set by computeRotationAngles; left as they were on calls that hit
     * its degenerate-alignment cases.
     */
    public Point3D _orientation_angle_from_magAcc = new Point3D();

    /**
     * Written by computeAverageQuaternion on each timer tick and also by computeRotationAngles and
     * computeRotationQuaternion; the next tick that finds an eigenvector replaces whatever the
     * latter two wrote.
     */
    public Point4D _orientation_vector_from_magAcc = new Point4D();
    /**
     * Written only by fuseGyroscope, so it stays untouched until bCanDo passes 510 with bGyroscope
     * set.
     */
    public Point4D _orientation_vector_final = new Point4D();


    /**
     * Holds the results of EigenvalueDecomposition, which computeAverageQuaternion reads back
     * through getRealEigenvalues and getV right after the call.
     */
    private MatrixOp matrixsvd = new MatrixOp();
    /**
     * A java.util.Timer that has been canceled rejects new tasks, which is why resumeTimer builds
     * a new one instead of reusing this.
     */
    public Timer fuseTimer = new Timer();

    /**
     * Never set inside this class; callers set it to let the timer task run fuseGyroscope.
     */
    public boolean bGyroscope = false;
    /**
     * Count of timer ticks whose averaging produced an eigenvector; onNewGyroscopeData reseeds the
     * gyroscope quaternion whenever it is a multiple of 500 (including 0, before the first tick),
     * and fusion waits until it exceeds 510.
     */
    public int bCanDo = 0;

    /**
     * Integrated gyroscope orientation; every read and write of it is synchronized on this object.
     */
    public Point4D _gyroscope_orientation = new Point4D();
    public Point4D _gyroscope_orientation_delta = new Point4D();

    /**
     * Length of the raw, low-pass and orientation buffers; must stay at least 20 for the median
     * window and at least 11 for the filter's oldest tap.
     */
    public static final int NUMSAMPLE = 40;
    public static final int NUMMEDIANSAMPLE = 21;
    /**
     * Number of newest low-pass samples handed to computeMedianFilter, which returns index
     * MEDIANWINDOW/2+1 of its sorted copy, so the window must exceed that index (11 here).
     */
    public static final int MEDIANWINDOW = 20;

    /**
     * Count and running total of gyroscope magnitudes above the noise threshold; in this class
     * only onNewGyroscopeData changes them, and only upward.
     */
    public int rotatingSamples = 0;
    public double sum = 0;

    /**
     * Raw samples, oldest at index 0 and newest at NUMSAMPLE-1; shifting copies field values, so
     * each Point3D object keeps its slot.
     */
    public Vector < Point3D > _accelerometer = new Vector < Point3D >();
    /**
     * Same order as the raw buffer; w holds the squared length of x, y, z and is the median's sort
     * key.
     */
    public Vector < Point4D > _accelerometer_lowpassfiltered = new Vector <Point4D>();
    /**
     * Newest median at index 20. Zero entries add nothing to the mean's sum and the later
     * normalization removes scale, so the startup zeros do not bend the resulting direction.
     */
    public Vector < Point4D > _accelerometer_medianfiltered = new Vector<Point4D>();
    /**
     * Quaternions from computeRotationQuaternion2; every reader and writer locks on this Vector.
     */
    public Vector < Point4D > _magAccOrientation = new Vector<Point4D>();


    /**
     * Runs on the Timer's own thread, which is why the orientation fields it shares with the
     * public update methods are touched inside synchronized blocks.
     */
    class calculateFusedOrientationTask extends TimerTask
    {
        public void run() {
            computeAverageQuaternion();

            // bCanDo reaches 500 after 500 successful ticks (about 15 s at 30 ms); the gyroscope
            // reseed happens at that count, and the extra 10 ticks make fusion start only after
            // it.
            if (bGyroscope && bCanDo > 510) {
                fuseGyroscope();
            }
        }
    }

    /**
     * Fills every buffer to its full length with zeroed points, so the shifting code in the update
     * methods can index any slot from the first call.
     */
    public GeoLocSensorFusion(){
        int i;

        for (i=0;i<NUMSAMPLE;i++){

            _accelerometer.add(new Point3D());
            _accelerometer.get(i).X = 0;
            _accelerometer.get(i).Y = 0;
            _accelerometer.get(i).Z = 0;

            _accelerometer_lowpassfiltered.add(new Point4D());
            _accelerometer_lowpassfiltered.get(i).x = 0;
            _accelerometer_lowpassfiltered.get(i).y = 0;
            _accelerometer_lowpassfiltered.get(i).z = 0;
            _accelerometer_lowpassfiltered.get(i).w = 0;

        }

        synchronized (_magAccOrientation)
        {
            for (i = 0; i < NUMSAMPLE; i++)
            {
                _magAccOrientation.add(new Point4D());
                _magAccOrientation.get(i).x = 0;
                _magAccOrientation.get(i).y = 0;
                _magAccOrientation.get(i).z = 0;
                _magAccOrientation.get(i).w = 0;
            }
        }
        for (i=0;i<NUMMEDIANSAMPLE;i++){
            _accelerometer_medianfiltered.add(new Point4D());
            _accelerometer_medianfiltered.get(i).x = 0;
            _accelerometer_medianfiltered.get(i).y = 0;
            _accelerometer_medianfiltered.get(i).z = 0;
            _accelerometer_medianfiltered.get(i).w = 0;
        }

        _accelerometer_averagefiltered.X = 0;
        _accelerometer_averagefiltered.Y = 0;
        _accelerometer_averagefiltered.Z = 0;

        _orientation_angle_from_magAcc.X = 0;
        _orientation_angle_from_magAcc.Y = 0;
        _orientation_angle_from_magAcc.Z = 0;

        synchronized(_orientation_vector_from_magAcc) {
            _orientation_vector_from_magAcc.x = 0;
            _orientation_vector_from_magAcc.y = 0;
            _orientation_vector_from_magAcc.z = 0;
            _orientation_vector_from_magAcc.w = 0;
        }
    }

    /**
     * After this, only resumeTimer restarts updates.
     */
    public void stopTimer (){
        fuseTimer.cancel();
    }

    /**
     * Cancelling first means repeated calls never leave two timers driving the task; the first
     * tick comes after 1000 ms, then one every 30 ms at a fixed rate.
     */
    public void resumeTimer(){
        fuseTimer.cancel();
        fuseTimer = new Timer();
        fuseTimer.scheduleAtFixedRate(new calculateFusedOrientationTask(),1000, 30);
    }

    /**
     * Strict test: true only when val lies within 0.00001 of eq on either side; NaN never matches.
     */
    private boolean almostEqual(double val, double eq)
    {
        final double eps = 0.00001; // precision
        return val > eq - eps && val < eq + eps;
    }

    // Sorts the samples by squared magnitude (w) and picks the middle one
    private Point4D computeMedianFilter(Vector<Point4D> data)
    {
        // Insertion sort by w ascending; a sample whose w equals an earlier one goes after it, so
        // equal keys keep their input order. data must hold at least MEDIANWINDOW/2+2 entries, or
        // the final get throws.
        int i,j;
        Vector < Point4D > sorted = new Vector < Point4D > ();
        sorted.add(data.get(0));
        for (i=1; i<data.size(); i++) {
            boolean inserted = false;
            for (j=0;j< sorted.size(); j++)
            {
                if (data.get(i).w < sorted.get(j).w)
                {
                    sorted.insertElementAt(data.get(i),j);
                    inserted = true;
                    break;
                }
            }
            if (!inserted)
                sorted.add(data.get(i));
        }

        // With 20 inputs this returns the twelfth smallest by squared magnitude (index 11), as a
        // reference into the caller's data.
        return sorted.get(MEDIANWINDOW/2+1);
    }

    /**
     * Fills ax and by (each at least 3 long) with 2-pole Butterworth low-pass terms from a
     * pre-warped bilinear transform: ax gets the 1-2-1 binomial weights times gain, by the
     * recurrence terms with by[0] fixed at 1. Example: samplerate 100, cutoff 10 gives QcWarp ≈
     * 0.7265, gain ≈ 0.1485, ax ≈ (0.1485, 0.2969, 0.1485), by ≈ (1, −0.8282, 0.4220); both sets
     * sum to ≈ 0.5938, so the gain at DC is 1.
     */
    public void getLPCoefficientsButterworth2Pole(int samplerate, double cutoff, double[] ax, double[] by)
    {
        double SQRT2  = 1.4142135623730951;
            // QcRaw must stay below π/2, that is cutoff under samplerate/4, for the tangent to be
            // finite and positive.
            double QcRaw  = 2 * Math.PI * cutoff / samplerate; // Find cutoff frequency in [0..PI]
            double QcWarp = Math.tan(QcRaw); // Warp cutoff frequency

            double gain = 1 / (1+SQRT2/QcWarp + 2/(QcWarp*QcWarp));
            by[2] = (1 - SQRT2/QcWarp + 2/(QcWarp*QcWarp)) * gain;
            by[1] = (2 - 2 * 2/(QcWarp*QcWarp)) * gain;
            by[0] = 1;
            ax[0] = 1 * gain;
            ax[1] = 2 * gain;
            ax[2] = 1 * gain;
    }

    /**
     * Pushes one reading (data needs at least 3 entries) through the filter chain and rebuilds
     * _accelerometer_averagefiltered. The shifts must run before the new values are written,
     * because the filter reads previous outputs and inputs from slots 29 to 38, where they sit
     * only after each buffer has moved down one slot.
     */
    public void onNewAccelerometerValue(double [] data)
    {
        int i;

        for (i=0;i<NUMSAMPLE-1;i++)
        {
            _accelerometer.get(i).X = _accelerometer.get(i+1).X;
            _accelerometer.get(i).Y = _accelerometer.get(i+1).Y;
            _accelerometer.get(i).Z = _accelerometer.get(i+1).Z;
            _accelerometer_lowpassfiltered.get(i).x = _accelerometer_lowpassfiltered.get(i+1).x;
            _accelerometer_lowpassfiltered.get(i).y = _accelerometer_lowpassfiltered.get(i+1).y;
            _accelerometer_lowpassfiltered.get(i).z = _accelerometer_lowpassfiltered.get(i+1).z;
            _accelerometer_lowpassfiltered.get(i).w = _accelerometer_lowpassfiltered.get(i+1).w;
        }
        for (i=0;i<NUMMEDIANSAMPLE-1;i++)
        {
            _accelerometer_medianfiltered.get(i).x = _accelerometer_medianfiltered.get(i+1).x;
            _accelerometer_medianfiltered.get(i).y = _accelerometer_medianfiltered.get(i+1).y;
            _accelerometer_medianfiltered.get(i).z = _accelerometer_medianfiltered.get(i+1).z;
            _accelerometer_medianfiltered.get(i).w = _accelerometer_medianfiltered.get(i+1).w;
        }

        _accelerometer.get(NUMSAMPLE-1).X = data[0];
        _accelerometer.get(NUMSAMPLE-1).Y = data[1];
        _accelerometer.get(NUMSAMPLE-1).Z = data[2];

        // 10th-order IIR low-pass: feedback on the last ten outputs, binomial weights on the last eleven inputs
        _accelerometer_lowpassfiltered.get(NUMSAMPLE-1).x =
                data[0]*1 +
                (-0.0164796305 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 11).x +
                (5.9875896298 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 2).x +
        -16.672193323 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 3).x +
                28.2587879002 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 4).x +
        -32.1597564877 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 5).x +
                25.6017495971 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 6).x +
        -14.4056874262 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 7).x +
                5.6470743441 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 8).x +
        -1.473727937 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 9).x +
                0.2309193459 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 10).x)) +
                        10*_accelerometer.get(NUMSAMPLE-2).X +
                        45*_accelerometer.get(NUMSAMPLE-3).X +
                        120*_accelerometer.get(NUMSAMPLE-4).X +
                        210*_accelerometer.get(NUMSAMPLE-5).X  +
                        252*_accelerometer.get(NUMSAMPLE-6).X +
                        210*(_accelerometer.get(NUMSAMPLE-7).X)  +
                        120*(_accelerometer.get(NUMSAMPLE-8).X)  +
                        45*(_accelerometer.get(NUMSAMPLE-9).X)  +
                        10*(_accelerometer.get(NUMSAMPLE-10).X)  +
                        1*_accelerometer.get(NUMSAMPLE-11).X
               ;

        // Same recurrence as for x. The eleven input weights sum to 1024 and the ten feedback
        // coefficients to about 0.998276, so a constant input settles near 594,000 times its size;
        // only the direction is kept at the end, so this gain cancels out.
        _accelerometer_lowpassfiltered.get(NUMSAMPLE-1).y =
                data[1]*1 +
                (-0.0164796305 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 11).y +
                (5.9875896298 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 2).y +
        -16.672193323 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 3).y +
                28.2587879002 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 4).y +
        -32.1597564877 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 5).y +
                25.6017495971 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 6).y +
        -14.4056874262 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 7).y +
                5.6470743441 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 8).y +
        -1.473727937 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 9).y +
                0.2309193459 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 10).y)) +
                        10*_accelerometer.get(NUMSAMPLE-2).Y +
                        45*_accelerometer.get(NUMSAMPLE-3).Y +
                        120*_accelerometer.get(NUMSAMPLE-4).Y +
                        210*_accelerometer.get(NUMSAMPLE-5).Y  +
                        252*_accelerometer.get(NUMSAMPLE-6).Y +
                        210*(_accelerometer.get(NUMSAMPLE-7).Y)  +
                        120*(_accelerometer.get(NUMSAMPLE-8).Y)  +
                        45*(_accelerometer.get(NUMSAMPLE-9).Y)  +
                        10*(_accelerometer.get(NUMSAMPLE-10).Y)  +
                        1*_accelerometer.get(NUMSAMPLE-11).Y;

        _accelerometer_lowpassfiltered.get(NUMSAMPLE-1).z =
                data[2]*1 +
                (-0.0164796305 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 11).z +
                (5.9875896298 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 2).z +
        -16.672193323 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 3).z +
                28.2587879002 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 4).z +
        -32.1597564877 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 5).z +
                25.6017495971 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 6).z +
        -14.4056874262 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 7).z +
                5.6470743441 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 8).z +
        -1.473727937 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 9).z +
                0.2309193459 * _accelerometer_lowpassfiltered.get(NUMSAMPLE - 10).z)) +
        10*_accelerometer.get(NUMSAMPLE-2).Z +
        45*_accelerometer.get(NUMSAMPLE-3).Z +
        120*_accelerometer.get(NUMSAMPLE-4).Z +
        210*_accelerometer.get(NUMSAMPLE-5).Z  +
        252*_accelerometer.get(NUMSAMPLE-6).Z +
        210*(_accelerometer.get(NUMSAMPLE-7).Z)  +
        120*(_accelerometer.get(NUMSAMPLE-8).Z)  +
        45*(_accelerometer.get(NUMSAMPLE-9).Z)  +
        10*(_accelerometer.get(NUMSAMPLE-10).Z)  +
        1*_accelerometer.get(NUMSAMPLE-11).Z;

        // Squared length of the new filtered sample, the key computeMedianFilter sorts by.
        _accelerometer_lowpassfiltered.get(NUMSAMPLE-1).w =
                _accelerometer_lowpassfiltered.get(NUMSAMPLE-1).x*_accelerometer_lowpassfiltered.get(NUMSAMPLE-1).x +
                        _accelerometer_lowpassfiltered.get(NUMSAMPLE-1).y*_accelerometer_lowpassfiltered.get(NUMSAMPLE-1).y+
                        _accelerometer_lowpassfiltered.get(NUMSAMPLE-1).z*_accelerometer_lowpassfiltered.get(NUMSAMPLE-1).z;

        Vector < Point4D > data2;
        data2 = new Vector<Point4D>();

        // Newest first: i = 0 takes slot 39 and i = 19 takes slot 20.
        for (i=0;i<MEDIANWINDOW;i++) {
            data2.add(_accelerometer_lowpassfiltered.get(NUMSAMPLE-1-i));
        }

        // Copies values instead of keeping the returned reference, because that object belongs to
        // the low-pass buffer and its fields change on the next shift.
        Point4D medianresult = computeMedianFilter(data2);
        _accelerometer_medianfiltered.get(NUMMEDIANSAMPLE-1).x = medianresult.x;
        _accelerometer_medianfiltered.get(NUMMEDIANSAMPLE-1).y = medianresult.y;
        _accelerometer_medianfiltered.get(NUMMEDIANSAMPLE-1).z = medianresult.z;
        _accelerometer_medianfiltered.get(NUMMEDIANSAMPLE-1).w = medianresult.w;


        // Mean over all 21 median entries, including the one just added.
        _accelerometer_averagefiltered.X = 0;
        _accelerometer_averagefiltered.Y = 0;
        _accelerometer_averagefiltered.Z = 0;
        for (i=0;i<NUMMEDIANSAMPLE;i++)
        {
            _accelerometer_averagefiltered.X = _accelerometer_averagefiltered.X + _accelerometer_medianfiltered.get(i).x;
            _accelerometer_averagefiltered.Y = _accelerometer_averagefiltered.Y + _accelerometer_medianfiltered.get(i).y;
            _accelerometer_averagefiltered.Z = _accelerometer_averagefiltered.Z + _accelerometer_medianfiltered.get(i).z;
        }
        _accelerometer_averagefiltered.X = _accelerometer_averagefiltered.X / NUMMEDIANSAMPLE;
        _accelerometer_averagefiltered.Y = _accelerometer_averagefiltered.Y / NUMMEDIANSAMPLE;
        _accelerometer_averagefiltered.Z = _accelerometer_averagefiltered.Z / NUMMEDIANSAMPLE;

        // If every median is zero, for example after only zero readings, norm is 0 and the three
        // components become NaN; otherwise the result has unit length whatever the filter's gain.
        double norm = Math.sqrt(_accelerometer_averagefiltered.X*_accelerometer_averagefiltered.X+
                _accelerometer_averagefiltered.Y*_accelerometer_averagefiltered.Y+
                _accelerometer_averagefiltered.Z*_accelerometer_averagefiltered.Z);

            _accelerometer_averagefiltered.X = _accelerometer_averagefiltered.X / norm;
            _accelerometer_averagefiltered.Y = _accelerometer_averagefiltered.Y / norm;
            _accelerometer_averagefiltered.Z = _accelerometer_averagefiltered.Z / norm;

    }

    /**
     * Treats 0 (and NaN) as positive, so sign(x)*sqrt(...) callers get a non-negative value when x
     * is 0.
     */
    public double sign(double a)
    {
        return a < 0 ? -1 : 1;
    }

    /**
     * Hamilton product q1·q2 with arrays laid out as [w, x, y, z]. r must be a separate array,
     * since r[0] is written before q1 and q2 are read again. Example: q1 = (0,1,0,0), q2 =
     * (0,0,1,0) gives r = (0,0,0,1).
     */
    public void mult(double[] q1, double[] q2, double[] r)
    {
        r[0] = q1[0] * q2[0] - q1[1] * q2[1] - q1[2] * q2[2] - q1[3] * q2[3];
        r[1] = q1[0] * q2[1] + q1[1] * q2[0] + q1[2] * q2[3] - q1[3] * q2[2];
        r[2] = q1[0] * q2[2] - q1[1] * q2[3] + q1[2] * q2[0] + q1[3] * q2[1];
        r[3] = q1[0] * q2[3] + q1[1] * q2[2] - q1[2] * q2[1] + q1[3] * q2[0];
    }

    /**
     * Rotates 3-vector v as q·(0,v)·q̄ with the conjugate, which equals the inverse only for unit
     * q. All work goes through temporaries, so r may be the same array as v. Example: q = (√½, 0,
     * 0, √½) turns (1,0,0) into (0,1,0).
     */
    public void rotate(double[] q, double[] v, double[] r)
    {
        double[] tmp = new double[4];
        double[] _v = new double[4];
        double[] _r = new double[4];
        double[] _q = new double[4];

        _v[0] = 0; _v[1] = v[0]; _v[2] = v[1]; _v[3] = v[2];

        mult(q, _v, tmp);
        _q[0] = q[0]; _q[1] = -q[1]; _q[2] = -q[2]; _q[3] = -q[3];
        mult(tmp, _q, _r);
        r[0] = _r[1]; r[1] = _r[2]; r[2] = _r[3];
    }

    /**
     * r = q1·q2·q3; r must differ from q3, which the last mult reads while writing r.
     */
    public void compoundrotation(double [] q1, double [] q2,double [] q3, double [] r)
    {
        double [] tmp = new double[4];
        mult(q1,q2,tmp);
        mult(tmp,q3,r);
    }

    /**
     * r = q1·q2·q3·qalfa: qalfa, though passed first, is the rightmost factor. r must differ from
     * qalfa.
     */
    public void compoundrotation(double [] qalfa, double [] q1, double [] q2, double [] q3, double [] r)
    {
        double [] tmp = new double[4];
        double [] tmp2 = new double[4];
        mult(q1,q2,tmp);
        mult(tmp,q3,tmp2);
        mult(tmp2,qalfa,r);
    }

    /**
     * Averages the buffered quaternions as the eigenvector of the largest eigenvalue of M =
     * (1/N)·Σ q·qᵀ. Since q and −q give the same outer product, samples of either sign vote for
     * the same rotation; the result's own sign is whatever the decomposition returns.
     */
    public void computeAverageQuaternion()
    {
        double val[] = new double[4];
        double mat[][] = new double[4][4];
        int x,y,i;

        for (y=0;y<4;y++)
            for (x=0;x<4;x++)
                mat[x][y] = 0.0;
        synchronized (_magAccOrientation) {
            for (i = 0; i < _magAccOrientation.size(); i++) {

                val[0] = _magAccOrientation.get(i).w;
                val[1] = _magAccOrientation.get(i).x;
                val[2] = _magAccOrientation.get(i).y;
                val[3] = _magAccOrientation.get(i).z;

                for (y = 0; y < 4; y++) {
                    for (x = 0; x < 4; x++) {
                        // Dividing by the size scales every eigenvalue alike, so the chosen
                        // eigenvector does not change, and zero-filled startup slots add nothing
                        // to M.
                        mat[x][y] = mat[x][y] + val[y] * val[x] / _magAccOrientation.size();
                    }
                }
            }
        }
        // sel stays −1 only if no eigenvalue exceeds −9999.9, which includes all of them being
        // NaN; then the stored quaternion and bCanDo are left as they were.
        double max = -9999.9;
        int sel=-1;
        // The average quaternion is the eigenvector of the largest eigenvalue
        matrixsvd.EigenvalueDecomposition(mat,4);

        double eigval[] = matrixsvd.getRealEigenvalues();
        for (i=0;i<4;i++)
        {
            if (eigval[i]>max)
            {
                max = eigval[i];
                sel = i;
            }
        }

        synchronized (_orientation_vector_from_magAcc)
        {
            if (sel>=0) {

                // Columns of V are taken as eigenvectors, with row 0 as w.
                double eigvec[][] = matrixsvd.getV();
                _orientation_vector_from_magAcc.w = eigvec[0][sel];
                _orientation_vector_from_magAcc.x = eigvec[1][sel];
                _orientation_vector_from_magAcc.y = eigvec[2][sel];
                _orientation_vector_from_magAcc.z = eigvec[3][sel];

                // Rescaled to unit length before fuseGyroscope and the gyroscope reseed use it.
                double l = Math.sqrt(_orientation_vector_from_magAcc.w * _orientation_vector_from_magAcc.w +
                        _orientation_vector_from_magAcc.x * _orientation_vector_from_magAcc.x +
                        _orientation_vector_from_magAcc.y * _orientation_vector_from_magAcc.y +
                        _orientation_vector_from_magAcc.z * _orientation_vector_from_magAcc.z);

                _orientation_vector_from_magAcc.w = _orientation_vector_from_magAcc.w / l;
                _orientation_vector_from_magAcc.x = _orientation_vector_from_magAcc.x / l;
                _orientation_vector_from_magAcc.y = _orientation_vector_from_magAcc.y / l;
                _orientation_vector_from_magAcc.z = _orientation_vector_from_magAcc.z / l;

                bCanDo++;
            }
        }
    }

    /**
     * Integrates one rate vector over dT onto _gyroscope_orientation. When bCanDo is a multiple of
     * 500 it first overwrites that quaternion with the averaged magnetometer/accelerometer one,
     * pulling accumulated drift back to the reference every 500 ticks; while bCanDo sits on such a
     * value, every call copies it again.
     */
    public void onNewGyroscopeData(double [] value, double dT)
    {
        // The only nested locking in the class takes _orientation_vector_from_magAcc and then
        // _gyroscope_orientation; any new nested use must keep this order.
        synchronized (_orientation_vector_from_magAcc)
        {
            synchronized (_gyroscope_orientation) {
                if (bCanDo % 500 == 0) {
                    _gyroscope_orientation.x = _orientation_vector_from_magAcc.x;
                    _gyroscope_orientation.y = _orientation_vector_from_magAcc.y;
                    _gyroscope_orientation.z = _orientation_vector_from_magAcc.z;
                    _gyroscope_orientation.w = _orientation_vector_from_magAcc.w;
                }
            }
        }
        double [] un = new double[3];
        final double EPSILON = 0.000001;
        // Magnitudes up to 0.0117 count as no rotation, and the subtraction below also shortens
        // every larger turn by that amount.
        double noise = 0.0117;

        // Angular speed
        double omegaMagnitude = Math.sqrt(value[0]*value[0]+value[1]*value[1]+value[2]*value[2])-noise;

        // Below-threshold samples leave the orientation, rotatingSamples and sum untouched.
        if (omegaMagnitude < EPSILON)
        {
        }
        else
        {
            rotatingSamples++;
            sum = sum + omegaMagnitude;
            // The axis is the rate over its whole magnitude, so it has unit length.
            un[0] = value[0] / (omegaMagnitude + noise);
            un[1] = value[1] / (omegaMagnitude + noise);
            un[2] = value[2] / (omegaMagnitude + noise);

            // Example: value = (0, 0, 1.0117), dT = 0.02 gives magnitude 1.0, axis (0,0,1),
            // thetaOverTwo 0.01 and a delta of about w 0.99995, z 0.0099998.
            double thetaOverTwo = omegaMagnitude * dT / 2.0f;
            double sinThetaOverTwo = Math.sin(thetaOverTwo);
            double cosThetaOverTwo = Math.cos(thetaOverTwo);
            _gyroscope_orientation_delta.x = sinThetaOverTwo * un[0];
            _gyroscope_orientation_delta.y = sinThetaOverTwo * un[1];
            _gyroscope_orientation_delta.z = sinThetaOverTwo * un[2];
            _gyroscope_orientation_delta.w = cosThetaOverTwo;

            double [] q1 = new double[4];
            double [] q2 = new double[4];
            double [] r = new double[4];
            synchronized (_gyroscope_orientation)
            {
                q1[0] = _gyroscope_orientation.w; q1[1] = _gyroscope_orientation.x; q1[2] = _gyroscope_orientation.y; q1[3] = _gyroscope_orientation.z;
            }
            q2[0] = _gyroscope_orientation_delta.w; q2[1] = _gyroscope_orientation_delta.x; q2[2] = _gyroscope_orientation_delta.y; q2[3] = _gyroscope_orientation_delta.z;

            // Right-multiplying applies the step about an axis expressed in the frame already
            // reached.
            mult(q1,q2,r);

            synchronized (_gyroscope_orientation)
            {
                _gyroscope_orientation.w = r[0]; _gyroscope_orientation.x = r[1]; _gyroscope_orientation.y = r[2]; _gyroscope_orientation.z = r[3];
            }
            double a[] = new double[4];
            toEuler(r,a);
        }
    }


    /**
     * Builds a quaternion from two tilt angles taken from the filtered gravity vector and a
     * tilt-compensated heading from magnetic_data (at least 3 entries), treating the three angles
     * as a rotation vector. It writes _orientation_vector_from_magAcc directly, and the timer's
     * next averaging pass replaces that.
     */
    public void computeRotationAngles(double [] magnetic_data)
    {
        double Nx,Ny,Bx,By,l1,l2;

        l1 = Math.sqrt(_accelerometer_averagefiltered.X * _accelerometer_averagefiltered.X + _accelerometer_averagefiltered.Y * _accelerometer_averagefiltered.Y + _accelerometer_averagefiltered.Z * _accelerometer_averagefiltered.Z);
        l2 = Math.sqrt(magnetic_data[0] * magnetic_data[0] + magnetic_data[1] * magnetic_data[1] + magnetic_data[2] * magnetic_data[2]);

        Nx = _accelerometer_averagefiltered.X / l1;
        Ny = _accelerometer_averagefiltered.Y / l1;

        Bx = magnetic_data[0] / l2;
        By = magnetic_data[1] / l2;

        // With cosInc 0 and sinInc 1 the eight tests reduce to four cases, each within 0.00001:
        // the normalized x-y parts of gravity and field both along +x, both along −x, both along
        // −y, or gravity along −y with the field along +y. Those cases update nothing.
        double cosInc = 0.0;
        double sinInc = 1.0;

        // Skip degenerate alignments of gravity and magnetic field
        if ( (almostEqual(Nx,1) && almostEqual(Ny,0) && almostEqual(Bx,sinInc) && almostEqual(By,cosInc)) ||
                (almostEqual(Nx,1) && almostEqual(Ny,0) && almostEqual(Bx,sinInc) && almostEqual(By,-cosInc)) ||
                (almostEqual(Nx,0) && almostEqual(Ny,-1) && almostEqual(Bx,cosInc) && almostEqual(By,-sinInc)) ||
                (almostEqual(Nx,0) && almostEqual(Ny,-1) && almostEqual(Bx,-cosInc) && almostEqual(By,-sinInc)) ||
                (almostEqual(Nx,-1) && almostEqual(Ny,0) && almostEqual(Bx,-sinInc) && almostEqual(By,-cosInc)) ||
                (almostEqual(Nx,-1) && almostEqual(Ny,0) && almostEqual(Bx,-sinInc) && almostEqual(By,-cosInc)) ||
                (almostEqual(Nx,0) && almostEqual(Ny,-1) && almostEqual(Bx,-cosInc) && almostEqual(By,sinInc)) ||
                (almostEqual(Nx,0) && almostEqual(Ny,-1) && almostEqual(Bx,cosInc) && almostEqual(By,sinInc)))
        {

        }
        else {

            // atan2 on gravity's y and z keeps the full ±π range.
            _orientation_angle_from_magAcc.X = Math.atan2(_accelerometer_averagefiltered.Y, _accelerometer_averagefiltered.Z);
            double sinX = Math.sin(_orientation_angle_from_magAcc.X);
            double cosX = Math.cos(_orientation_angle_from_magAcc.X);
            // atan keeps this angle within ±π/2; a zero denominator gives ±π/2, or NaN when the
            // numerator is also zero.
            _orientation_angle_from_magAcc.Y = Math.atan(-_accelerometer_averagefiltered.X
                    /
                    (_accelerometer_averagefiltered.Y * sinX + _accelerometer_averagefiltered.Z * cosX));
            double sinY = Math.sin(_orientation_angle_from_magAcc.Y);
            double cosY = Math.cos(_orientation_angle_from_magAcc.Y);
            // Heading from the magnetic vector after undoing the two tilt angles just found.
            _orientation_angle_from_magAcc.Z = Math.atan2(magnetic_data[2] * sinX - magnetic_data[1] * cosX,
                    magnetic_data[0] * cosY + magnetic_data[1] * sinX * sinY + magnetic_data[2] * sinY * cosX);

            // Example: angles (0.3, 0.4, 0) give angle 0.5, w = cos 0.25 ≈ 0.9689, x ≈ 0.1484, y ≈
            // 0.1979. If all three angles are 0, angle is 0 and x, y, z become NaN while w is 1.
            double angle = Math.sqrt(_orientation_angle_from_magAcc.X * _orientation_angle_from_magAcc.X +
                    _orientation_angle_from_magAcc.Y * _orientation_angle_from_magAcc.Y + _orientation_angle_from_magAcc.Z * _orientation_angle_from_magAcc.Z);
            double fHalfAngle = 0.5 * angle;
            double fSin = Math.sin(fHalfAngle);

            synchronized (_orientation_vector_from_magAcc) {
                _orientation_vector_from_magAcc.w = Math.cos(fHalfAngle);
                _orientation_vector_from_magAcc.x = _orientation_angle_from_magAcc.X * fSin / angle;
                _orientation_vector_from_magAcc.y = _orientation_angle_from_magAcc.Y * fSin / angle;
                _orientation_vector_from_magAcc.z = _orientation_angle_from_magAcc.Z * fSin / angle;
            }
        }

    }

    /**
     * Android's getRotationMatrix fills a 16-entry matrix from the filtered gravity vector and the
     * caller's magnetic vector, which is then turned into a quaternion; like
     * computeRotationAngles, the result lasts only until the timer's next averaging pass.
     */
    public void computeRotationQuaternion(float[] magnetic_data)
    {
        float[] mR = new float[16];

        float [] gravity = new float[3];

        gravity[0] = (float) _accelerometer_averagefiltered.X;
        gravity[1] = (float) _accelerometer_averagefiltered.Y;
        gravity[2] = (float) _accelerometer_averagefiltered.Z;

        SensorManager.getRotationMatrix(mR, null, gravity, magnetic_data);

        synchronized (_orientation_vector_from_magAcc) {
            fromMatrixToQuaternion(mR,_orientation_vector_from_magAcc);
        }

    }

    /**
     * Derives one orientation from a magnetic vector mR, a vector mG and the reference field at
     * loc, and stores it as the newest buffered sample. qr (about x) and qe (about y) come from
     * mG's components; mR is turned by both and its horizontal part is compared with the reference
     * to get qa (about z). Both vectors need unit length for the square roots to stay real, and
     * when ye < 0.1 the caller's mR and mG arrays are rewritten.
     */
    public void computeRotationQuaternion2(double [] mR, double [] mG, Location loc)
    {
        // Shifting first leaves slot 39 holding a copy of the previous sample until the write at
        // the end, so an averaging pass in between sees that sample twice.
        synchronized (_magAccOrientation) {
            for (int i = 0; i < NUMSAMPLE-1; i++) {
                _magAccOrientation.get(i).x = _magAccOrientation.get(i + 1).x;
                _magAccOrientation.get(i).y = _magAccOrientation.get(i + 1).y;
                _magAccOrientation.get(i).z = _magAccOrientation.get(i + 1).z;
                _magAccOrientation.get(i).w = _magAccOrientation.get(i + 1).w;

            }
        }

        double[] qe = new double[4];
        double[] qr = new double[4];
        double[] qa = new double[4];
        double[] qalfa = new double[4];

        // Reference field at the given latitude and longitude, altitude 0 and the current time;
        // getX and getY below are its northward and eastward components.
        GeomagneticField geomagField = new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(), 0, System.currentTimeMillis());

        double zprod = mG[0];
        // Length of mG's y-z part when mG has unit length; |mG[0]| above 1 makes it NaN.
        double ye = Math.sqrt(1.0-zprod*zprod);
        double xe,wy,vx,wx;
        boolean doalfa = false;

        // Nearly vertical: pre-rotate by a small tilt to avoid the singularity
        if (ye < 0.1f)
        {
            // Taken when |mG[0]| exceeds about 0.995. qalfa is a unit quaternion with only w and y
            // parts, a rotation about y; mR and mG are turned by it in place, and the same qalfa
            // is folded into the final product.
            doalfa = true;
            qalfa[0] = 0.984807753;
            qalfa[1] = 0;
            qalfa[2] = 0.173648178;
            qalfa[3] = 0;

            double [] aux1 = new double[3];
            double [] aux2 = new double[3];
            rotate(qalfa,mR,aux1);
            rotate(qalfa,mG,aux2);
            mR[0] = aux1[0];
            mR[1] = aux1[1];
            mR[2] = aux1[2];
            mG[0] = aux2[0];
            mG[1] = aux2[1];
            mG[2] = aux2[2];

            zprod = mG[0];
            ye = Math.sqrt(1.0-zprod*zprod);
        }

        // Half-angle forms: qe turns about y by the angle whose cosine is ye, in the direction of
        // mG[0]'s sign. Example: mG = (0.6, 0, −0.8) gives ye 0.8, xe ≈ 0.9487, wy ≈ 0.3162.
        wy = sign(zprod)*Math.sqrt((1-ye)/2);
        xe = Math.sqrt((1+ye)/2);

        qe[0] = (xe);
        qe[1] = 0;
        qe[2] = (wy);
        qe[3] = 0;

        // With no y-z part there is nothing to turn about x, so vx 0 and wx 1 make qr the
        // identity, because sign(0)·√0 is 0.
        if (almostEqual(ye,0))
        {
            vx = 0;
            wx = 1;
        }
        else {
            // Continuing the example: vx is −0.0 and wx is 1, so qr is (1,0,0,0). wx outside [−1,
            // 1] would make the square roots below NaN.
            vx = -mG[1] / ye;
            wx = -mG[2] / ye;
        }

        // qr turns about x by the angle whose cosine is wx, in the direction of vx's sign.
        double sinHalf2 = sign(vx)*Math.sqrt((1-wx)/2);
        double cosHalf2 = Math.sqrt((1+wx)/2);

        qr[0] = (cosHalf2);
        qr[1] = (sinHalf2);
        qr[2] = 0;
        qr[3] = 0;

        double [] coso1 = new double[3];
        double [] mag = new double[3];
        rotate(qr,mR,coso1);
        rotate(qe,coso1,mag);

        // Only horizontal parts are compared: the reference (m1, m2) and the turned field's (x, y)
        // are each normalized, and a zero horizontal part gives NaN.
        double m1 = geomagField.getX();
        double m2 = geomagField.getY();
        double modm = Math.sqrt(m1*m1+m2*m2);
        double modmag = Math.sqrt(mag[0]*mag[0]+mag[1]*mag[1]);

        mag[0] = mag[0]/modmag;
        mag[1] = mag[1]/modmag;
        m1 = m1/modm;
        m2 = m2/modm;

        // mc is the dot product and ms the 2-D cross product mag × m. Example: mag (0,1) against
        // reference (1,0) gives mc 0 and ms −1, so xe ≈ 0.7071 and wy ≈ −0.7071.
        double mc = mag[0]*m1+mag[1]*m2;
        double ms = mag[0]*m2-mag[1]*m1;

        wy = sign(ms)*Math.sqrt((1-mc)/2);
        xe = Math.sqrt((1+mc)/2);

        qa[0] = (xe);
        qa[1] = 0;
        qa[2] = 0;
        qa[3] = (wy);

        // Replaces qa with qa·(k, 0, 0, −k), k = 0.707106781, a fixed rotation about z. Continuing
        // the example, qa becomes (0, 0, 0, −1).
        qa[0] = 0.707106781 * xe+ 0.707106781 * wy;
        qa[3] = - 0.707106781 * xe + 0.707106781 * wy;

        double [] aux = new double[4];
        // The stored sample is qa·qe·qr, or qa·qe·qr·qalfa after the pre-rotation, so a vector is
        // turned by qalfa first, then qr, qe and qa.
        if (doalfa) {
            compoundrotation(qalfa, qa, qe, qr, aux);
        } else
            compoundrotation(qa, qe, qr, aux);

        synchronized (_magAccOrientation) {
            _magAccOrientation.get(NUMSAMPLE - 1).w = aux[0];
            _magAccOrientation.get(NUMSAMPLE - 1).x = aux[1];
            _magAccOrientation.get(NUMSAMPLE - 1).y = aux[2];
            _magAccOrientation.get(NUMSAMPLE - 1).z = aux[3];
        }
    }

    // Weighted average of the magnetometer/accelerometer and gyroscope quaternions
    public void fuseGyroscope()
    {
        // Blends the magnetometer/accelerometer quaternion r0 (weight 0.2) with the gyroscope one
        // r1 (0.8) by the closed form for the unit q maximizing w0(r0·q)² + w1(r1·q)². a0 carries
        // the sign of r0·r1, so r0·a0 is the same for r0 and −r0 and the eigenvector's arbitrary
        // sign does not matter.
        double [] r0 = new double[4];
        double [] r1 = new double[4];
        double [] r2 = new double[4];
        synchronized (_orientation_vector_from_magAcc) {
            r0[0] = _orientation_vector_from_magAcc.w;
            r0[1] = _orientation_vector_from_magAcc.x;
            r0[2] = _orientation_vector_from_magAcc.y;
            r0[3] = _orientation_vector_from_magAcc.z;
        }
        synchronized (_gyroscope_orientation) {
            r1[0] = _gyroscope_orientation.w;
            r1[1] = _gyroscope_orientation.x;
            r1[2] = _gyroscope_orientation.y;
            r1[3] = _gyroscope_orientation.z;
        }
        double w0 = 0.2;
        double w1 = 1-w0;
        double r0r1, a0, a1, beta;

        // Examples: r0 = r1 gives beta 1, a0 0.4 and a1 1.6, so the result is r0; r0 orthogonal to
        // r1 gives beta 0.6, a0 0 and a1 1.2, so the result is r1.
        r0r1 = r0[0]*r1[0] + r0[1]*r1[1] + r0[2]*r1[2] + r0[3]*r1[3];
        beta = Math.sqrt(4*(w0*w1)*r0r1*r0r1+(w0-w1)*(w0-w1));
        a0 = 2*w0*r0r1;
        a1 = w1-w0+beta;

        r2[0] = r0[0]*a0+r1[0]*a1;
        r2[1] = r0[1]*a0+r1[1]*a1;
        r2[2] = r0[2]*a0+r1[2]*a1;
        r2[3] = r0[3]*a0+r1[3]*a1;

        // beta is reused as the length; a1 is at least 0.6, so the length is zero only when r1 is
        // all zeros, which makes the result NaN.
        beta = Math.sqrt(r2[0]*r2[0]+r2[1]*r2[1]+r2[2]*r2[2]+r2[3]*r2[3]);
        r2[0] = r2[0]/beta;
        r2[1] = r2[1]/beta;
        r2[2] = r2[2]/beta;
        r2[3] = r2[3]/beta;

        synchronized (_orientation_vector_final) {
            _orientation_vector_final.w = r2[0];
            _orientation_vector_final.x = r2[1];
            _orientation_vector_final.y = r2[2];
            _orientation_vector_final.z = r2[3];
        }
    }

    /**
     * Copies the fused quaternion into v as [w, x, y, z]; v needs at least 4 entries.
     */
    public void getOrientation(double [] v)
    {
        synchronized (_orientation_vector_final) {
            v[0] = _orientation_vector_final.w;
            v[1] = _orientation_vector_final.x;
            v[2] = _orientation_vector_final.y;
            v[3] = _orientation_vector_final.z;

        }
    }

    /**
     * Converts q = [w, x, y, z] to three angles in a[0..2]: a[1] is the asin of test = 2(wy − xz),
     * a[0] and a[2] come from atan2. Within 0.00001 of test = ±1 the general formulas break down,
     * so a[0] is fixed at 0 and a[2] takes the whole turn. Example: q = (√½, 0, √½, 0) gives test
     * 1, a[1] = π/2 and a[0] = a[2] = 0.
     */
    public void toEuler(double[] q, double[] a)
    {
        double sqw = q[0]*q[0];
        double sqx = q[1]*q[1];
        double sqy = q[2]*q[2];
        double sqz = q[3]*q[3];
        double test = 2.0 * (q[2]*q[0] - q[1]*q[3]);

        if (almostEqual(test,1.0))
        {
            a[2] = -2.0 * Math.atan2(q[1], q[0]);
            a[0] = 0.0;
            a[1] = Math.PI/2;
        }
        else if (almostEqual(test,-1.0))
        {
                a[2] = 2.0 * Math.atan2(q[1], q[0]);
                a[0] = 0.0;
                a[1] = -Math.PI/2;
        }
        else
        {
            // Example: the identity (1,0,0,0) gives test 0 and all three angles 0.
            a[2] = Math.atan2(2.0 * (q[1]*q[2] + q[3]*q[0]), sqx - sqy - sqz + sqw);
            a[0] = Math.atan2(2.0 * (q[2]*q[3] + q[1]*q[0]), -sqx - sqy + sqz + sqw);
            // Rounding can push test just past ±1 outside the 0.00001 window; clamping keeps asin
            // from returning NaN.
            if (test < -1.0) test=-1.0;
            if (test > 1.0) test=1;
            a[1] = Math.asin(test);
        }
    }



    /**
     * Converts the rotation part of a 4×4 matrix in 16 floats (diagonal at 0, 5, 10) to a unit
     * quaternion, choosing the branch by trace or by the largest diagonal entry so the divisor s
     * stays well away from zero. Example: the identity gives tr 4, s 4, w 1 and x = y = z = 0.
     */
    private void fromMatrixToQuaternion(float [] M, Point4D quat)
    {
    // One plus the 3×3 trace, which equals 4w² for a pure rotation, so s is 4|w| in the first
    // branch.
    double tr = M[0]+M[5]+M[10]+1.0f;
    double s;

    if (tr>0)
    {
        s=Math.sqrt(tr)*2;
        quat.x = (M[6]-M[9])/s;
        quat.y = (M[8]-M[2])/s;
        quat.z = (M[1]-M[4])/s;
        quat.w = 0.25*s;
    }
    else if ((M[0]>M[5])&&(M[0]>M[10]))
    {
        s=Math.sqrt(1.0f+M[0]-M[5]-M[10])*2;
        quat.x = 0.25*s;
        quat.y = (M[4]+M[1])/s;
        quat.z = (M[2]+M[8])/s;
        quat.w = (M[6]-M[9])/s;
    }
    else if (M[5] > M[10])
    {
        s=Math.sqrt(1.0+M[5]-M[0]-M[10])*2;
        quat.x = (M[4]+M[1])/s;
        quat.y = 0.25*s;
        quat.z = (M[9]+M[6])/s;
        quat.w = (M[8]-M[2])/s;
    }
    else
    {
        s=Math.sqrt(1.0+M[10]-M[0]-M[5])*2;
        quat.x = (M[8]+M[2])/s;
        quat.y = (M[9]+M[6])/s;
        quat.z = 0.25*s;
        quat.w = (M[1]-M[4])/s;
    }

        // Rescaled to unit length to absorb rounding in M.
        double norma = 1.0/Math.sqrt(quat.x*quat.x+quat.y*quat.y+quat.z*quat.z+quat.w*quat.w);
        quat.x = quat.x * norma;
        quat.y = quat.y * norma;
        quat.z = quat.z * norma;
        quat.w = quat.w * norma;
}

}
