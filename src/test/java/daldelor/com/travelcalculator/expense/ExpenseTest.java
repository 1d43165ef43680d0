/*
 * Robolectric tests for the expense screens: the list on MainActivity's expense page,
 * ExpenseEditActivity, and the photo flow through CropImageActivity. Rows are written straight
 * into the content provider with add and read back with col, so each assertion checks what the UI
 * stored, not only what it shows. rows waits until the adapter and the RecyclerView agree on a row
 * count, and comeBack runs the activity's lifecycle from pause to resume to check that a reload
 * shows the saved state. The default time zone is replaced in setUp and restored in tearDown.
 */
package daldelor.com.travelcalculator.expense;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.TimeZone;

import daldelor.com.travelcalculator.AppTestSupport;
import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.calculator.MainActivity;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.ExpenseEntry;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.TripEntry;
import daldelor.com.travelcalculator.trip.TripHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Expenses: list, search, reorder and delete, edit, photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpenseTest {
    private ContentResolver cr;
    private long trip;

    /**
     * The zone that was default before the test; setDefault is JVM-wide, so tearDown must put it
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Before
    public void setUp() throws Exception {
        // half an hour off whole hours, and on daylight saving time (-2:30) in May and June
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        AppTestSupport.startApp();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(TripEntry.COLUMN_NAME, "Tokyo");
        v.put(TripEntry.COLUMN_CURRENCY_SOURCE, "JPY");
        v.put(TripEntry.COLUMN_CURRENCY_DESTINATION, "USD");
        // The new trip's id is parsed from the row URI that insert returns.
        trip = ContentUris.parseId(cr.insert(TripEntry.CONTENT_URI, v));
        // The trip is made current so the expense page lists its expenses.
        TripHelper.getInstance().setCurrentTrip(RuntimeEnvironment.getApplication(), trip);
    }

    /**
     * Inserts an expense with a fixed price, pay type, currency pair, rate and time, and returns
     * its new row id. Only the trip, the order, the title and the category vary.
     */
    private long add(long tripId, int index, String title, int category) {
        ContentValues v = new ContentValues();
        // order_index sets the list order, lowest first, as the first test shows with Taxi at 0
        // above Hotel Ibis at 1.
        v.put("trip_id", tripId); v.put("order_index", index); v.put("title", title); v.put("category", category);
        v.put("price", 9000); v.put("pay_type", ExpensePayType.CREDIT_CARD); v.put("currency_source", "JPY");
        v.put("currency_destination", "USD"); v.put("currency_rate", 0.0066); v.put("datetime", "2024-05-01 10:00:00");
        return ContentUris.parseId(cr.insert(ExpenseEntry.CONTENT_URI, v));
    }

    private String col(long id, String column) {
        Cursor c = cr.query(ExpenseEntry.CONTENT_URI, null, "_id=?", new String[]{"" + id}, null);
        // Returns null when no row has that id, which is how a deleted expense is detected.
        String s = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        c.close();
        return s;
    }

    /** Runs the main looper until the list shows n rows (the loader works on its own thread). */
    private RecyclerView rows(Activity a, int n) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.recyclerview_expense);
        // Polls up to 300 times, 10 ms apart, about three seconds, until both the adapter count
        // and the laid-out child count equal n. The assert after the loop reports a timeout.
        for (int i = 0; i < 300 && (rv.getAdapter().getItemCount() != n || rv.getChildCount() != n); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(n, rv.getChildCount());
        return rv;
    }

    private String title(RecyclerView rv, int pos) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers wait with rows first.
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView
                .findViewById(R.id.list_item_expense_title_textview)).getText().toString();
    }

    private ActivityController<MainActivity> expenseList;

    private MainActivity expensePage() {
        // Kept in expenseList so comeBack can drive the lifecycle of this same activity.
        expenseList = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = expenseList.get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_expense);
        return main;
    }

    /** The expense page comes back after another screen covered it, as the system runs it. */
    private RecyclerView comeBack(int n) throws Exception {
        // The controller moves the activity one lifecycle state at a time, so the calls must come
        // in this order.
        expenseList.pause().stop().restart().resume();
        return rows(expenseList.get(), n);
    }

    /** Taps the only expense on the expense page, which opens it for editing. */
    private ExpenseEditActivity edit() throws Exception {
        MainActivity main = expensePage();
        // The row click starts ExpenseEditActivity; its intent is captured and used to build that
        // activity.
        rows(main, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent in = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ExpenseEditActivity.class, in).setup().get();
    }

    @Test
    public void listSearchReorderDeleteAndOpen() throws Exception {
        // Hotel has order 1 and Taxi 0, and a third expense belongs to another trip, so the page
        // must show two rows with Taxi first.
        long hotel = add(trip, 1, "Hotel Ibis", ExpenseCategory.HOTEL);
        long taxi = add(trip, 0, "Taxi", ExpenseCategory.TRAFFIC);
        add(trip + 1, 0, "Other trip", ExpenseCategory.FOOD);
        MainActivity main = expensePage();
        RecyclerView rv = rows(main, 2);
        // With no item animator, moved and removed rows take their new positions without an
        // animation pass.
        rv.setItemAnimator(null);
        assertEquals("Taxi", title(rv, 0));
        // The stored 10:00 shows as 07:30 on 1 May, which is 2:30 earlier in local time.
        assertEquals("2024-05-01 07:30:00", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.list_item_expense_datetime_textview)).getText().toString());
        // The empty-list view is gone while rows exist.
        assertEquals(View.GONE, main.findViewById(R.id.recyclerview_expense_empty).getVisibility());

        // The search item opens the search field, and the lowercase "ibis" still matches "Hotel
        // Ibis".
        shadowOf(main).clickMenuItem(R.id.action_search);
        ((EditText) main.findViewById(R.id.searchView)).setText("ibis");
        rv = rows(main, 1);
        assertEquals("Hotel Ibis", title(rv, 0));
        // Clicking the search item again closes the search and brings both rows back.
        shadowOf(main).clickMenuItem(R.id.action_search);
        rv = rows(main, 2);

        // a drag, as onMoved makes it: before it is saved, tap and delete act on the rows shown
        ExpenseAdapter adapter = (ExpenseAdapter) rv.getAdapter();
        // After this pair, Hotel is shown at 0 and Taxi at 1, while their order_index values are
        // unchanged until saveData.
        adapter.notifyItemMoved(0, 1);
        adapter.moveItem(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Dismisses position 1, which after the move holds Taxi; that row's okBtn then confirms
        // the delete.
        adapter.onItemDismiss(1);
        shadowOf(Looper.getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Position 0 opens Hotel, which proves the tap uses the moved order and not the stored
        // one.
        assertEquals(hotel, shadowOf(main).getNextStartedActivity().getLongExtra("expense_id", -1));
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.okBtn).performClick();
        // col returns null because the Taxi row was deleted from the provider.
        assertEquals(null, col(taxi, "title"));
        // After a reload, only Hotel is left.
        assertEquals("Hotel Ibis", title(comeBack(1), 0));
        adapter.saveData();
        // saveData writes the shown order, so Hotel, now the only row, gets order_index 0 instead
        // of 1.
        assertEquals("0", col(hotel, "order_index"));

        // a tap while the list is refreshed has no position yet
        adapter.notifyDataSetChanged();
        // Clicked before any idle, so no layout pass has run since notifyDataSetChanged.
        rv.getChildAt(0).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // Once the list is laid out again, the same tap opens Hotel in ExpenseEditActivity.
        rv = rows(main, 1);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ExpenseEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(hotel, next.getLongExtra("expense_id", -1));
        assertEquals("Hotel Ibis", title(comeBack(1), 0));
    }

    @Test
    public void editEachField() throws Exception {
        long id = add(trip, 0, "Hotel Ibis", ExpenseCategory.HOTEL);
        ExpenseEditActivity act = edit();
        ImageView icon = act.findViewById(R.id.category_icon);
        // The drawable's resource id tells which category image is shown.
        assertEquals(R.drawable.ec_hotel, shadowOf(icon.getDrawable()).getCreatedFromResId());

        act.findViewById(R.id.categoryLayout).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup group = d.findViewById(R.id.categoryGroup);
        // The category dialog opens with the stored category checked.
        assertEquals(R.id.hotel, group.getCheckedRadioButtonId());
        group.check(R.id.ticket);
        d.findViewById(R.id.okBtn).performClick();
        // Choosing ticket stores 4 and changes the icon at once, without a reload.
        assertEquals("4", col(id, "category"));
        assertEquals(R.drawable.ec_ticket, shadowOf(icon.getDrawable()).getCreatedFromResId());

        act.findViewById(R.id.expenseNameLayout).performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.nameValue)).setText("Hostel");
        d.findViewById(R.id.okBtn).performClick();
        assertEquals("Hostel", col(id, "title"));

        act.findViewById(R.id.priceLayout).performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.priceValue1)).setText(".");
        d.findViewById(R.id.okBtn).performClick();
        // A lone "." is stored as price 0 rather than refused.
        assertEquals(0.0, Double.parseDouble(col(id, "price")), 0);
        act.findViewById(R.id.priceLayout).performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The price dialog reopens with the stored pay type, the credit card set by add, already
        // checked.
        assertEquals(R.id.credit_card, ((RadioGroup) d.findViewById(R.id.payGroup)).getCheckedRadioButtonId());
        ((EditText) d.findViewById(R.id.priceValue1)).setText("7500");
        ((RadioGroup) d.findViewById(R.id.payGroup)).check(R.id.e_payment);
        d.findViewById(R.id.okBtn).performClick();
        assertEquals(7500.0, Double.parseDouble(col(id, "price")), 0.001);
        // Choosing e_payment stores pay type 3.
        assertEquals("3", col(id, "pay_type"));

        act.findViewById(R.id.dateTimeLayout).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 5 means June: the date is 2 June 2024.
        date.updateDate(2024, 5, 2);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the date opens the time picker, which is the latest dialog once the looper
        // has run.
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 18:30 local time on 2 June, under the -2:30 offset, is stored as 21:00.
        assertEquals("2024-06-02 21:00:00", col(id, "datetime"));
        RecyclerView rv = comeBack(1);
        assertEquals("Hostel", title(rv, 0));
        // The row shows the price 7500 without decimals.
        assertEquals("7500", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.list_item_expense_source_price_textview)).getText().toString());
    }

    /**
     * Runs the photo flow for pick 0, gallery, or pick 1, camera. The first tap is refused for
     * want of a permission, and the second starts CropImageActivity, whose result is fed back to
     * check the stored image.
     */
    private void photo(int pick) throws Exception {
        long id = add(trip, 0, "Museum", ExpenseCategory.TICKET);
        ExpenseEditActivity act = edit();
        // a permission denied once is asked for again after its hint
        String denied = pick == 0 ? android.Manifest.permission.READ_EXTERNAL_STORAGE : android.Manifest.permission.CAMERA;
        // For the camera, storage is granted first, so CAMERA is the only permission left to ask
        // for.
        if (pick == 1) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(denied, true);
        // The settings button is tapped first to reach the gallery and camera buttons.
        act.findViewById(R.id.settingFab).performClick();
        act.findViewById(pick == 0 ? R.id.gallery_fab : R.id.camera_fab).performClick();
        // The first request names the missing permission.
        assertEquals(denied, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        // With every permission granted, the same tap starts CropImageActivity.
        act.findViewById(pick == 0 ? R.id.gallery_fab : R.id.camera_fab).performClick();
        Intent cropIntent = shadowOf(act).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        // The external storage directory is created so the cropped file can be written there.
        Environment.getExternalStorageDirectory().mkdirs();

        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // CropImageActivity starts the picker as soon as it is set up.
        Intent pickIntent = shadowOf(crop).getNextStartedActivity();
        // An 800 by 600 solid red bitmap is the picture returned by the picker.
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Intent data = new Intent();
        if (pick == 0) {
            assertEquals(Intent.ACTION_GET_CONTENT, pickIntent.getAction());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            Uri uri = Uri.parse("content://media/external/images/1");
            // The gallery answers with a content URI, and the shadow resolver serves the PNG bytes
            // for it so the crop activity can open it.
            shadowOf(cr).registerInputStream(uri, new ByteArrayInputStream(bytes.toByteArray()));
            data.setData(uri);
        } else {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pickIntent.getAction());
            // The camera answers with the bitmap in the "data" extra.
            data.putExtra("data", picture);
        }
        shadowOf(crop).receiveResult(pickIntent, Activity.RESULT_OK, data);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        File file = new File(Environment.getExternalStorageDirectory(), cropIntent.getStringExtra("fileName"));
        // The cropped file, named in the crop intent, is 512 pixels wide from the 800-wide
        // picture.
        assertEquals(512, android.graphics.BitmapFactory.decodeFile(file.getPath()).getWidth());

        // Returning RESULT_OK to the edit activity makes it store the image in the expense row.
        shadowOf(act).receiveResult(cropIntent, Activity.RESULT_OK, null);
        Cursor c = cr.query(ExpenseEntry.CONTENT_URI, null, "_id=?", new String[]{"" + id}, null);
        c.moveToFirst();
        // 512 halves to 256 and 128, the last size of 100 or more
        byte[] image = c.getBlob(c.getColumnIndex("image"));
        assertEquals(128, android.graphics.BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        c.close();
        // The temporary crop file is deleted once its image is stored.
        assertFalse(file.exists());
        ImageView icon = comeBack(1).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_item_expense_type_icon);
        // The row's icon becomes the stored photo rather than the category resource.
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void photoFromGallery() throws Exception {
        photo(0);
    }

    @Test
    public void photoFromCamera() throws Exception {
        photo(1);
    }
}
