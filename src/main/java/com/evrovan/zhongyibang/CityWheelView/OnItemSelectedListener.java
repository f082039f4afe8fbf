/*
 * Single-method callback that receives the integer index of a selected item.
 */
package com.evrovan.zhongyibang.CityWheelView;

public interface OnItemSelectedListener {
	void onItemSelected(int index);
}
