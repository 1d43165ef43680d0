package daldelor.com.travelcalculator.trip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.Utility;
import daldelor.com.travelcalculator.calculator.CalculatorUtil;
import daldelor.com.travelcalculator.data.TravelCalculatorContract;
import daldelor.com.travelcalculator.expense.ExpenseCategory;
import daldelor.com.travelcalculator.report.ReportHelper;

/**
 * TripAdapter exposes a list of trips from a {@link android.database.Cursor}
 * to a  {@link android.support.v7.widget.RecyclerView}.
 */
public class TripAdapter extends RecyclerView.Adapter<TripAdapter.TripAdapterViewHolder> {

    private static final String LOG_TAG = "ETB";

    // The cursor holds the trip rows; tripList tracks their order and removal state
    private Cursor mCursor;
    /**
     * One entry per displayed row, indexed by adapter position. Each entry holds the trip id, its
     * stored order_index and whether the row awaits delete confirmation. Drags reorder this list,
     * and saveData writes that order back.
     */
    private List<Trip> tripList = new ArrayList<>();

    final private Context mContext;
    final private TripAdapterOnClickHandler mClickHandler;
    final private View mEmptyView;
    final private EditText mSearchView;

    /**
     * Cache of the children views for a trip list item.
     */
    public class TripAdapterViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public final LinearLayout tripData;
        public final LinearLayout deleteData;
        public final TextView mTitleView;
        public final TextView mDateTimeView;
        public final TextView tripBudgetCurrency;
        public final TextView tripBudgetValue;
        public final TextView tripExpenseValue;
        public final TextView tripTotalValue;

        public boolean isRemove = false;

        public TripAdapterViewHolder(View view) {
            super(view);

            tripData = (LinearLayout) view.findViewById(R.id.tripData);
            deleteData = (LinearLayout) view.findViewById(R.id.deleteData);

            mTitleView = (TextView) view.findViewById(R.id.list_item_trip_title_textview);
            mDateTimeView = (TextView) view.findViewById(R.id.list_item_trip_datetime_textview);
            tripBudgetCurrency = (TextView) view.findViewById(R.id.tripBudgetCurrency);
            tripBudgetValue = (TextView) view.findViewById(R.id.tripBudgetValue);
            tripExpenseValue = (TextView) view.findViewById(R.id.tripExpenseValue);
            tripTotalValue = (TextView) view.findViewById(R.id.tripTotalValue);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position indexes tripList, which follows the order a drag leaves on screen. The
            // handler gets the row's _id and its pending-removal flag. A row being removed or laid
            // out has NO_POSITION and is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;

            Log.d(LOG_TAG, "Trip click position:" + position);
            mClickHandler.onClick(tripList.get(position).getId(), tripList.get(position).isRemove);
        }

    }


    /**
     * Creates a TripAdapter.
     *
     * @param context       Used to talk to the UI and app resources
     * @param clickCallBack The interface that receives onClick messages.
     * @param emptyView     The View shown when there are no trips.
     * @param searchView    The search input field.
     */
    public TripAdapter(Context context, TripAdapterOnClickHandler clickCallBack, View emptyView, EditText searchView) {
        mContext = context;
        mClickHandler = clickCallBack;
        mEmptyView = emptyView;
        mSearchView = searchView;
    }

    /**
     * This gets called when each new ViewHolder is created. This happens when the RecyclerView
     * is laid out. Enough ViewHolders will be created to fill the screen and allow for scrolling.
     *
     * @param viewGroup The ViewGroup that these ViewHolders are contained within.
     * @param viewType  If your RecyclerView has more than one type of item (which ours doesn't) you
     *                  can use this viewType integer to provide a different layout. See
     *                  {@link android.support.v7.widget.RecyclerView.Adapter#getItemViewType(int)}
     *                  for more details.
     * @return A new TripAdapterViewHolder that holds the View for each list item
     */
    @Override
    public TripAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The item is inflated against the RecyclerView with attachToRoot false, so it takes the
        // list's layout params without being added twice.
        if (viewGroup instanceof RecyclerView) {
            int layoutId = R.layout.list_item_trip;
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
            view.setFocusable(true);
            return new TripAdapterViewHolder(view);
        } else {
            throw new RuntimeException("Not bound to RecyclerView");
        }
    }

    /**
     * OnBindViewHolder is called by the RecyclerView to display the data at the specified
     * position. In this method, we update the contents of the ViewHolder to display the trip
     * detail for this particular position, using the "position" argument that is conveniently
     * passed into us.
     *
     * @param tripAdapterViewHolder The ViewHolder which should be updated to represent the
     *                              contents of the item at the given position in the data set.
     * @param position              The position of the item in the RecyclerView
     */
    @Override
    public void onBindViewHolder(TripAdapterViewHolder tripAdapterViewHolder, final int position) {
        // check if need to remove
        if (tripList.get(position).isRemove) {
            // INVISIBLE rather than GONE keeps the trip data laid out, so the row keeps its size
            // while the confirmation shows.
            tripAdapterViewHolder.tripData.setVisibility(View.INVISIBLE);
            tripAdapterViewHolder.deleteData.setVisibility(View.VISIBLE);

            //delete item dialog ok button
            tripAdapterViewHolder.deleteData.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //switch back to normal item
                    tripList.get(position).isRemove = false;
                    deleteItem(position);
                }
            });

            //delete item dialog cancel button
            tripAdapterViewHolder.deleteData.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //switch back to normal item
                    tripList.get(position).isRemove = false;
                    // A full rebind puts the row back to its normal state.
                    notifyDataSetChanged();
                }
            });
            tripAdapterViewHolder.tripData.postInvalidate();
            tripAdapterViewHolder.deleteData.postInvalidate();
        } else {
            tripAdapterViewHolder.tripData.setVisibility(View.VISIBLE);
            tripAdapterViewHolder.deleteData.setVisibility(View.INVISIBLE);
        }


        mCursor.moveToPosition(position);

        long tripID = mCursor.getLong(mCursor.getColumnIndex("_id"));
        String trip_budget_currency = mCursor.getString(mCursor.getColumnIndex("currency_budget"));
        double trip_budget = mCursor.getDouble(mCursor.getColumnIndex("budget"));

        String title = mCursor.getString(mCursor.getColumnIndex("name"));
        String datetime_string = mCursor.getString(mCursor.getColumnIndex("createtime")); // "2000-01-01 00:00:00.000000000"

        // Timestamp.valueOf expects "yyyy-[m]m-[d]d hh:mm:ss[.f...]" and throws
        // IllegalArgumentException for any other format.
        Timestamp timestamp = Timestamp.valueOf(datetime_string);


        // set trip title,if null use default
        if (title != null && !title.equals("")) {
            tripAdapterViewHolder.mTitleView.setText(title);
        } else {
            tripAdapterViewHolder.mTitleView.setText(mContext.getString(R.string.unnamed));
        }

        // set trip date time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {

            // Only the date part is shown, e.g. 2000-01-01. Locale.ENGLISH keeps the digits ASCII
            // whatever the device locale.
            long localtime = Utility.getConvertTime(timestamp.getTime());
            Date date = new Date(localtime);

            String formatDate = sdf.format(date);
            tripAdapterViewHolder.mDateTimeView.setText(formatDate);
            Log.d(LOG_TAG, "date " + date);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Trip parse date error :" + ex);
        }

        // set trip budget
        String budget = mContext.getString(R.string.budgetCurrency, trip_budget_currency);
        tripAdapterViewHolder.tripBudgetCurrency.setText(budget);
        tripAdapterViewHolder.tripBudgetValue.setText(CalculatorUtil.roundString(trip_budget));

        //get each category sum and set value
        Handler callback = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.getData() != null) {

                    // A reply for a trip other than the one the holder shows now is ignored.
                    if (Long.valueOf(message.getData().getLong("tripID")).equals(tripAdapterViewHolder.itemView.getTag())) {

                        double sumExpense = 0;
                        float[] expenseRatio = message.getData().getFloatArray("expenseRatio");

                        // expenseRatio must hold at least ExpenseCategory.Names.length entries.
                        // Example: budget 1000 with category sums 250.5 and 49.5 shows expense 300
                        // and total 700.
                        for (int i = 0; i < ExpenseCategory.Names.length; i++) {
                            sumExpense += expenseRatio[i];
                        }
                        Log.d(LOG_TAG, "trip id:" + tripID + ",sumExpense:" + CalculatorUtil.roundString(sumExpense) + ",total:" + CalculatorUtil.roundString(trip_budget - sumExpense));
                        tripAdapterViewHolder.tripExpenseValue.setText(CalculatorUtil.roundString(sumExpense));
                        tripAdapterViewHolder.tripTotalValue.setText(CalculatorUtil.roundString(trip_budget - sumExpense));
                    }
                }
            }
        };

        //get expense
        tripAdapterViewHolder.itemView.setTag(tripID);
        ReportHelper.getInstance().getExpenseRatio(mContext, tripID, trip_budget_currency, callback);
    }

    //trip item swipe delete
    public void onItemDismiss(int position) {
        if (position == RecyclerView.NO_POSITION)
            return;
        else if (position >= getItemCount())
            return;

        Log.d(LOG_TAG, "TripAdapter onItemDismiss:" + position);
        // A swipe only flags the row; nothing is deleted until OK is pressed in the confirmation.
        tripList.get(position).isRemove = true;
        notifyItemChanged(position);
    }

    //Delete the trip item
    private void deleteItem(int position) {
        if (position == RecyclerView.NO_POSITION)
            return;
        else if (position >= getItemCount())
            return;

        Log.d(LOG_TAG, "TripAdapter onItemDismiss:" + position);
        removeItem(position);
        // Rows from position onward are rebound. getItemCount reads the cursor, so the count drops
        // only when the loader delivers a new cursor.
        notifyItemRangeChanged(position, getItemCount());
    }

    //trip item long press drag and drop
    public void moveItem(int start, int end) {
        // Swaps the two entries. A series of swaps during one drag carries the dragged trip to
        // where it is dropped.
        Collections.swap(tripList, start, end);
    }

    public void saveData(){
        // Writes order_index = list position for each trip whose stored index differs. Example:
        // stored order A0 B1 C2, dragged to C A B, so C gets 0, A gets 1 and B gets 2.
        for (int i = 0; i < tripList.size(); i++) {
            Trip trip = tripList.get(i);

            if (i != trip.getIndex()) {
                ContentValues updateValues = new ContentValues();
                updateValues.put("order_index", i);
                mContext.getContentResolver().update(
                        TravelCalculatorContract.TripEntry.CONTENT_URI,
                        updateValues,
                        "_id=?",
                        new String[]{String.valueOf(trip.getId())}
                );

                Log.d(LOG_TAG, "trip id:" + trip.getId() + ",title:" + trip.getName() + ",order_index" + i);
            }
        }
    }
    /**
     * This method simply returns the number of items to display. It is used behind the scenes
     * to help layout our Views and for animations.
     *
     * @return The number of trips available
     */
    @Override
    public int getItemCount() {
        // With no cursor there are no rows.
        if (null == mCursor) return 0;
        return mCursor.getCount();

    }


    public void swapCursor(Cursor newCursor) {
        Log.d(LOG_TAG, "TripAdapter swapCursor");
        mCursor = newCursor;
        if (mCursor != null) {
            // tripList is rebuilt only when a cursor is given.
            tripList.clear();

            //refresh ArrayList
            try {
                // The loader may hand the same cursor again, left where binding moved it, so
                // reading starts from before the first row.
                mCursor.moveToPosition(-1);
                while (mCursor.moveToNext()) {
                    Trip trip = new Trip();

                    trip.setId(mCursor.getLong(mCursor.getColumnIndex("_id")));
                    trip.setIndex(mCursor.getInt(mCursor.getColumnIndex("order_index")));

                    Log.d(LOG_TAG, "trip id:" + trip.getId() + ",title:" + trip.getName() + ",order_index" + trip.getIndex());

                    tripList.add(trip);

                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "error:" + e);
            }
        }
        notifyDataSetChanged();

        // The empty view shows only when there are no rows and the search field is hidden.
        mEmptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        if (mSearchView.isShown()) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    public void removeItem(int position) {
        // Deletes the trip row, then every expense whose trip_id matches. Both deletes use the _id
        // tripList holds at this position, which follows the order a drag leaves on screen.
        mContext.getContentResolver().delete(
                TravelCalculatorContract.TripEntry.CONTENT_URI,
                "_id=?",
                new String[]{String.valueOf(tripList.get(position).getId())}
        );
        mContext.getContentResolver().delete(
                TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                "trip_id=?",
                new String[]{String.valueOf(tripList.get(position).getId())}
        );
    }

    /**
     * The interface that receives onClick messages.
     * The ViewHolder is configured in its constructor to listen to item clicks on the View.
     */
    public interface TripAdapterOnClickHandler {
        /**
         * id is the trip's _id. isRemove is true when the row is showing the delete confirmation.
         */
        void onClick(Long id, boolean isRemove);
    }

    final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {

        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {

        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {

        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {

        }

    };

}
