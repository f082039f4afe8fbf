/*
 * Decodes the picture at the intent's data Uri and shows it. On OK it writes a centred square of
 * it, scaled to the requested size, as a JPEG to the EXTRA_OUTPUT Uri. Any failure to read or
 * decode finishes at once with RESULT_CANCELED, so save() only runs with a decoded source.
 */
package com.evrovan.zhongyibang.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.evrovan.zhongyibang.utils.IOUtil;
import com.zenmerix.patient.R;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The crop screen of CropImageIntentBuilder's request: shows the source picture; OK writes its
 * centred square, scaled to outputX x outputY, as a JPEG to the output Uri (RESULT_OK); cancel
 * answers RESULT_CANCELED.
 */
public class ZhongYiBangCropImage extends Activity implements View.OnClickListener {

    private Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        try {
            // Reads the whole stream into memory before decoding; bytes the decoder can't parse
            // leave source null.
            byte[] data = IOUtil.readFromInputStream(getContentResolver().openInputStream(getIntent().getData()));
            source = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(source);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // save() runs only for the OK button, and a false result from it still answers
        // RESULT_CANCELED.
        if (v.getId() == R.id.save && save()) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private boolean save() {
        // The square's side is the shorter edge, centred along the longer one: a 400 by 300 source
        // gives size 300 and offsets 50 and 0.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2,
                size, size);
        // A missing outputX or outputY keeps the square's own size, so there is no scaling along
        // that axis.
        Bitmap cropped = Bitmap.createScaledBitmap(square, getIntent().getIntExtra("outputX", size),
                getIntent().getIntExtra("outputY", size), true);
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            // JPEG quality is 90; compress returns false when it couldn't write, and that becomes
            // RESULT_CANCELED.
            return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }
}
