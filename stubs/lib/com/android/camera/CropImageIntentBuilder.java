package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the crop library's intent builder (not served by a registry): it builds the crop
 * request that the app's own crop screen answers (action CROP, in this package).
 */
public class CropImageIntentBuilder {
    public static final String ACTION_CROP = "com.android.camera.action.CROP";

    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private int outlineColor;
    private Uri sourceImage;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setOutlineColor(int color) {
        this.outlineColor = color;
        return this;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(ACTION_CROP);
        intent.setPackage(context.getPackageName());
        intent.setData(sourceImage);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("outlineColor", outlineColor);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        return intent;
    }
}
