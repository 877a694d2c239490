/*
 * Shows the picture under an OK button with no crop window to drag, unlike the library's screen,
 * where the user moves one; OK saves the cropRect part as a PNG in the cache, where the library
 * defaults to JPEG, and cropRect is the whole picture unless code sets it.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/*
 * Stand-in for the image-cropper library's crop screen: shows the picture (picked first when none
 * was given), and Crop writes the part inside cropRect (the whole picture unless set) as a PNG in
 * the cache folder and returns its file Uri.
 */
public class CropImageActivity extends Activity {
    private static final int PICK = 1;
    private Bitmap bitmap;
    private ImageView preview;
    Rect cropRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        preview = new ImageView(this);
        Button crop = new Button(this);
        crop.setText(android.R.string.ok);
        crop.setOnClickListener(v -> finishCrop());
        root.addView(crop);
        root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK);
        } else {
            load(source);
        }
        preview.setImageBitmap(bitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        load(data.getData());
        preview.setImageBitmap(bitmap);
    }

    private void load(Uri source) {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap != null) {
            cropRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    void finishCrop() {
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(),
                    cropRect.height()).compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)));
        finish();
    }
}
