/*
 * Shows and replaces the photo stored with one expense row. onCreate reads expense_id from the
 * intent extras, sets up the toolbar and a hidden floating-button menu, and loads any saved image
 * blob through the content resolver. The camera and gallery buttons record their choice in
 * requestAction and start a permission chain (read storage, then write storage, then camera). Each
 * link either passes at once or resumes from onRequestPermissionsResult. At the end of the chain a
 * new timestamped file name goes to CropImageActivity. On an OK result the file held in the shared
 * `file` field is subsampled, shown, saved as PNG bytes in the row's image column, and deleted.
 */
package daldelor.com.travelcalculator.expense;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.Utility;
import daldelor.com.travelcalculator.data.TravelCalculatorContract;

public class ExpenseEditActivity extends AppCompatActivity{
    public final static int REQUEST_PLACE_PICKER = 3;

    /**
     * Activity request codes; the same values are kept in requestAction and sent as the
     * "pickImage" extra, so one number names both the picker and its result.
     */
    private final int REQUEST_GALLERY = 0;
    private final int REQUEST_CAMERA = 1;
    private final int REQUEST_CROP = 2;

    /**
     * Permission request codes, matched only in onRequestPermissionsResult; they share values with
     * the activity request codes, but the two callbacks are separate so they never meet.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 0;
    private final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 1;
    private final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 2;

    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView photoView;

    private FrameLayout fabLayout;
    private FloatingActionButton settingFab, cameraFab, galleryFab;
    /**
     * True exactly while fabLayout is visible; only showFab and hideFab change it, and the
     * settings button toggles on it.
     */
    private boolean fabStatus;

    /**
     * Which picker to launch once the camera permission is granted; set by a button before the
     * chain starts, because the chain may finish later in a permission callback.
     */
    private int requestAction;
    /**
     * The image file for the current pick, shared between the launch in callCamera/callGallery and
     * the decode in onActivityResult.
     */
    private File file;

    /**
     * -1 means no row to save into; savePhoto does nothing for this value.
     */
    long expense_id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_expense_edit);

        photoView = (ImageView) findViewById(R.id.photo);

        // The is_portrait resource decides whether the collapsing toolbar is looked up; in
        // landscape collapsingToolbar stays null, so showName repeats this check before touching
        // it.
        if (getResources().getBoolean(R.bool.is_portrait)) {
            collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            collapsingToolbar.setBackground(Utility.getBgColor(ExpenseEditActivity.this));
        } else {
            // Landscape starts with a black-tinted placeholder; loadPhoto or showView clear the
            // filter once a real image is shown.
            photoView.setColorFilter(Color.BLACK);
        }

        Bundle data = getIntent().getExtras();
        // getExtras must return a bundle here; if the key is absent Bundle.getLong yields 0, not
        // -1.
        expense_id = data.getLong("expense_id");

        // Starting file for the pick flow; callCamera and callGallery delete it if it exists and
        // replace it before any picker runs.
        file = new File(Environment.getExternalStorageDirectory(), "photo.png");
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // When the view carries the "photo" transition name, the postponed shared-element enter
        // transition is released now that the view is found.
        if(photoView.getTransitionName().equals("photo")){
            supportStartPostponedEnterTransition();
        }

        fabLayout = (FrameLayout) findViewById(R.id.fabLayout);

        settingFab = (FloatingActionButton) findViewById(R.id.settingFab);
        cameraFab = (FloatingActionButton) findViewById(R.id.camera_fab);
        galleryFab = (FloatingActionButton) findViewById(R.id.gallery_fab);

        cameraFab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Set before checkPermission because the chain may complete asynchronously and
                // must still know which picker to open.
                requestAction = REQUEST_CAMERA;
                // Both buttons enter the chain at read storage, so the gallery path also ends up
                // asking for the camera permission.
                checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });

        galleryFab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                requestAction = REQUEST_GALLERY;
                checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });

        settingFab.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (fabStatus){
                    hideFab();
                } else {
                    showFab();
                }
            }
        });
        // The menu starts hidden with fabStatus false, so the first settings tap shows it.
        hideFab();

        // Runs after expense_id is read and photoView is found, since it queries by that id and
        // draws into that view.
        loadPhoto();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        //get support actionbar
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation up ends the activity through the exit transition rather than a plain
                // finish.
                supportFinishAfterTransition();
                finishAfterTransition();
            }
        });
    }

    public void showName(String name){
        if( getResources().getBoolean(R.bool.is_portrait)) {
            collapsingToolbar.setTitle(name);
        } else {
            // Landscape mode...
            setTitle(name);
        }
    }

    /**
     * Uses INVISIBLE, so the menu keeps its layout space while hidden.
     */
    private void hideFab(){
        fabLayout.setVisibility(View.INVISIBLE);
        fabStatus = false;
    }

    private void showFab(){
        fabLayout.setVisibility(View.VISIBLE);
        fabStatus = true;
    }

    // ask permission first; storage read, then storage write, then camera
    private void checkPermission(String permission) {
        // Each granted permission calls this method again with the next one, so a single call
        // walks READ to WRITE to CAMERA to the picker. For example, if only CAMERA is missing,
        // READ passes, recurses to WRITE, which passes and recurses to CAMERA, which sends a
        // request with MY_PERMISSIONS_REQUEST_CAMERA and returns; the rest continues in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

                // With a rationale due, the hint is toasted and then the same permission is
                // requested anyway, so both branches end in a system request.
                if (permission.equals(Manifest.permission.CAMERA)) {
                    Log.d("ETB", "ExpenseEditActivity user not grant  permission CAMERA");
                    Toast.makeText( ExpenseEditActivity.this,
                            getString(R.string.permission_camera_hint),
                            Toast.LENGTH_LONG).show();
                    // After the hint the permission is asked for again.
                    ActivityCompat.requestPermissions(this, new String[]{permission}, MY_PERMISSIONS_REQUEST_CAMERA);
                } else if ( permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.d("ETB", "ExpenseEditActivity user not grant  permission READ_EXTERNAL_STORAGE");
                    Toast.makeText( ExpenseEditActivity.this,
                            getString(R.string.permission_storage_hint),
                            Toast.LENGTH_LONG).show();
                    // The storage branch serves both storage permissions, so the request code is
                    // picked from which one is being asked.
                    ActivityCompat.requestPermissions(this, new String[]{permission},
                            permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ? MY_PERMISSIONS_REQUEST_READ_STORAGE : MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                }

            } else {

                // No explanation needed, we can request the permission.
                if (permission.equals(Manifest.permission.CAMERA)) {
                    Log.d("ETB", "ExpenseEditActivity request permission CAMERA");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Log.d("ETB", "ExpenseEditActivity request permission READ_EXTERNAL_STORAGE");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_STORAGE);
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.d("ETB", "ExpenseEditActivityrequest permission WRITE_EXTERNAL_STORAGE");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                }

            }
        } else {
            // CAMERA is the last link; here the stored requestAction, not the permission, picks
            // the picker. Any other requestAction value launches nothing.
            if (permission.equals(Manifest.permission.CAMERA)) {
                Log.d("ETB", "ExpenseEditActivity PERMISSION_GRANTED CAMERA");
                if (requestAction == REQUEST_CAMERA) {
                    callCamera();
                } else if (requestAction == REQUEST_GALLERY) {
                    callGallery();
                }
            } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log.d("ETB", "ExpenseEditActivity PERMISSION_GRANTED READ_EXTERNAL_STORAGE");
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.d("ETB", "ExpenseEditActivity PERMISSION_GRANTED WRITE_EXTERNAL_STORAGE");
                checkPermission(Manifest.permission.CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each case repeats the granted branch of checkPermission: read leads to write, write
        // leads to camera, camera leads to the picker. A denial only shows a hint and ends the
        // chain; the user has to tap a button again to restart it from read storage.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("ETB", "grant camera permission, cll camera");
                    if (requestAction == REQUEST_CAMERA) {
                        callCamera();
                    } else if (requestAction == REQUEST_GALLERY) {
                        callGallery();
                    }
                } else {
                    Toast.makeText(ExpenseEditActivity.this,
                            getString(R.string.permission_camera_hint),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    Toast.makeText(ExpenseEditActivity.this,
                            getString(R.string.permission_storage_hint),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermission(Manifest.permission.CAMERA);
                } else {
                    Toast.makeText(ExpenseEditActivity.this,
                            getString(R.string.permission_storage_hint),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Deletes the previous file and makes a new name from the current time plus "_tc.jpg" in
     * external storage, so each pick gets a fresh name; only the name, not the full path, is
     * passed to CropImageActivity.
     */
    private void callCamera(){
        if (file != null && file.exists()) {
           file.delete();
        }
        file = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + "_tc.jpg");
        Log.d("ETB", "callCamera");
        Intent cropImageIntent = new Intent();
        cropImageIntent.setClass(ExpenseEditActivity.this, CropImageActivity.class);
        cropImageIntent.putExtra("pickImage", REQUEST_CAMERA);
        cropImageIntent.putExtra("fileName", file.getName());
        startActivityForResult(cropImageIntent, REQUEST_CAMERA);
    }

    /**
     * Same as callCamera except that the "pickImage" extra and the request code are
     * REQUEST_GALLERY, which is how CropImageActivity and onActivityResult tell the two apart.
     */
    private void callGallery(){
        if (file != null && file.exists()) {
            file.delete();
        }
        file = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + "_tc.jpg");
        Log.d("ETB", "callGallery");
        Intent cropImageIntent = new Intent();
        cropImageIntent.setClass(ExpenseEditActivity.this, CropImageActivity.class);
        cropImageIntent.putExtra("pickImage", REQUEST_GALLERY);
        cropImageIntent.putExtra("fileName", file.getName());
        startActivityForResult(cropImageIntent, REQUEST_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result is ignored, leaving the current photo and the file as they are.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GALLERY: {
                    try {
                        // Decodes from the path in the `file` field set when the picker was
                        // launched; any decode or display error is logged and swallowed.
                        Bitmap scaledBitmap = scaleBitmap(file.getPath());
                        showView(scaledBitmap);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        Log.d("ETB", "parse bitmap error:" + e);
                    }
                    }
                    break;
                case REQUEST_CAMERA: {
                    try {
                        Bitmap scaledBitmap = scaleBitmap(file.getPath());
                        showView(scaledBitmap);
                        if (file.exists()) {
                          file.delete();
                        }
                    } catch (Exception e) {
                        Log.d("ETB", "parse bitmap error:" + e);
                    }
                }
                break;
            }
        }
    }

    /**
     * Two decodes: the first reads only the dimensions, the second decodes pixels at the
     * power-of-two sample size found in between.
     */
    private Bitmap scaleBitmap(String imagePath) {
        int scale = 1;

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;

        // With inJustDecodeBounds no pixels are allocated and the return value is null; only
        // outWidth and outHeight are filled. If the file cannot be read these stay at -1, the loop
        // below never runs, scale stays 1, and the second decode returns null.
        BitmapFactory.decodeFile(imagePath, option);
        int width = option.outWidth;
        int height = option.outHeight;

        int wDesire = 100;
        int hDesire = 100;

        // Each halving of both sides doubles scale, stopping once either half would fall below
        // 100 pixels. For example, 800x600 gives 400x300 (scale 2), then 200x150 (scale 4), then
        // stops because 75 < 100.
        while((width / 2) >= wDesire && (height / 2) >= hDesire ) {
            scale *= 2;
            width /= 2;
            height /= 2;
        }

        // A fresh Options object so inJustDecodeBounds is false again; inSampleSize then makes the
        // decoder keep every scale-th pixel on each side, for example 4 turns 800x600 into
        // 200x150.
        option = new BitmapFactory.Options();
        option.inSampleSize = scale;
        Log.d("ETB", "scaleBitmap:" + imagePath + ", scale size:" + scale);
        return BitmapFactory.decodeFile(imagePath, option);
    }

    /**
     * Order matters: the bitmap is shown first, then saved to the row, then the file is deleted. A
     * null bitmap clears the view and then fails inside savePhoto, and that failure is logged
     * here.
     */
    private void showView(Bitmap scaledBitmap) {
        try {
            photoView.setColorFilter(null);
            photoView.setImageBitmap(scaledBitmap);
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoView.postInvalidate();
            savePhoto(scaledBitmap, expense_id);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e("ETB","show view Exception...." + e);
        }
    }

    /**
     * The bitmap is written as PNG into memory (the quality argument does not affect PNG) and
     * those bytes become the image column of the row whose _id matches; if no row matches, nothing
     * changes.
     */
    private void savePhoto(Bitmap scaledBitmap, long expense_id) {
        if (expense_id != -1) {
            // Bitmap to byte[]
            ByteArrayOutputStream base = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, base);
            byte[] bos = base.toByteArray();

            // insert the scaled photo, update the existed expense object table
            ContentValues updateValues = new ContentValues();
            updateValues.put("image", bos);
            getContentResolver().update(TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                    updateValues,
                    "_id=?",
                    new String[]{String.valueOf(expense_id)});
        }
    }

    /**
     * Queries every column of the row with this id; the cursor is used without a null check and
     * closed at the end.
     */
    private void loadPhoto() {
        Cursor cursor = getContentResolver().query(
                TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                null,
                "_id=?",
                new String[]{String.valueOf(expense_id)},
                null);

        Bitmap photoMap = null;

        // At most one row is read. With no row the view gets the black placeholder; with a row
        // whose image is null the view keeps the look set up in onCreate.
        if (cursor.moveToNext()) {

            byte[] bis;
            // find the photo
            try {
                // The column index is looked up by name on each call, so the provider must expose
                // a column called "image".
                if (!cursor.isNull(cursor.getColumnIndex("image"))) {
                    bis = cursor.getBlob(cursor.getColumnIndex("image"));
                    photoMap = BitmapFactory.decodeByteArray(bis, 0, bis.length);

                    photoView.setColorFilter(null);
                    photoView.setImageBitmap(photoMap);
                    photoView.postInvalidate();
                    photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } catch (Exception e) {
                Log.e("ETB","image byte array error:" + e);
            }

        }else{
            photoView.setColorFilter(Color.BLACK);
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Closed on every path, since exceptions inside the row branch are caught above.
        cursor.close();
    }
}
