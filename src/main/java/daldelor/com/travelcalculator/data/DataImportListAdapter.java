/*
 * Backs the import list with the scanned tc.db files, one row per file showing its path, with the
 * external storage root written as /SDCARD, and its last-modified time.
 */
package daldelor.com.travelcalculator.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import daldelor.com.travelcalculator.R;

public class DataImportListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<File> dataImportList;
    /**
     * Static and replaced by each new adapter's constructor, so all instances share the inflater
     * from the most recently supplied context.
     */
    private static LayoutInflater inflater = null;

    public DataImportListAdapter(Context context, ArrayList<File> fileList) {
        mContext = context;
        // The list is kept by reference, not copied.
        dataImportList = fileList;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return dataImportList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataImportList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions.
        return position;
    }

    /**
     * Reuses convertView when one is given; the text fields are rewritten on every call so a
     * recycled row shows its new file.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_data_import, null);
        }

        CheckBox fileCheckBox = (CheckBox) view.findViewById(R.id.fileCheckBox);
        TextView lastModifiedTime = (TextView) view.findViewById(R.id.lastModifiedTime);

        // With a storage root of /storage/emulated/0, the file /storage/emulated/0/backup/tc.db is
        // labelled /SDCARD/backup/tc.db.
        File file = dataImportList.get(position);

        // Here get the filePath by File
        String filePath = file.getPath();
        //设置日期格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        try {
            Date date = new Date(file.lastModified());
            String dateString = dateFormat.format(date);
            lastModifiedTime.setText(mContext.getString(R.string.data_import_lastModifiedTime, dateString));
        } catch (Exception e) {
            Log.e("ETB", "parse date data error:"+e);
        }

        // Show the file path relative to the sdcard root.
        fileCheckBox.setText(filePath.replace(Environment.getExternalStorageDirectory().toString(), "/SDCARD"));
        // Not clickable, so touches reach the list's item click listener, which ticks the box
        // itself.
        fileCheckBox.setClickable(false);
        return view;
    }
}
