/*
 * Adapts raw network responses into JSON for a ResponseCallBack. The byte body is decoded as UTF-8
 * and parsed, and its root object is passed on with the request code. A response whose code is
 * "error" with errno "15" instead shows a login-again toast and logs the user out, and the wrapped
 * callback is not called. Plain and secure task results take the same path.
 */
package com.evrovan.zhongyibang.callback;

import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.async.AsyncSecureNetWorkTask;
import com.evrovan.zhongyibang.utils.DefaultGsonUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.zenmerix.patient.R;

public class MSZYResponseCallBack implements AsyncNetWorkTask.Callback,
		AsyncSecureNetWorkTask.Callback {

	private ResponseCallBack callBack;

	public MSZYResponseCallBack(ResponseCallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public void onSuccess(byte[] response, int requestCode) {
		// Any error while decoding, while parsing, or thrown by the wrapped callback is handed to
		// the wrapped callback's onFailure.
		try {
			String json = new String(response, "utf-8");
			JsonParser parser = new JsonParser();
			JsonElement root = parser.parse(json);
			// getAsJsonObject throws when the root is not an object, for example a JSON array, and
			// that error reaches onFailure.
			JsonObject rootObject = root.getAsJsonObject();
			String code = DefaultGsonUtil.getAsString(rootObject, "code", null);
			if (code != null && "error".equals(code)) {
				String error = DefaultGsonUtil.getAsString(rootObject, "errno",
						null);
				if ("15".equals(error)) {
					Toast.makeText(ZhongYiBangApplication.getInstance()
							.getApplicationContext(), R.string.login_again, Toast.LENGTH_SHORT)
							.show();
					ZhongYiBangUtil.LogOut(ZhongYiBangApplication
							.getInstance().getApplicationContext());
					return;
				}
			}
			// When no callback was given, both successes and failures are dropped.
			if (callBack != null) {
				callBack.onSuccess(rootObject, requestCode);
			}

		} catch (Throwable throwable) {
			if (callBack != null) {
				callBack.onFailure(throwable, requestCode);
			}
		}

	}

	@Override
	public void onFailure(Throwable t, int requestCode) {
		if (callBack != null) {
			callBack.onFailure(t, requestCode);
		}
	}

	@Override
	public void onSecureTaskSuccess(byte[] response, int requestCode) {
		onSuccess(response, requestCode);

	}

	@Override
	public void onSecureTaskFailure(Throwable t, int requestCode) {
		onFailure(t, requestCode);
	}

}
