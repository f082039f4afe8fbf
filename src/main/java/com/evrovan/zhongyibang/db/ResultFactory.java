/*
 * Turns a read query's open Cursor into the result passed to DBCallBack.
 */
package com.evrovan.zhongyibang.db;

import android.database.Cursor;

/**
 * 回调函数
 *
 */
public interface ResultFactory {

	Object getResult(Cursor cursor);
}
