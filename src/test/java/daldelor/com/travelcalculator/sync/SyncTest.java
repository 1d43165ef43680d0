/*
 * Robolectric tests of the automatic database export and of a sync run that refreshes stored
 * currency rows. setUp starts the app and selects a new Tokyo trip, and the tests then drive
 * MainActivity's bottom navigation to the expense page. After that step the checks expect the
 * export file and a pending sync request to appear. The sync test then plays the host's role: it
 * binds SyncService, calls startSync and polls the provider until the refreshed rows appear.
 * tearDown removes the linked device database file when a test created one.
 */
package daldelor.com.travelcalculator.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.design.widget.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import daldelor.com.travelcalculator.AppTestSupport;
import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.calculator.MainActivity;
import daldelor.com.travelcalculator.data.DataBackupActivity;
import daldelor.com.travelcalculator.data.TravelCalculatorContract;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.CurrencyEntry;
import daldelor.com.travelcalculator.data.TravelCalculatorDbHelper;
import daldelor.com.travelcalculator.trip.TripHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Automatic export, on and off, and refreshing the rates through the sync adapter. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Set only by tests that link the device database; it stays null otherwise, which is why
     * tearDown checks it before deleting.
     */
    private File device;
    private final Context app = AppTestSupport.context();
    private final ContentResolver cr = app.getContentResolver();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
        AppTestSupport.selectNewTrip("Tokyo", "JPY", "USD", 0);
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.delete();
        }
    }

    /**
     * Runs main-looper work due within the next 100 ms of the shadow clock; anything posted with a
     * longer delay stays queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Selecting the calculator item first makes the switch to the expense item a real selection
     * change rather than a reselect, even when expense was already selected.
     */
    private void openExpenseList(MainActivity main) {
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_calculator);
        nav.setSelectedItemId(R.id.action_expense);
        idle();
    }

    @Test
    public void automaticExport() throws Exception {
        // Both the file and its folder are removed, so the byte check below can pass only if
        // enabling auto export writes the file again. The folder delete succeeds only if it is
        // empty.
        device = AppTestSupport.linkDeviceDatabase();
        File exported = new File(TravelCalculatorDbHelper.externalStorageFilePath);
        exported.delete();
        exported.getParentFile().delete();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CALL_TYPE 1 opens the backup screen in its export mode, the same extra the trip list's
        // export menu sends.
        Intent export = new Intent(app, DataBackupActivity.class).putExtra("CALL_TYPE", 1);
        DataBackupActivity backup = Robolectric.buildActivity(DataBackupActivity.class, export).setup().get();
        // The click turns auto backup on; the assert reads the setting back through TripHelper.
        backup.findViewById(R.id.autoExportCheckBox).performClick();
        assertTrue(TripHelper.getInstance().isAutoBackup());
        openExpenseList(main);
        // Byte-for-byte equal to the app's tc.db, so the export is a full copy made when the
        // expense page opened.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("tc.db").toPath()), Files.readAllBytes(exported.toPath()));
        // Name and type must match the account the app requests syncs on, or getStatus would
        // report an unrelated account with no requests.
        Account account = new Account(app.getString(R.string.app_name), "daldelor.com.travelcalculator");
        assertTrue(ShadowContentResolver.getStatus(account, TravelCalculatorContract.CONTENT_AUTHORITY).syncRequests > 0);

        // Second half: a fresh backup screen and a second click switch the option off, so opening
        // the expense page again must not recreate the deleted file.
        exported.delete();
        backup = Robolectric.buildActivity(DataBackupActivity.class, export).setup().get();
        backup.findViewById(R.id.autoExportCheckBox).performClick();
        assertFalse(TripHelper.getInstance().isAutoBackup());
        openExpenseList(main);
        assertFalse(exported.exists());
    }

    /**
     * Counts provider rows whose source column equals the given code and closes the cursor before
     * returning.
     */
    private int currencyRows(String source) {
        Cursor c = cr.query(CurrencyEntry.CONTENT_URI, null, "source=?", new String[]{source}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void syncRefreshesRates() throws Exception {
        // JPY is seeded twice and EUR once, all with timestamp 1000 and a single USD quote. That
        // gives counts of 2 and 1 before the sync; the expected 3 and 2 afterwards mean one new
        // row per source, not one per stored row.
        for (String source : new String[]{"JPY", "EUR", "JPY"}) {
            ContentValues v = new ContentValues();
            v.put("source", source); v.put("timestamp", 1000); v.put("date", "1970-01-01");
            v.put("quotes", "{\"" + source + "USD\":1}");
            cr.insert(CurrencyEntry.CONTENT_URI, v);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openExpenseList(main);
        Account account = new Account(app.getString(R.string.app_name), "daldelor.com.travelcalculator");
        assertTrue(ShadowContentResolver.getStatus(account, TravelCalculatorContract.CONTENT_AUTHORITY).syncRequests > 0);

        // the host's part: bind the sync service and start the sync it asked for
        Intent bind = new Intent("android.content.SyncAdapter").setClass(app, SyncService.class);
        // onBind returns the adapter's binder, and asInterface wraps it so startSync can be called
        // as the sync host would call it.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncService.class).onBind(bind));
        // The following binder call is treated as coming from the system uid, the identity of the
        // host that starts syncs.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // A null sync context means the adapter has no callback to report its result to, so the
        // outcome is read from the provider instead.
        adapter.startSync(null, TravelCalculatorContract.CONTENT_AUTHORITY, account, new Bundle());
        // The sync runs on its own thread, so this polls for at most 500 × 10 ms = 5 s of real
        // time and stops as soon as both counts are reached.
        for (int i = 0; i < 500 && (currencyRows("JPY") < 3 || currencyRows("EUR") < 2); i++) {
            Thread.sleep(10);
        }
        assertEquals(3, currencyRows("JPY"));
        assertEquals(2, currencyRows("EUR"));
        // Sorted newest first, the top JPY row must be the fetched one rather than a seeded row at
        // 1000, and it must hold a JPYEUR quote, which the seeded rows never had.
        Cursor c = cr.query(CurrencyEntry.CONTENT_URI, null, "source=?", new String[]{"JPY"}, "timestamp DESC");
        c.moveToFirst();
        assertEquals(1740754800L, c.getLong(c.getColumnIndex("timestamp")));
        assertTrue(c.getString(c.getColumnIndex("quotes")).contains("\"JPYEUR\""));
        c.close();
    }
}
