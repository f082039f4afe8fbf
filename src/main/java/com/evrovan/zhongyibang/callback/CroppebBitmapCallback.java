/*
 * A single shared image-load callback that replaces each loaded bitmap with the result of
 * BitmapUtils.getCroppedBitmap and ignores load failures.
 */
package com.evrovan.zhongyibang.callback;

import android.graphics.Bitmap;

import com.evrovan.zhongyibang.utils.BitmapUtils;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;

public class CroppebBitmapCallback implements NetWorkImageView.Callback {

	private static CroppebBitmapCallback croppebBitmapCallback;

	private CroppebBitmapCallback() {
	}

	@Override
	public Bitmap onLoadImageFinished(Bitmap bm) {

		return BitmapUtils.getCroppedBitmap(bm);
	}

	@Override
	public void onLoadImageFailed() {

	}

	/**
	 * The instance is created on the first call, and that same instance is returned on every call
	 * after it.
	 */
	public static CroppebBitmapCallback getInstance() {
		if (CroppebBitmapCallback.croppebBitmapCallback == null) {
			croppebBitmapCallback = new CroppebBitmapCallback();
		}
		return croppebBitmapCallback;
	}

}
