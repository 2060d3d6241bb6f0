package com.brasanex.geoloc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
	static double[] stim(double[] q, double[] g, double[] h) {
		double q1=q[0],q2=q[1],q3=q[2],q4=q[3];
		double q4q4=q4*q4,q3q3=q3*q3,q2q2=q2*q2,q1q1=q1*q1, sqrt=Math.sqrt(q4q4+q3q3+q2q2+q1q1);
		double[] r = new double[6];
		double[][] v = {g, h};
		for (int k=0;k<2;k++){ double g1=v[k][0],g2=v[k][1],g3=v[k][2];
		r[3*k] = (((q4q4-q3q3-q2q2+q1q1)*g1/sqrt) + 2*g2*(q3*q4+q1*q2)/sqrt + 2*g3*(q1*q3-q2*q4)/sqrt);
		r[3*k+1] = (((q4q4-q3q3+q2q2-q1q1)*g2/sqrt) + 2*g1*(q1*q2-q3*q4)/sqrt + 2*g3*(q1*q4+q2*q3)/sqrt);
		r[3*k+2] = (((q4q4+q3q3-q2q2-q1q1)*g3/sqrt) + 2*g1*(q2*q4+q1*q3)/sqrt + 2*g2*(q2*q3-q1*q4)/sqrt);}
		return r;
	}
	@Test
	public void probe() {
		double[] q = {0.3,0.2,0.4,0.84}; double[] g={0.1,0.2,0.97}; double[] h={0.6,0.1,0.7};
		GeoLocSensorFusionEKF e = new GeoLocSensorFusionEKF();
		GeoLocSensorFusionEKF2 e2 = new GeoLocSensorFusionEKF2();
		System.arraycopy(q,0,e._predictedState,0,4); System.arraycopy(q,0,e2._predictedState,0,4);
		e.kalman_gain(g[0],g[1],g[2],h[0],h[1],h[2]); e2.kalman_gain(g[0],g[1],g[2],h[0],h[1],h[2]);
		double[] base = stim(q,g,h);
		for (int j=0;j<4;j++){ double[] qq=q.clone(); qq[j]+=1e-6; double[] d=stim(qq,g,h);
			StringBuilder sb=new StringBuilder("PROBE col"+j+":");
			for (int i=0;i<6;i++) sb.append(String.format(" %.4f/%.4f/%.4f", (d[i]-base[i])/1e-6, e.FK[i*10+j], e2.FK[i*4+j]));
			System.out.println(sb);}
	}
}
