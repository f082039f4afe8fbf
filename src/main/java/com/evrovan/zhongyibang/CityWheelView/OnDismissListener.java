/*
 * Single-method callback that receives an arbitrary object when something is dismissed.
 */
package com.evrovan.zhongyibang.CityWheelView;

public interface OnDismissListener {
	public void onDismiss(Object o);
}
