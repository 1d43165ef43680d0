/*
 * Robolectric tests of TripActivity's trip list, its search, drag reorder, swipe delete and the
 * database export and import screens. Helpers insert trips and expenses straight into the content
 * provider and read single trip columns back. The list loads off the main thread, so rows()
 * alternates idling the main looper and sleeping until the adapter and the view agree on a count.
 * tripList keeps the controller of the last TripActivity built, so comeBack replays the pause,
 * stop, restart and resume cycle on that instance. The import check runs with the device database
 * linked and storage permissions granted by deviceDbPath.
 */
package daldelor.com.travelcalculator.trip;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import daldelor.com.travelcalculator.AppTestSupport;
import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.calculator.CalculatorUtil;
import daldelor.com.travelcalculator.calculator.MainActivity;
import daldelor.com.travelcalculator.data.DataBackupActivity;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.ExpenseEntry;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.TripEntry;
import daldelor.com.travelcalculator.data.TravelCalculatorDbHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trips: create, list, search, reorder, delete and open; export and import of the database. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripTest {
    private final Context app = AppTestSupport.context();
    private final ContentResolver cr = app.getContentResolver();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
    }

    /**
     * Inserts a trip with the given name, order_index and budget, a USD budget currency and JPY to
     * USD currencies. It returns the id parsed from the inserted URI.
     */
    private long trip(String name, int index, double budget) {
        ContentValues v = new ContentValues();
        v.put("name", name); v.put("order_index", index); v.put("budget", budget); v.put("currency_budget", "USD");
        v.put("currency_source", "JPY"); v.put("currency_destination", "USD");
        return ContentUris.parseId(cr.insert(TripEntry.CONTENT_URI, v));
    }

    /**
     * Adds an expense in category 0 for a trip; totals on the list are computed from these rows.
     */
    private void expense(long tripId, double price, String currency) {
        ContentValues v = new ContentValues();
        v.put("trip_id", tripId); v.put("price", price); v.put("currency_source", currency); v.put("category", 0);
        cr.insert(ExpenseEntry.CONTENT_URI, v);
    }

    /**
     * Returns the column as a string, or null when no row has that id; the deletion checks rely on
     * that null.
     */
    private String tripCol(long id, String column) {
        Cursor c = cr.query(TripEntry.CONTENT_URI, null, "_id=?", new String[]{"" + id}, null);
        String s = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        c.close();
        return s;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the list shows n rows (the loader works on its own thread). */
    private RecyclerView rows(Activity a, int n) throws Exception {
        RecyclerView rv = a.findViewById(R.id.recyclerview_trip);
        // At most 300 rounds of 100 ms shadow idle plus 10 ms sleep. Both counts must match
        // because the adapter can change before layout adds the matching child views.
        for (int i = 0; i < 300 && (rv.getAdapter().getItemCount() != n || rv.getChildCount() != n); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertEquals(n, rv.getChildCount());
        return rv;
    }

    private String text(RecyclerView rv, int pos, int id) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers must ask only for rows on screen.
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Reassigned by every tripActivity() call; comeBack and the import steps act on the latest
     * one.
     */
    private ActivityController<TripActivity> tripList;

    private TripActivity tripActivity() {
        tripList = Robolectric.buildActivity(TripActivity.class).setup();
        return tripList.get();
    }

    /** The list's screen comes back after another one covered it, as the system runs it. */
    private void comeBack() {
        // The tests expect the list to reload its rows during this cycle, as the checks after each
        // call show.
        tripList.pause().stop().restart().resume();
    }

    /**
     * Every event of one gesture shares the same down time, and each is recycled after dispatch;
     * the idle lets posted callbacks such as long-press detection run.
     */
    private static void touch(View v, int action, long down, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    @Test
    public void createFromLauncherAndOpen() throws Exception {
        // Before any trip exists, a launcher start of MainActivity finishes at once and forwards
        // to TripActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(TripActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        TripActivity act = tripActivity();
        rows(act, 0);
        assertEquals(View.VISIBLE, act.findViewById(R.id.recyclerview_trip_empty).getVisibility());
        // The FAB creates exactly one trip, selects it with source currency USD, starts
        // MainActivity and sends the widget UPDATE_UI broadcast.
        act.findViewById(R.id.fab).performClick();
        Cursor c = cr.query(TripEntry.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        assertEquals(id, TripHelper.getInstance().getSelectedTrip(app).getId());
        assertEquals("USD", TripHelper.getInstance().getSelectedTrip(app).getSourceCurrency());
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("daldelor.com.travelcalculator.widget.UPDATE_UI",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());

        // the new trip is listed as "unnamed"; tapping a named one opens it
        long rome = trip("Rome", 1, 0);
        RecyclerView rv = rows(act, 2);
        assertEquals("unnamed", text(rv, 0, R.id.list_item_trip_title_textview));
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(rome, TripHelper.getInstance().getSelectedTrip(app).getId());
        next = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Rome", main.getTitle().toString());
        // After returning from the opened trip, the list reloads and Rome is still second.
        comeBack();
        assertEquals("Rome", text(rows(act, 2), 1, R.id.list_item_trip_title_textview));
    }

    @Test
    public void listSearchReorderAndDelete() throws Exception {
        // Tokyo gets 9000 JPY plus 10 USD against a budget of 100, Paris gets 5 USD, and Lima gets
        // no expenses.
        long tokyo = trip("Tokyo", 0, 100);
        long paris = trip("Paris", 1, 50);
        long lima = trip("Lima", 2, 0);
        expense(tokyo, 9000, "JPY");
        expense(tokyo, 10, "USD");
        expense(paris, 5, "USD");
        // quotes stored as the calculator leaves them
        assertTrue(TripHelper.getInstance().fetchCurrency(app, "JPY"));
        assertTrue(TripHelper.getInstance().fetchCurrency(app, "USD"));
        TripActivity act = tripActivity();
        RecyclerView rv = rows(act, 3);
        // The spent total is filled in after the rows appear, so this waits until its text is no
        // longer empty.
        for (int i = 0; i < 300 && text(rv, 0, R.id.tripExpenseValue).isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        // 9000 JPY at the service's JPYUSD rate, plus 10 USD
        double spent = Double.parseDouble(text(rv, 0, R.id.tripExpenseValue));
        // Example: if the rounded rate were 0.0067, spent = 9000 × 0.0067 + 10 = 70.3 and the
        // remaining total is 100 − 70.3 = 29.7, within 0.01.
        assertEquals(9000 * CalculatorUtil.round(AppTestSupport.serviceRate("JPY", "USD")) + 10, spent, 0.01);
        assertEquals(100 - spent, Double.parseDouble(text(rv, 0, R.id.tripTotalValue)), 0.01);
        assertEquals("Tokyo", text(rv, 0, R.id.list_item_trip_title_textview));
        assertEquals("Budget (USD)", text(rv, 0, R.id.tripBudgetCurrency));
        assertEquals("100", text(rv, 0, R.id.tripBudgetValue));
        assertTrue(text(rv, 0, R.id.list_item_trip_datetime_textview).matches("\\d{4}-\\d\\d-\\d\\d"));
        comeBack();
        assertEquals("Lima", text(rows(act, 3), 2, R.id.list_item_trip_title_textview));

        // search
        shadowOf(act).clickMenuItem(R.id.action_search);
        ((EditText) act.findViewById(R.id.searchView)).setText("ari");
        rv = rows(act, 1);
        assertEquals("Paris", text(rv, 0, R.id.list_item_trip_title_textview));
        shadowOf(act).clickMenuItem(R.id.action_search);
        rv = rows(act, 3);

        // drag Tokyo below Paris: long press, move, release
        rv.setItemAnimator(null);
        View first = rv.getChildAt(0);
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(rv, MotionEvent.ACTION_DOWN, down, x, y);
        // A one-second idle lets the long-press timeout fire, which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ten moves of 0.15 row height each carry the finger 1.5 rows down, past Paris's middle,
        // so the two rows swap.
        for (int i = 1; i <= 10; i++) {
            touch(rv, MotionEvent.ACTION_MOVE, down, x, y + i * first.getHeight() * 0.15f);
        }
        touch(rv, MotionEvent.ACTION_UP, down, x, y + 1.5f * first.getHeight());
        // Releasing saves the new order: Tokyo moves to index 1 and Paris to 0, and a freshly
        // built list shows Paris first.
        assertEquals("1", tripCol(tokyo, "order_index"));
        assertEquals("0", tripCol(paris, "order_index"));
        act = tripActivity();
        rv = rows(act, 3);
        assertEquals("Paris", text(rv, 0, R.id.list_item_trip_title_textview));

        // swipe Lima (last) toward start: Cancel keeps it, OK deletes it and its expenses
        rv.setItemAnimator(null);
        // Pass 0 answers Cancel and pass 1 answers OK. Each swipe starts 10 px from the right edge
        // and moves left a tenth of the row width per step.
        for (int pass = 0; pass < 2; pass++) {
            View row = rv.findViewHolderForAdapterPosition(2).itemView;
            float ry = row.getTop() + row.getHeight() / 2f, rx = row.getWidth() - 10;
            down = SystemClock.uptimeMillis();
            touch(rv, MotionEvent.ACTION_DOWN, down, rx, ry);
            for (int i = 1; i <= 10; i++) {
                touch(rv, MotionEvent.ACTION_MOVE, down, rx - i * row.getWidth() / 10f, ry);
            }
            touch(rv, MotionEvent.ACTION_UP, down, 0, ry);
            // Two seconds let the swipe settle so the row's delete panel is visible.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            View delete = rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.deleteData);
            assertEquals(View.VISIBLE, delete.getVisibility());
            delete.findViewById(pass == 0 ? R.id.cancelBtn : R.id.okBtn).performClick();
            idle();
            if (pass == 0) {
                // After Cancel, the trip's row is still in the database.
                assertEquals("Lima", tripCol(lima, "name"));
            }
        }
        rv = rows(act, 2);
        assertEquals(null, tripCol(lima, "name"));

        // a drag, as onMoved makes it: before it is saved, tap and delete act on the trips shown
        TripAdapter adapter = (TripAdapter) rv.getAdapter();
        adapter.notifyItemMoved(0, 1);
        adapter.moveItem(0, 1);
        idle();
        adapter.onItemDismiss(1);
        idle();
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(tokyo, TripHelper.getInstance().getSelectedTrip(app).getId());
        assertEquals(MainActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.okBtn).performClick();
        assertEquals(null, tripCol(paris, "name"));
        assertEquals("Tokyo", tripCol(tokyo, "name"));

        // a tap while the list is refreshed has no position yet
        rv = rows(act, 1);
        // After notifyDataSetChanged, holders have no adapter position until the next layout, so
        // this tap must start no activity.
        adapter.notifyDataSetChanged();
        rv.getChildAt(0).performClick();
        assertEquals(null, shadowOf(act).getNextStartedActivity());
    }

    /** The app copies the device's database path: link it, and grant storage. */
    private File deviceDbPath() throws Exception {
        File device = AppTestSupport.linkDeviceDatabase();
        // Only the parent of the external directory is created; the app's export step writes into
        // the directory itself.
        new File(TravelCalculatorDbHelper.externalStorageDirPath).getParentFile().mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return device;
    }

    @Test
    public void exportAndImport() throws Exception {
        trip("Paris", 0, 0);
        TripActivity act = tripActivity();
        rows(act, 1);

        // export: menu, then the export button; the copy is shared by a chooser
        shadowOf(act).clickMenuItem(R.id.action_export);
        Intent exportIntent = shadowOf(act).getNextStartedActivity();
        assertEquals(1, exportIntent.getIntExtra("CALL_TYPE", 0));
        DataBackupActivity backup = Robolectric.buildActivity(DataBackupActivity.class, exportIntent).setup().get();
        // storage denied once is asked for again after its hint
        String write = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // With the rationale flag set and storage not yet granted, the first click requests
        // WRITE_EXTERNAL_STORAGE instead of copying.
        shadowOf(backup.getPackageManager()).setShouldShowRequestPermissionRationale(write, true);
        backup.findViewById(R.id.moveToSDBtn).performClick();
        assertEquals(write, shadowOf(backup).getLastRequestedPermission().requestedPermissions[0]);
        // Linking the database and granting storage let the second click copy tc.db and then share
        // it through a chooser wrapping ACTION_SEND.
        File device = deviceDbPath();
        File exported = new File(TravelCalculatorDbHelper.externalStorageFilePath);
        exported.delete();
        backup.findViewById(R.id.moveToSDBtn).performClick();
        idle();
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("tc.db").toPath()), Files.readAllBytes(exported.toPath()));
        assertTrue(((TextView) backup.findViewById(R.id.lastExportTime)).getText().toString().matches("Last export: \\d{4}-.*"));
        Intent chooser = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        comeBack();

        // the exported copy is kept elsewhere; the app's database moves on to other trips
        File kept = new File(android.os.Environment.getExternalStorageDirectory(), "old/tc.db");
        kept.getParentFile().mkdirs();
        Files.copy(exported.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        exported.delete();
        cr.delete(TripEntry.CONTENT_URI, null, null);
        trip("Rome", 0, 0);
        trip("Lima", 1, 0);
        rows(act, 2);

        // import: menu, pick the file, import button; the list shows the imported trips
        shadowOf(act).clickMenuItem(R.id.action_import);
        Intent importIntent = shadowOf(act).getNextStartedActivity();
        assertEquals(2, importIntent.getIntExtra("CALL_TYPE", 0));
        // The trip list is paused and stopped as if the import screen covered it.
        tripList.pause().stop();
        DataBackupActivity importer = Robolectric.buildActivity(DataBackupActivity.class, importIntent).setup().get();
        ListView list = importer.findViewById(R.id.listView);
        // The file list adapter is set after a background scan, and exactly one file must be
        // found.
        for (int i = 0; i < 300 && list.getAdapter() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(1, list.getAdapter().getCount());
        // An explicit 320×400 measure and layout create the list's child views, which
        // performItemClick needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        list.performItemClick(list.getChildAt(0), 0, 0);
        importer.findViewById(R.id.moveToAPPBtn).performClick();
        idle();
        assertTrue(importer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        // Restart, result and resume run in the order the system uses; afterwards the list shows
        // only the imported copy's Paris trip.
        tripList.restart();
        shadowOf(act).receiveResult(importIntent, Activity.RESULT_OK, null);
        tripList.resume();
        RecyclerView rv = rows(act, 1);
        assertEquals("Paris", text(rv, 0, R.id.list_item_trip_title_textview));
        device.delete();
    }
}
