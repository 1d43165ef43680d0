/*
 * Copies the app's database file between its internal location and the external export path.
 * moveFile does this on request, and saveFile does it automatically when the auto-backup flag is
 * on.
 */
package daldelor.com.travelcalculator.data;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import daldelor.com.travelcalculator.trip.TripHelper;

public class DataUtil {
    public static void saveFile() {
        // Unlike the fragment's export, mkdirs here creates every missing parent, and success is
        // only logged.
        if (TripHelper.getInstance().isAutoBackup()) {
            File src = new File("/data/data/daldelor.com.travelcalculator/databases/tc.db");
            File dst = new File(TravelCalculatorDbHelper.externalStorageFilePath);
            dst.getParentFile().mkdirs();

            Handler callback = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.d("ETB", "Export Data Success!");
                }
            };

            moveFile(src,dst, callback);
        } else {
            Log.d("ETB", "No Auto Export Data!");
        }
    }

    /**
     * Copies src into dst through a channel transfer, creating or truncating dst; src is left in
     * place despite the name. The callback gets message 0 only after both channels close without
     * error. Any IOException, such as a missing source or destination folder, is logged and no
     * message is sent.
     */
    public static void moveFile(File src, File dst, Handler callback) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            if (inChannel != null)  inChannel.close();
            if (outChannel != null) outChannel.close();

            callback.sendEmptyMessage(0);
        } catch (IOException e) {
            Log.e("ETB", "moveFileToSDCard failed:" + e);
            // A failed copy still releases the channels it opened.
            try {
                if (inChannel != null)  inChannel.close();
                if (outChannel != null) outChannel.close();
            } catch (IOException closeError) {
                Log.e("ETB", "moveFileToSDCard close failed:" + closeError);
            }
        }
    }
}
