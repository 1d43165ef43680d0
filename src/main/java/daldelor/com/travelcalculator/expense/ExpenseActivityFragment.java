package daldelor.com.travelcalculator.expense;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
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
import daldelor.com.travelcalculator.data.TravelCalculatorContract;
import daldelor.com.travelcalculator.trip.TripHelper;

/**
 * Lists the selected trip's expenses through loader 0, ordered by order_index and filtered by the
 * search field's text. Rows open the editor on tap, drag to reorder and swipe to ask for deletion.
 */
public class ExpenseActivityFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = "ETB";

    private RecyclerView mRecyclerView;
    private ExpenseAdapter mExpenseAdapter;
    private View emptyView;
    private EditText searchView;
    private String searchQueryText;

    public ExpenseActivityFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Landscape items are handled by MainActivity's toolbar listener.
        if (getResources().getBoolean(R.bool.is_portrait)) {
            inflater.inflate(R.menu.menu_search, menu);
        } else {
            inflater.inflate(R.menu.menu_main, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            if (searchView.isShown()) {
                searchView.setVisibility(View.GONE);
                searchView.setText("");
                searchFilter();
                if (mExpenseAdapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                showSearchView();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void showSearchView() {
        searchView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setHasOptionsMenu(true);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_expense, container, false);

        searchView = (EditText) rootView.findViewById(R.id.searchView);
        initSearchView();

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_expense);
        emptyView = rootView.findViewById(R.id.recyclerview_expense_empty);

        mExpenseAdapter = new ExpenseAdapter(getActivity(), new ExpenseAdapter.ExpenseAdapterOnClickHandler() {
            @Override
            public void onClick(Long id, ExpenseAdapter.ExpenseAdapterViewHolder vh, boolean isRemove) {
                // Rows showing the delete confirmation ignore taps.
                if (!isRemove) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ExpenseEditActivity.class);
                    intent.putExtra("expense_id", id.longValue());
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), vh.mIconView, "photo");
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            }
        }, emptyView, searchView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mExpenseAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                // The new order reaches the database only when saveData runs.
                mExpenseAdapter.notifyItemMoved(fromPos, toPos);
                mExpenseAdapter.moveItem(fromPos, toPos);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // no drag or swipe while the item is marked for removal
                ExpenseAdapter.ExpenseAdapterViewHolder holder = (ExpenseAdapter.ExpenseAdapterViewHolder) viewHolder;
                if (holder.isRemove) {
                    return makeMovementFlags(0, 0);
                } else {
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                mExpenseAdapter.onItemDismiss(viewHolder.getAdapterPosition());
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mExpenseAdapter.saveData();
                }
                return false;
            }
        });

        initAdmob(rootView);
        return rootView;
    }

    private void initAdmob(View rootView) {
        if (getResources().getBoolean(R.bool.is_portrait)) {
            try {
                AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("3B259E6BF44279E45BED8B831957F8E").build();
                mAdView.loadAd(adRequest);
            } catch (Exception e) {
                Log.e(LOG_TAG, "ad banner load failed:" + e);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(LOG_TAG, "Expense onCreateLoader");
        String tripId = String.valueOf(TripHelper.getInstance().getSelectedTrip(getActivity()).getId());
        String sortOrder = "order_index ASC";

        if (searchQueryText == null || searchQueryText.equals("")) {
            return new CursorLoader(getActivity(), TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                    null, "trip_id=?", new String[]{tripId}, sortOrder);
        } else {
            return new CursorLoader(getActivity(), TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                    null, "trip_id=? AND title LIKE ?", new String[]{tripId, "%" + searchQueryText + "%"}, sortOrder);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(LOG_TAG, "Expense onLoadFinished");
        mExpenseAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(LOG_TAG, "Expense onLoaderReset");
        mExpenseAdapter.swapCursor(null);
    }

    private void initSearchView() {
        searchView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                searchQueryText = s.toString();
                searchFilter();
            }
        });

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    public void searchFilter() {
        getLoaderManager().restartLoader(0, null, this);
    }
}
