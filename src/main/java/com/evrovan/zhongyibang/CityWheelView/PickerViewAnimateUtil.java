/*
 * Maps a gravity constant to a slide animation resource: bottom gravity gives the slide-in or
 * slide-out resource, and any other gravity gives -1.
 */
package com.evrovan.zhongyibang.CityWheelView;

import android.view.Gravity;

import com.zenmerix.patient.R;

public class PickerViewAnimateUtil {
	private static final int INVALID = -1;

	public static int getAnimationResource(int gravity, boolean isInAnimation) {

		switch (gravity) {
		case Gravity.BOTTOM:
			return isInAnimation ? R.anim.slide_in_bottom
					: R.anim.slide_out_bottom;

		default:
			// Callers must check for -1 before using the result as a resource id.
			return INVALID;

		}

	}

}
