package daldelor.com.travelcalculator.expense;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Picks a picture from the gallery (extra pickImage 0) or the camera (1), crops it to a centred
 * square and writes it as JPEG to fileName on external storage for ExpenseEditActivity.
 */
public class CropImageActivity extends AppCompatActivity {
    private static final int PICK_GALLERY = 0;
    private static final int PICK_CAMERA = 1;
    private static final int MAX_SIZE = 512;

    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileName = getIntent().getStringExtra("fileName");
        if (savedInstanceState == null) {
            int pickImage = getIntent().getIntExtra("pickImage", PICK_GALLERY);
            Intent intent;
            if (pickImage == PICK_CAMERA) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
            }
            startActivityForResult(intent, pickImage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int result = RESULT_CANCELED;
        if (resultCode == RESULT_OK && data != null) {
            try {
                Bitmap bitmap;
                if (requestCode == PICK_CAMERA) {
                    // Without EXTRA_OUTPUT the camera returns a thumbnail in "data".
                    bitmap = (Bitmap) data.getExtras().get("data");
                } else {
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
                int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                        (bitmap.getHeight() - size) / 2, size, size);
                if (size > MAX_SIZE) {
                    square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
                }
                FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), fileName));
                square.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                result = RESULT_OK;
            } catch (Exception e) {
                Log.e("ETB", "crop image error:" + e);
            }
        }
        setResult(result);
        finish();
    }
}
