/*
 * Generic data source for a wheel: item count, item by index, and reverse lookup of an item's
 * index.
 */
package com.evrovan.zhongyibang.CityWheelView;

public interface WheelAdapter<T> {

	int getItemsCount();

	T getItem(int index);

	int indexOf(T o);

}
