/*
 * Runs one of two storage screens, chosen by the launching intent. The export screen copies the
 * app's database file to external storage and then offers it for email. The import screen scans
 * external storage for files named tc.db and copies the chosen one over the app's database. Every
 * storage action goes through checkPermission, which keeps the pending action in CALL_TYPE while
 * the write and read permissions are asked for in turn, then hands it to moveData. The scan runs
 * on a background thread and posts back through a Handler, and each copy reports success through a
 * Handler passed to DataUtil.moveFile.
 */
package daldelor.com.travelcalculator.data;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.trip.TripHelper;

public class DataBackupActivityFragment extends Fragment {

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult, so the
     * two must stay distinct.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 1;
    private final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 2;

    /**
     * First holds the intent's screen selector (1 export, 2 import, anything else closes the
     * activity). checkPermission then overwrites it with the pending action code, so the action
     * survives the permission dialog and can be replayed from onRequestPermissionsResult.
     */
    private int CALL_TYPE;
    private CheckBox autoExportCheckBox;
    private TextView lastExportTime;
    private ListView listView;
    private ProgressBar progressBar;
    private Button moveToSDBtn;
    private Button moveToAPPBtn;
    private DataImportListAdapter dataImportListAdapter;
    /**
     * Assigned by the background scan thread and read by the UI-thread callback only after the
     * scan posts its message.
     */
    private ArrayList<File> files;

    /**
     * Action codes stored in CALL_TYPE and dispatched by moveData: SEARCH_FILE starts the scan,
     * and the other two copy the database out or in.
     */
    private final int MOVE_TO_SDCARD = 1;
    private final int MOVE_TO_APP = 2;
    private final int SEARCH_FILE = 3;

    /**
     * Row checkbox ticked last in the import list, kept so the next click can untick it and leave
     * one visible selection.
     */
    private CheckBox tmpCheckBox;
    /**
     * Import source picked in the list; it stays null until a row is clicked, and moveFileToAPP
     * answers null with a toast.
     */
    private File selectFile;
    private TextView emptyView;

    public DataBackupActivityFragment() {
    }

    /**
     * Set by onDestroy and read by the scan thread, hence volatile. It makes the recursive scan
     * break out early and suppresses the result message; the scan thread and onCreateView both
     * reset it to false.
     */
    private volatile boolean stopSearch = false;
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSearch = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The extra defaults to 0 when absent, which falls through to finishing the activity.
        CALL_TYPE = getActivity().getIntent().getIntExtra("CALL_TYPE", 0);
        stopSearch = false;
        View rootView = null;
        if (CALL_TYPE == 1) {
            rootView = inflater.inflate(R.layout.fragment_data_backup, container, false);

            autoExportCheckBox = (CheckBox) rootView.findViewById(R.id.autoExportCheckBox);
            lastExportTime = (TextView) rootView.findViewById(R.id.lastExportTime);

            // The checkbox mirrors the stored auto-backup flag, and each toggle writes straight
            // back through TripHelper; DataUtil.saveFile reads the same flag.
            autoExportCheckBox.setChecked(TripHelper.getInstance().isAutoBackup());

            autoExportCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    TripHelper.getInstance().setAutoBackup(getActivity(), isChecked);
                }
            });

            refreshExportUI();

            moveToSDBtn = (Button) rootView.findViewById(R.id.moveToSDBtn);
            moveToSDBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, MOVE_TO_SDCARD);
                }
            });
        } else if (CALL_TYPE == 2) {
            rootView = inflater.inflate(R.layout.fragment_data_import, container, false);
            moveToAPPBtn = (Button) rootView.findViewById(R.id.moveToAPPBtn);
            listView = (ListView) rootView.findViewById(R.id.listView);
            progressBar= (ProgressBar) rootView.findViewById(R.id.progressBar);
            emptyView= (TextView) rootView.findViewById(R.id.data_import_empty);

            // Single choice is emulated by hand: the previous row's checkbox is unticked, the
            // clicked row's is ticked, and the adapter item at that position becomes selectFile.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("ETB", "click index:"+position);
                    if (tmpCheckBox != null) {
                        tmpCheckBox.setChecked(false);
                    }
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.fileCheckBox);
                    tmpCheckBox = checkBox;
                    checkBox.setChecked(true);
                    selectFile = (File) dataImportListAdapter.getItem(position);
                }
            });

            moveToAPPBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, MOVE_TO_APP);
                }
            });
            // Init ListView UI, need to read permission for find file.
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SEARCH_FILE);
        } else {
            // Any other CALL_TYPE closes the activity and leaves rootView null, so the ad lookup
            // below throws inside its try, is only logged, and null is returned as the view.
            getActivity().finish();

        }
        initAdmob(rootView);
        return rootView;
    }

    /**
     * Shows and loads the banner ad; any exception, including a missing adView, is caught and
     * logged so the screen still appears.
     */
    private void initAdmob(View rootView) {
        try {
            AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            Log.e("ETB", "ad banner load failed:" + e);
        }
    }

    /**
     * Starts the tc.db scan of external storage on a new thread. The Handler is created on the
     * calling thread, which is the UI thread in every call path shown, so handleMessage runs there
     * and may touch the views after the scan posts message 0.
     */
    private void initDataImportUI() {
        // Build call back, for UI update.
        final Handler callback = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The search may end after the user left the screen.
                if (getActivity() == null) return;
                progressBar.setVisibility(View.GONE);
                // An empty result shows the empty-state text; the adapter is still set, with zero
                // rows.
                if (files.size() == 0){
                    emptyView.setVisibility(View.VISIBLE);
                }
                dataImportListAdapter = new DataImportListAdapter(getActivity(), files);
                listView.setAdapter(dataImportListAdapter);
            }
        };

        // Build call back thread.
        Thread searchFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole tree under the external storage root is walked, which can take a
                // while; searchFile checks stopSearch as it goes.
                files = searchFile(Environment.getExternalStorageDirectory());  // Search file on sdcard.
                if (stopSearch){ // Check if need to stop this thread.
                    Log.d("ETB", "searchFileThread had interrupted");
                    // Resetting the flag lets a later scan run, and skipping the message keeps the
                    // callback away from a destroyed fragment's views.
                    stopSearch = false;
                } else {
                    callback.sendEmptyMessage(0);
                }
            }
        });
        searchFileThread.start();
    }

    /**
     * Shows the export file's last-modified time as yyyy-MM-dd HH:mm:ss, or the "not yet" string
     * when no export file exists. It is called when the view is built and again after each
     * successful export.
     */
    private void refreshExportUI() {
        File sdcardFile = new File(TravelCalculatorDbHelper.externalStorageFilePath);
        //设置日期格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        try {
            if (sdcardFile.exists()) {
                Date date = new Date(sdcardFile.lastModified());
                String dateString = dateFormat.format(date);
                lastExportTime.setText(getString(R.string.data_export_lastModifiedTime, dateString));
            } else {
                lastExportTime.setText(getString(R.string.data_export_lastModifiedTime, getString(R.string.data_export_not_yet)));
            }
        } catch (Exception e) {
            Log.e("ETB", "parse date data error:" + e);
        }
    }

    /**
     * Runs the pending action once permissions are in place. Before a copy, it tries to create the
     * export directory; mkdir makes only the last path segment, and a failure is only logged. For
     * the export, a missing directory then makes the copy fail inside moveFile, which logs the
     * error and sends no success message.
     */
    private void moveData(int type){
        // Create the daldelor folder if it does not exist yet.
        if (type == SEARCH_FILE){
            initDataImportUI();
        } else {
            File externalFile = new File(TravelCalculatorDbHelper.externalStorageDirPath);
            if (!externalFile.isDirectory()) {
                Log.d("ETB", "daldelor not exist");
                if (externalFile.mkdir()) {
                    Log.d("ETB", "mkdir daldelor success");
                } else {
                    Log.d("ETB", "mkdir daldelor failed");
                }
            } else {
                Log.d("ETB", "daldelor exist");
            }
            if (type == MOVE_TO_SDCARD) {
                moveFileToSDCard();
            } else if (type == MOVE_TO_APP){
                moveFileToAPP(selectFile);
            }
        }
    }
    /**
     * Copies the app's internal database file out to the export path. moveFile runs synchronously
     * on this thread and posts message 0 on success; the handler then toasts, refreshes the
     * last-export time and opens the email chooser. A failed copy posts nothing, so none of that
     * follows.
     */
    private void moveFileToSDCard() {
        Log.d("ETB", "moveFileToSDCard internal:/data/data/daldelor.com.travelcalculator/databases/tc.db");
        Log.d("ETB", "moveFileToSDCard external:" + TravelCalculatorDbHelper.externalStorageFilePath);

        File src = new File("/data/data/daldelor.com.travelcalculator/databases/tc.db");
        File dst = new File(TravelCalculatorDbHelper.externalStorageFilePath);

        // Build call back, for UI update.
        Handler callback = new Handler () {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(getActivity(), getString(R.string.data_export_success), Toast.LENGTH_LONG).show();
                Log.d("ETB", "Export Data Success!");
                refreshExportUI();
                sendEmail();
            }
        };

        DataUtil.moveFile(src, dst, callback);
    }

    /**
     * Overwrites the app's internal database with the chosen tc.db file. On success the activity
     * finishes with RESULT_OK so its caller can tell an import happened; a null selection only
     * shows a toast.
     */
    private void moveFileToAPP(File src) {
        if (src == null) {
            Log.d("ETB", "import file not exists!!!!");
            Toast.makeText(getActivity(), getString(R.string.data_import_not_exits), Toast.LENGTH_LONG).show();
        } else {
            Log.d("ETB", "moveFileToAPP external:" + src.getAbsolutePath());
            Log.d("ETB", "moveFileToAPP internal:/data/data/daldelor.com.travelcalculator/databases/tc.db");

            File dst = new File("/data/data/daldelor.com.travelcalculator/databases/tc.db");
            // Build call back, for UI update.
            Handler callback = new Handler () {
                @Override
                public void handleMessage(Message msg) {
                    Toast.makeText(getActivity(), getString(R.string.data_import_success), Toast.LENGTH_LONG).show();
                    Log.d("ETB", "Import Data Success!");
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            };

            DataUtil.moveFile(src, dst, callback);
        }
    }

    /**
     * Depth-first walk that collects every regular file named exactly tc.db under rootFile, taking
     * entries in listFiles order and each subfolder's results before its later siblings. A
     * directory that cannot be listed yields null and contributes nothing. Once stopSearch is set,
     * both loops break and the partial list is returned.
     */
    private ArrayList<File> searchFile(File rootFile) {
        ArrayList<File> fileList = new ArrayList<File>();
        File[] file = rootFile.listFiles();
        if (file != null) {  // Search files
            for (int i = 0; i < file.length; i++) {
                if (file[i].isDirectory()) { // If this is folder, go through it.
                    ArrayList<File> resultList = searchFile(file[i]);
                    for (File resultFile : resultList) {
                        if (stopSearch){
                            break;
                        }
                        fileList.add(resultFile);
                    }
                } else if (file[i].getName().equals("tc.db")) { // If this is our export data file.
                    Log.d("ETB", "find tc.db success! file path:" + file[i].getAbsolutePath());
                    fileList.add(file[i]);
                }
                if (stopSearch){
                    break;
                }
            }
        }
        return fileList;
    }


    /**
     * Stores call_type as the pending action, then either runs it at once if the permission is
     * already granted or requests it. The request result arrives in onRequestPermissionsResult,
     * which checks the other storage permission before moveData runs. Permissions other than the
     * two storage ones are neither requested nor acted on.
     */
    private void checkPermission(String permission, int call_type) {
        /* STATE TREE:
           1. PERMISSION_DENIED
              1.1 Need to show permission rationale
                  show rationale as a toast, then request the permission.
              1.2 Not need to show rationale
                  request the read or write permission.
           2. PERMISSION_GRANTED
              just access the information for sure.
         */
        CALL_TYPE = call_type;
        if (PermissionChecker.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            // This branch applies after an earlier refusal; only the two storage permissions get
            // the hint toast.
            if (shouldShowRequestPermissionRationale(permission)) {
                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    Log.d("ETB", "checkPermission user not grant  permission READ_EXTERNAL_STORAGE");
                    Toast.makeText(getActivity(), getString(R.string.permission_storage_hint), Toast.LENGTH_LONG).show();
                    // After the hint the permission is asked for again.
                    requestPermissions(new String[]{permission}, permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                            ? MY_PERMISSIONS_REQUEST_READ_STORAGE : MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                }

            } else {
                // No explanation needed, we can request the permission.
                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Log.d("ETB", "checkPermission request permission READ_EXTERNAL_STORAGE 1111");
                    // The callback method gets the result of the request.
                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_STORAGE);
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.d("ETB", "checkPermission permission WRITE_EXTERNAL_STORAGE 1111");

                    // The callback method gets the result of the request.
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                }
            }
        } else {
            if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log.d("ETB", "checkPermission PERMISSION_GRANTED READ_EXTERNAL_STORAGE 2222");
                // Both granted branches replay the same pending action.
                moveData(CALL_TYPE);
            } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.d("ETB", "checkPermission PERMISSION_GRANTED WRITE_EXTERNAL_STORAGE 2222");
                moveData(CALL_TYPE);
            }
        }
    }

    /**
     * Cross-checks the partner permission after each grant. A fresh export goes: WRITE request,
     * grant, READ check, then moveData(MOVE_TO_SDCARD) once READ is granted too. A denial, or a
     * cancelled request with empty results, only shows the storage hint and leaves the action
     * unrun.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("ETB", "onRequestPermissionsResult  requestCode: "+requestCode);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("ETB", "onRequestPermissionsResult MY_PERMISSIONS_REQUEST_READ_STORAGE");

                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, CALL_TYPE);

                } else { // permission denied
                    Toast.makeText(getActivity(), getString(R.string.permission_storage_hint), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("ETB", "onRequestPermissionsResult MY_PERMISSIONS_REQUEST_WRITE_STORAGE ");
                    checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, CALL_TYPE);

                } else { // permission denied
                    Toast.makeText(getActivity(), getString(R.string.permission_storage_hint), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    private void sendEmail() {
        File file = new File(TravelCalculatorDbHelper.externalStorageFilePath);
        Uri path = Uri.fromFile(file);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType( "vnd.android.cursor.dir/email");
        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_email_subject));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_title)));
    }

}
