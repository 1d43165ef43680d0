/*
 * Shows saved expenses from a content-provider cursor as rows in a RecyclerView. Alongside the
 * cursor it keeps a list of Expense entries (id, stored order_index and a delete-pending flag),
 * which swapCursor rebuilds. A swipe goes to onItemDismiss, which flags the row so that binding
 * shows a confirm panel. OK then deletes the expense by id through the content resolver, and
 * Cancel clears the flag. A drag goes to moveItem, which reorders only the list, and saveData
 * later writes each changed position back as order_index. swapCursor must supply a cursor before
 * any row can bind, since the item count comes from the cursor.
 */
package daldelor.com.travelcalculator.expense;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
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
import daldelor.com.travelcalculator.data.TravelCalculatorContract.ExpenseEntry;

/**
 * {@link ExpenseAdapter} exposes a list of expenses
 * from a {@link android.database.Cursor} to a {@link android.support.v7.widget.RecyclerView}.
 */
public class ExpenseAdapter extends RecyclerView.Adapter<ExpenseAdapter.ExpenseAdapterViewHolder>{
    final private Context mContext;
    private Cursor mCursor;
    final private ExpenseAdapterOnClickHandler mClickHandler;
    /**
     * The constructor reads a view with id chargeIcon from this view, so it must be inflated and
     * contain that id.
     */
    private final View mEmptyView;
    private final EditText mSearchView;
    /**
     * Indexed by adapter position. It holds only id, stored index and the isRemove flag; the
     * displayed fields are read from mCursor while binding.
     */
    private List<Expense> expenseList=new ArrayList<>();

    /**
     * Creates an ExpenseAdapter.
     *
     * @param context  Used to talk to the UI and app resources
     * @param dh        The handler for onClick
     * @param emptyView If there's no data to display, display this view
     */
    public ExpenseAdapter(Context context, ExpenseAdapterOnClickHandler dh, View emptyView, EditText searchview) {
        mContext = context;
        mClickHandler = dh;
        mEmptyView = emptyView;
        mSearchView = searchview;

        ImageView chargeIcon= (ImageView) mEmptyView.findViewById(R.id.chargeIcon);

        chargeIcon.setColorFilter(mContext.getResources().getColor(R.color.colorText));

        // The same observer instance is unregistered in onDetachedFromRecyclerView, so
        // registration and removal stay paired.
        registerAdapterDataObserver(observer);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.unregisterAdapterDataObserver(observer);
    }

    /**
     * Only onChanged reaches the superclass; the range callbacks do nothing, and the payload
     * variant just forwards to the two-argument form.
     */
    final RecyclerView.AdapterDataObserver observer=new RecyclerView.AdapterDataObserver() {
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

    /**
     * Cache of the children views for list item.
     */
    public class ExpenseAdapterViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        public final LinearLayout expenseData;
        public final LinearLayout deleteData;
        public final ImageView mCategoryView;
        public final ImageView mIconView;
        public final TextView mTitleView;
        public final TextView mDateTimeView;
        public final TextView mCurrencyView;
        public final TextView mPriceView;
        public final ImageView mPayTypeView;
        public boolean isRemove=false;

        /**
         * The whole row view is the click target, and the click is routed through the adapter's
         * handler with the row's expense id.
         */
        public ExpenseAdapterViewHolder(View view) {
            super(view);

            expenseData= (LinearLayout) view.findViewById(R.id.expenseData);
            deleteData= (LinearLayout) view.findViewById(R.id.deleteData);
            mCategoryView = (ImageView) view.findViewById(R.id.list_item_expense_categoryflag);
            mIconView = (ImageView) view.findViewById(R.id.list_item_expense_type_icon);
            mTitleView = (TextView) view.findViewById(R.id.list_item_expense_title_textview);
            mDateTimeView = (TextView) view.findViewById(R.id.list_item_expense_datetime_textview);
            mCurrencyView = (TextView) view.findViewById(R.id.list_item_expense_source_currency_textview);
            mPriceView = (TextView) view.findViewById(R.id.list_item_expense_source_price_textview);
            mPayTypeView = (ImageView) view.findViewById(R.id.list_item_pay_type_icon);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // expenseList is read at this adapter position, so a row moved by a drag opens the
            // expense shown there. A row being removed or laid out has NO_POSITION and is ignored.
            int position=getAdapterPosition();
            if(position==RecyclerView.NO_POSITION) return;
            Log.d("ETB","ExpenseAdapter onClick position:"+position);
            Long id=expenseList.get(position).getId();
            mClickHandler.onClick(id,ExpenseAdapterViewHolder.this,expenseList.get(position).isRemove);
        }
    }

    @Override
    public ExpenseAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The adapter refuses any parent other than a RecyclerView and throws instead of
        // inflating.
        if (! ( viewGroup instanceof RecyclerView ) ) {
            throw new RuntimeException( "Not bound to RecyclerView" );
        }

        int layoutId=R.layout.list_item_expense;
        View view= LayoutInflater.from(viewGroup.getContext()).inflate(layoutId,viewGroup,false);
        view.setFocusable(true);
        return new ExpenseAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExpenseAdapterViewHolder expenseAdapterViewHolder, final int position) {
        // The position is captured at bind time, so the OK and Cancel listeners act on that
        // position until the row is bound again.
        final int setPosition=position;
        // A flagged row swaps its expense panel for the delete-confirm panel; otherwise the panels
        // are reset, because recycled holders may still show the confirm panel.
        if(expenseList.get(position).isRemove) {
            expenseAdapterViewHolder.expenseData.setVisibility(View.GONE);
            expenseAdapterViewHolder.deleteData.setVisibility(View.VISIBLE);
            View okBtn = expenseAdapterViewHolder.deleteData.findViewById(R.id.okBtn);
            View cancelBtn = expenseAdapterViewHolder.deleteData.findViewById(R.id.cancelBtn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is cleared first, then deleteItem removes the row's expense from
                    // the provider and rebinds the rows from this position onward.
                    expenseList.get(setPosition).isRemove = false;
                    deleteItem(setPosition);
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expenseList.get(setPosition).isRemove = false;
                    // Cancel only clears the flag; rebinding every row brings this row back to its
                    // expense panel.
                    notifyDataSetChanged();
                }
            });
            expenseAdapterViewHolder.expenseData.postInvalidate();
            expenseAdapterViewHolder.deleteData.postInvalidate();
        }else{
            expenseAdapterViewHolder.expenseData.setVisibility(View.VISIBLE);
            expenseAdapterViewHolder.deleteData.setVisibility(View.GONE);
        }
        // The cursor is moved to the bound position, and every column is then looked up by name in
        // that row.
        mCursor.moveToPosition(position);
        int category=mCursor.getInt(mCursor.getColumnIndex("category"));
        double price=mCursor.getDouble(mCursor.getColumnIndex("price"));
        String title=mCursor.getString(mCursor.getColumnIndex("title"));
        // Timestamp.valueOf requires the stored text in the form yyyy-mm-dd hh:mm:ss with optional
        // fractional seconds.
        Timestamp datetimeTimestamp=Timestamp.valueOf(mCursor.getString(mCursor.getColumnIndex("datetime")));
        String currency=mCursor.getString(mCursor.getColumnIndex("currency_source"));
        int payType=mCursor.getInt(mCursor.getColumnIndex("pay_type"));

        // A negative category is treated as OTHERS (5), so for example -1 picks the last colour in
        // ExpenseCategory.Colors.
        if(category<0){
            category=ExpenseCategory.OTHERS;
        }
        expenseAdapterViewHolder.mCategoryView.setBackgroundColor(mContext.getResources().getColor(ExpenseCategory.Colors[category]));

        // A null or empty title both fall back to the unnamed string.
        if(title!=null&&!title.equals("")){
            expenseAdapterViewHolder.mTitleView.setText(title);
        }else {
            expenseAdapterViewHolder.mTitleView.setText(mContext.getString(R.string.unnamed));
        }

        // A stored image is shown untinted. A null image column, or any exception while reading or
        // decoding the blob, shows the default icon tinted with the primary colour instead.
        try {
            if(!mCursor.isNull(mCursor.getColumnIndex("image"))) {
                byte[] byteArray = mCursor.getBlob(mCursor.getColumnIndex("image"));
                Bitmap bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                expenseAdapterViewHolder.mIconView.setImageBitmap(bm);
                expenseAdapterViewHolder.mIconView.postInvalidate();
                // The tint is cleared explicitly, because a recycled holder may carry the tint set
                // for a row without an image.
                expenseAdapterViewHolder.mIconView.setColorFilter(null);
                // setTransitionName exists only from Lollipop, so older devices skip naming the
                // shared-element view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    expenseAdapterViewHolder.mIconView.setTransitionName("photo");
                }
            }else {
                expenseAdapterViewHolder.mIconView.setImageResource(R.drawable.other);
                expenseAdapterViewHolder.mIconView.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
            }
        }catch (Exception e){
            Log.e("ETB","image byte array error:"+e);
            expenseAdapterViewHolder.mIconView.setImageResource(R.drawable.other);
            expenseAdapterViewHolder.mIconView.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
        }

        // The stored time goes through Utility.getConvertTime before formatting; if that fails,
        // the date text keeps whatever the holder last showed.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {

            Date date=new Date(Utility.getConvertTime(datetimeTimestamp.getTime()));
            String dateStr = dateFormat.format(date);
            expenseAdapterViewHolder.mDateTimeView.setText(dateStr);
        } catch (Exception e) {
            Log.e("ETB","date parse exception:"+e);
        }
        expenseAdapterViewHolder.mCurrencyView.setText(currency);
        expenseAdapterViewHolder.mPriceView.setText(CalculatorUtil.roundString(price));

        // payType from the cursor is used directly as an index into ExpensePayType.Icons.
        expenseAdapterViewHolder.mPayTypeView.setImageResource(ExpensePayType.Icons[payType]);
        expenseAdapterViewHolder.mPayTypeView.setColorFilter(Color.BLACK);

        // Every bind, including a rebind after notify calls, replays a fade from 20% to full
        // opacity over 800 ms.
        setFadeAnimation(expenseAdapterViewHolder.itemView);
    }

    /**
     * Here is the key method to apply the animation
     */
    private void setFadeAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f);
        anim.setDuration(800);
        view.startAnimation(anim);
    }

    /**
     * A swipe does not delete anything. It only flags the entry and rebinds that row into the
     * confirm panel, and it ignores NO_POSITION and positions at or beyond the cursor's row count.
     */
    public void onItemDismiss(final int position) {
        if(position!=RecyclerView.NO_POSITION&&position<getItemCount()) {
            Log.d("ETB","ExpenseAdapter onItemDismiss:"+position);
            expenseList.get(position).isRemove=true;
            notifyItemChanged(position);
        }
    }

    /**
     * It uses the same bounds check as onItemDismiss. getItemCount still reflects the old cursor
     * here, so the range covers from the deleted position to the old row count.
     */
    private void deleteItem(final int position) {
        if(position!=RecyclerView.NO_POSITION&&position<getItemCount()) {
            Log.d("ETB","ExpenseAdapter onItemDismiss:"+position);
            removeItem(position);
            notifyItemRangeChanged(position,getItemCount());
        }
    }

    /**
     * Only the in-memory list is swapped; the cursor order and the stored order_index stay
     * unchanged until saveData runs.
     */
    public void moveItem(int from, int to) {
        Collections.swap(expenseList, from, to);
    }
    /**
     * Writes the list position as order_index only where it differs from the stored index.
     * Example: after swapping two rows stored as 0 and 1, both differ and both are updated. Stored
     * indexes in memory are not refreshed, so a repeat call writes again until swapCursor reloads.
     */
    public void saveData(){
        for(int i=0;i<expenseList.size();i++){
            Expense expense=expenseList.get(i);
            if(i!=expense.getIndex()){
                ContentValues updateValues=new ContentValues();
                updateValues.put("order_index",i);
                mContext.getContentResolver().update(ExpenseEntry.CONTENT_URI,updateValues, "_id=?",
                        new String[]{String.valueOf(expense.getId())});
                Log.d("ETB","expense id:"+expense.getId()+",title:"+expense.getTitle()+",order_index"+i);
            }
        }
    }

    /**
     * This method is used to swipe to remove an item.
     *
     * @param position
     */
    public void removeItem(final int position) {
        Log.d("ETB","ExpenseAdapter removeItem:"+position);
        // Deletes the expense expenseList holds at this position, which follows the order
        // moveItem leaves on screen.
        Long id=expenseList.get(position).getId();

        // The delete targets a single row, matched by _id.
        mContext.getContentResolver().delete(ExpenseEntry.CONTENT_URI, "_id=?",
                new String[]{String.valueOf(id)});
    }



    @Override
    public int getItemCount() {
        // The count comes from the cursor, not from expenseList, and is 0 while no cursor is set.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public void swapCursor(Cursor newCursor) {
        Log.d("ETB","ExpenseAdapter swapCursor");
        mCursor = newCursor;
        // A null cursor leaves expenseList as it was, while getItemCount drops to 0.
        if(mCursor!=null){
            expenseList.clear();
            try {
                // moveToNext starts from the cursor's current position, and the loader may hand
                // the same cursor again where binding left it, so reading starts from before the
                // first row. Other methods reposition the cursor with moveToPosition before
                // reading it.
                mCursor.moveToPosition(-1);
                while (mCursor.moveToNext()) {
                    Expense expense=new Expense();
                    expense.setId(mCursor.getLong(mCursor.getColumnIndex("_id")));
                    expense.setIndex(mCursor.getInt(mCursor.getColumnIndex("order_index")));
                    Log.d("ETB","expense id:"+expense.getId()+",title:"+expense.getTitle()+",order_index"+expense.getIndex());
                    expenseList.add(expense);
                }
            }catch (Exception e){
                Log.e("ETB","error:"+e);
            }
        }
        notifyDataSetChanged();

        // The empty view appears only when there are no rows, and it is hidden whenever the search
        // field is shown.
        mEmptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        if (mSearchView.isShown()) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The interface that receives onClick messages.
     */
    public interface ExpenseAdapterOnClickHandler {
        /**
         * The handler receives the expense id, the clicked holder and the entry's delete-pending
         * flag.
         */
        void onClick(Long id, ExpenseAdapterViewHolder vh, boolean isRemove);
    }
}
