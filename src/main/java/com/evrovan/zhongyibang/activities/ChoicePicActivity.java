/*
 * Gets a picture into a new file in app storage, either by letting the camera write there or by
 * copying the album's choice into it. It answers with the file's path only when the file ends up
 * non-empty. onCreate names the file and launches the picker; onActivityResult copies when needed,
 * checks the file and always finishes.
 */
package com.evrovan.zhongyibang.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.evrovan.zhongyibang.utils.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picks a picture from the album, or takes one with the camera when "from_camra" is true, and
 * answers its file path as "pic_path" with result code 200.
 */
public class ChoicePicActivity extends Activity {

    public static final int RESULT_PICKED = 200;
    private static final int ALBUM = 1;
    private static final int CAMERA = 2;

    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = getExternalFilesDir(null);
        // Uses external app files when available, otherwise internal files; the time stamp gives
        // each launch its own file name.
        picture = new File(dir != null ? dir : getFilesDir(), "pic_" + System.currentTimeMillis() + ".jpg");
        if (getIntent().getBooleanExtra("from_camra", false)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes straight into the file, so that branch needs no copying.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
            startActivityForResult(intent, CAMERA);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, ALBUM);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == ALBUM && data != null && data.getData() != null) {
            // An album result comes as a content Uri, so its stream is read in full and written
            // into the file.
            try (FileOutputStream out = new FileOutputStream(picture)) {
                out.write(IOUtil.readFromInputStream(getContentResolver().openInputStream(data.getData())));
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy leaves no partial file, so the length check below answers
                // canceled.
                picture.delete();
            }
        }
        // Covers both branches: a camera that saved nothing or a cancelled pick leaves a missing
        // or empty file, whose length is 0.
        if (resultCode == RESULT_OK && picture.length() > 0) {
            setResult(RESULT_PICKED, new Intent().putExtra("pic_path", picture.getAbsolutePath()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
