/*
 * Holds one touch pointer's position and id for the spring model's touch calls.
 */
package com.solmedex.wobblemagic.engine;

import android.graphics.PointF;

public class CTouchEvent {
	
	public PointF curPt = new PointF(0, 0);
	public int id = 0;
	
	public CTouchEvent() {
		if (curPt == null)
			curPt = new PointF(0,0);
		id = 0;
	}

}
