/*
 * Lists the saved trips, lets the user filter them by name, reorder them by dragging and remove
 * them by swiping, and opens the calculator for a tapped trip. Loader 0 queries the trip table
 * sorted by order_index; any change to the search text restarts it, and each finished cursor goes
 * to TripAdapter, which rebuilds its row list and shows or hides the empty view. A drag swaps rows
 * in the adapter's list step by step, and lifting the finger writes the new order back through the
 * content resolver.
 */
package daldelor.com.travelcalculator.trip;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.calculator.MainActivity;
import daldelor.com.travelcalculator.data.TravelCalculatorContract;

public class TripActivityFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Same tag as TripAdapter, so both classes' log lines can be filtered together.
     */
    private static final String LOG_TAG = "ETB";

    private RecyclerView mRecyclerView;
    private TripAdapter mTripAdapter;
    private View emptyView;
    private EditText searchView;
    /**
     * Null until the search field is first edited; null and "" both mean no filter in
     * onCreateLoader.
     */
    private String searchQueryText;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add the new menu items
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // change the state of the item
        if (item.getItemId() == R.id.action_search) {
            // Hiding the field clears it. That text change already updates searchQueryText and
            // restarts the loader, and searchFilter runs again here. The empty check then reads
            // the cursor the adapter holds at that moment, because the restart finishes
            // asynchronously.
            if (searchView.isShown()) {
                searchView.setVisibility(View.GONE);
                searchView.setText("");
                searchFilter();
                if (mTripAdapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // The empty view is hidden while searching so it does not overlap the field;
                // swapCursor keeps it hidden as long as the field is shown.
                searchView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Required empty public constructor
     */
    public TripActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setHasOptionsMenu(true);
        // Started here rather than in onCreateView so the load begins once per fragment;
        // onLoadFinished needs mTripAdapter, which onCreateView builds before the first result can
        // be delivered.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_trip, container, false);

        searchView = (EditText) rootView.findViewById(R.id.searchView);
        initSearchView();

        // Get a reference to the RecyclerView, and attach this adapter to it.
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_trip);

        emptyView = rootView.findViewById(R.id.recyclerview_trip_empty);

        mTripAdapter = new TripAdapter(getActivity(), new TripAdapter.TripAdapterOnClickHandler() {
            @Override
            public void onClick(Long tripID, boolean isRemove) {
                // A row showing its delete confirmation ignores taps; its OK and Cancel buttons
                // handle it instead.
                if(!isRemove) {
                    //set current trip
                    TripHelper.getInstance().setCurrentTrip(getContext(), tripID);
                    //switch to calculator page
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MainActivity.class);
                    ActivityCompat.startActivity(getActivity(), intent, null);

                    //send update appwidget
                    Intent widgetIntent = new Intent();
                    // Tells the app widget to redraw, since the current trip it shows has changed.
                    widgetIntent.setAction("daldelor.com.travelcalculator.widget.UPDATE_UI");
                    getActivity().sendBroadcast(widgetIntent);
                }
            }
        }, emptyView, searchView);


        // Portrait gets a single-column list; landscape uses a grid whose column count comes from
        // the gridNum resource.
        if (getResources().getBoolean(R.bool.is_portrait)) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        } else {
            // set a GridLayoutManager with the configured number of columns
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.gridNum)));
        }
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setAdapter(mTripAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Every drag step is accepted, so each hop over a neighbour triggers onMoved.
                return true;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                mTripAdapter.notifyItemMoved(fromPos, toPos);

                // Swaps the two entries in tripList. A drag from 0 to 2 arrives as 0→1 then 1→2,
                // so the swaps move the row down one place at a time and shift the others up. The
                // cursor itself keeps its loaded order until the next load.
                mTripAdapter.moveItem(fromPos, toPos);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // no drag or swipe while the item is marked for removal
                TripAdapter.TripAdapterViewHolder holder = (TripAdapter.TripAdapterViewHolder) viewHolder;
                // Rows pending removal are locked: zero flags mean they can be neither dragged nor
                // swiped again until confirmed or cancelled.
                if (holder.isRemove) {
                    final int dragFlags = 0;
                    final int swipeFlags = 0;
                    return makeMovementFlags(dragFlags, swipeFlags);
                } else {
                    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                    final int swipeFlags = ItemTouchHelper.START;
                    return makeMovementFlags(dragFlags, swipeFlags);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int from = viewHolder.getAdapterPosition();

                // Only marks the row for removal and rebinds it with its confirmation panel;
                // nothing is deleted until OK is pressed.
                mTripAdapter.onItemDismiss(from);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Saving happens on finger lift, when a drag is over. saveData writes only rows
                // whose position differs from their stored order_index, so a plain tap makes no
                // updates.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mTripAdapter.saveData();
                }

                // Returning false leaves the event unconsumed, so scrolling, taps and the touch
                // helper still receive it.
                return false;
            }
        });

        initAdmob(rootView);
        return rootView;
    }

    private void initAdmob(View rootView) {
        // The banner is loaded only in portrait; in landscape it is left as the layout defines it.
        if (getResources().getBoolean(R.bool.is_portrait)) {
            try {
                //admob
                AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("3B259E6BF44279E45BED8B831957F8E").build();
                mAdView.loadAd(adRequest);
            } catch (Exception e) {
                // Any failure while setting up the banner is logged and swallowed so the trip list
                // still appears.
                Log.e(LOG_TAG, "ad banner load failed:" + e);
            }
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(LOG_TAG, "Trip onCreateLoader");


        // Sorting by order_index keeps cursor positions in the order saveData last wrote, which
        // TripAdapter relies on when it compares each row's position with its stored index.
        String sortOrder = "order_index ASC";


        // Also hit after the search field is cleared, which turns the filter off and returns every
        // trip.
        if (searchQueryText == null || searchQueryText.equals("")) {
            return new CursorLoader(
                    getActivity(),
                    TravelCalculatorContract.TripEntry.CONTENT_URI,
                    null,
                    null,
                    null,
                    sortOrder
            );
        } else {
            // The text is passed as a bound argument wrapped in %, so it matches anywhere in the
            // name; for example "par" matches "Paris trip" only if the LIKE comparison ignores
            // case, and % or _ typed by the user still act as wildcards.
            String[] selectArgue = new String[]{
                    "%" + searchQueryText + "%"
            };

            return new CursorLoader(
                    getActivity(),
                    TravelCalculatorContract.TripEntry.CONTENT_URI,
                    null,
                    "name LIKE ?",
                    selectArgue,
                    sortOrder
            );
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(LOG_TAG, "Trip onLoadFinished");
        // The adapter rebuilds its order list from this cursor and updates the empty view.
        mTripAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(LOG_TAG, "Trip onLoaderReset");
        // Drops the adapter's reference to the old cursor; getItemCount then returns 0.
        mTripAdapter.swapCursor(null);
    }


    private void initSearchView() {
        searchView.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Every keystroke restarts the loader, so the list filters as the user types.
                searchQueryText = s.toString();

                searchFilter();
            }

        });

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed, after hiding the keyboard; other actions fall
                // through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

    }

    public void searchFilter() {
        // Restarting rather than re-initialising makes onCreateLoader run again and pick up the
        // current searchQueryText.
        getLoaderManager().restartLoader(0, null, this);
    }

    public void refreshList() {
        // Same restart as searchFilter, for callers that changed trip data.
        getLoaderManager().restartLoader(0, null, this);
    }

}
