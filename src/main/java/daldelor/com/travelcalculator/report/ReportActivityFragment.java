/*
 * Shows a spending report for the selected trip: a donut pie chart of converted expense per
 * category, plus budget, spent and remaining figures. onCreateView configures the chart and calls
 * setData, which switches between the chart and an empty-state panel using a synchronous expense
 * count, then asks ReportHelper.getExpenseRatio for per-category totals in the budget currency.
 * Those totals arrive later as a what 0 message carrying an "expenseRatio" float array. The
 * fragment's handler builds the chart entries, colors, center text and budget summary from that
 * array. Seek bar moves and refreshUI rerun setData, so the view fields must be bound by
 * onCreateView before either is called.
 */
package daldelor.com.travelcalculator.report;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.calculator.CalculatorUtil;
import daldelor.com.travelcalculator.calculator.CurrencySettingsActivity;
import daldelor.com.travelcalculator.expense.ExpenseCategory;
import daldelor.com.travelcalculator.trip.TripHelper;

public class ReportActivityFragment extends Fragment implements
        SeekBar.OnSeekBarChangeListener,
        OnChartValueSelectedListener {

    private PieChart mChart;
    /**
     * Their progress is only echoed into tvX and tvY; setData never reads these values.
     */
    private SeekBar mSeekBarX, mSeekBarY;
    private TextView tvX, tvY;

    private TextView tripBudgetCurrency;
    private TextView tripBudgetValue;
    private TextView tripExpenseValue;
    private TextView tripTotalValue;
    private LinearLayout budgetInfo;
    private LinearLayout emptyReport;
    private TextView reportHintView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == R.id.action_currency_settings){
            Intent mIntent = new Intent();
            mIntent.setClass(getActivity(), CurrencySettingsActivity.class);
            // Request code 0 goes through the host activity, so the result is delivered to the
            // activity's onActivityResult, not to this fragment's.
            ActivityCompat.startActivityForResult(getActivity(), mIntent, 0 ,null);
        }
        // Every item falls through to super, including the currency item, so the return value is
        // the default rather than true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        // Without this flag the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report, container, false);

        tripBudgetCurrency = (TextView)rootView.findViewById(R.id.tripBudgetCurrency);
        tripBudgetValue = (TextView)rootView.findViewById(R.id.tripBudgetValue);
        tripExpenseValue = (TextView)rootView.findViewById(R.id.tripExpenseValue);
        tripTotalValue = (TextView)rootView.findViewById(R.id.tripTotalValue);
        budgetInfo = (LinearLayout)rootView.findViewById(R.id.budgetInfo);
        emptyReport = (LinearLayout)rootView.findViewById(R.id.emptyReport);
        reportHintView = (TextView)rootView.findViewById(R.id.reportHint);
        ImageView chargeIcon = (ImageView)emptyReport.findViewById(R.id.chargeIcon);
        chargeIcon.setColorFilter(getResources().getColor(R.color.colorText));
        tvX = (TextView) rootView.findViewById(R.id.tvXMax);
        tvY = (TextView) rootView.findViewById(R.id.tvYMax);
        mSeekBarX = (SeekBar) rootView.findViewById(R.id.seekBar1);
        mSeekBarY = (SeekBar) rootView.findViewById(R.id.seekBar2);

        // These are set before the listeners are attached further down, so the initial values do
        // not trigger an extra setData.
        mSeekBarX.setProgress(6);
        mSeekBarY.setProgress(10);

        mChart = (PieChart) rootView.findViewById(R.id.chart1);
        // With percent values on, slices are drawn as shares of the total, and the
        // PercentFormatter set on the data adds the percent sign.
        mChart.setUsePercentValues(true);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(20.f, 0.f, 20.f, 0.f);

        // The transparent circle is 3 percent wider than the hole, giving a translucent ring
        // around the center text area.
        mChart.setHoleRadius(58f);
        mChart.setTransparentCircleRadius(61f);

        mChart.setDragDecelerationFrictionCoef(0.95f);

        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColor(Color.WHITE);

        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(110);

        mChart.setDrawCenterText(true);

        mChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);

        mChart.setOnChartValueSelectedListener(this);

        // Only the visibility switch happens now; the slices are filled when the rate replies come
        // back, so the animation below can start before any data is set.
        setData();

        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        mSeekBarX.setOnSeekBarChangeListener(this);
        mSeekBarY.setOnSeekBarChangeListener(this);

        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);

        // entry label styling
        mChart.setEntryLabelColor(Color.BLACK);
        mChart.setEntryLabelTextSize(12f);

        //add admob
        initAdmob(rootView);
        return rootView;
    }
    private void initAdmob(View rootView){
        // Ads are requested only when the portrait resource flag is true. Any exception while
        // finding or loading the banner is logged, so the report still displays.
        if(getResources().getBoolean(R.bool.is_portrait)) {
            try {
                AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("3B259E6BF44279E45BED8B831957F8E")
                        .build();
                mAdView.loadAd(adRequest);
            }catch (Exception e){
                Log.e("ETB", "ad banner load failed:"+e);
            }
        }
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        tvX.setText(String.valueOf(mSeekBarX.getProgress()));
        tvY.setText(String.valueOf(mSeekBarY.getProgress()));

        // Every progress change, including each step of a drag, reruns the full count query and
        // all rate requests.
        setData();
    }

    private void setData() {
        String budgetCurrency = getString(R.string.budgetCurrency, TripHelper.getInstance().getSelectedTrip(getActivity()).getBudgetCurrency());
        tripBudgetCurrency.setText(budgetCurrency);

        // The count runs synchronously and sets visibility at once, while the ratios arrive later;
        // the ratio request below is still made when the count is zero.
        if(ReportHelper.getInstance().getAllExpenseCount(getActivity(),TripHelper.getInstance().getSelectedTrip(getActivity()).getId()) == 0) {
            mChart.setVisibility(View.GONE);
            budgetInfo.setVisibility(View.GONE);
            emptyReport.setVisibility(View.VISIBLE);
        }else{
            mChart.setVisibility(View.VISIBLE);
            budgetInfo.setVisibility(View.VISIBLE);
            emptyReport.setVisibility(View.GONE);
        }

        // Bound to the calling thread's looper, so the chart is updated on the thread that called
        // setData. A reply that comes after the user left the screen is dropped.
        Handler callback = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // isAdded also guards the getActivity() calls below, which need an attached
                // activity to reach resources and the selected trip.
                if(msg.what == 0 && isAdded()) {
                    ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

                    double sumExpense = 0;
                    float[] expenseRatio = msg.getData().getFloatArray("expenseRatio");
                    String showCenterTxt = "";
                    // The array is indexed by category position, so it must hold at least
                    // Names.length values; getExpenseRatio sizes it to exactly that length.
                    for (int i = 0; i < ExpenseCategory.Names.length; i++)
                        sumExpense += expenseRatio[i];
                    for (int i = 0; i < ExpenseCategory.Names.length; i++){
                        // A category under one percent of the total gets a zero-sized slice, so it
                        // still appears in the legend and center text. Example: amounts 90, 9.5
                        // and 0.5 sum to 100, and 0.5/100*100 = 0.5 is not above 1, so that
                        // category gets PieEntry(0) while its 0.5 is still listed. A category with
                        // exactly 0 gets no entry at all.
                        if(expenseRatio[i]/sumExpense*100 > 1) {
                            String categoryName = getActivity().getResources().getString(ExpenseCategory.Names[i]);
                            entries.add(new PieEntry(expenseRatio[i], categoryName));
                            showCenterTxt += categoryName + ":" + CalculatorUtil.roundString(expenseRatio[i]) + "\n";
                        }
                        else if(expenseRatio[i] != 0){
                            String categoryName = getActivity().getResources().getString(ExpenseCategory.Names[i]);
                            entries.add(new PieEntry(0, categoryName));
                            showCenterTxt += categoryName + ":" + CalculatorUtil.roundString(expenseRatio[i]) + "\n";
                        }
                    }

                    mChart.setCenterText(showCenterTxt);

                    tripBudgetValue.setText(CalculatorUtil.roundString(TripHelper.getInstance().getSelectedTrip(getActivity()).getBudgetValue()));
                    tripExpenseValue.setText(CalculatorUtil.roundString(sumExpense));
                    // Remaining budget is budget minus converted spending, and it goes negative
                    // once spending exceeds the budget, e.g. 500 - 620 = -120.
                    tripTotalValue.setText(CalculatorUtil.roundString(TripHelper.getInstance().getSelectedTrip(getActivity()).getBudgetValue() - sumExpense));

                    PieDataSet dataSet = new PieDataSet(entries, "");

                    dataSet.setSliceSpace(3f);
                    dataSet.setSelectionShift(5f);

                    // one color per category that has an expense
                    ArrayList<Integer> colors = new ArrayList<Integer>();
                    // This skips exactly the zero categories, as the entries loop does, so the nth
                    // color lines up with the nth slice.
                    for (int i = 0; i < ExpenseCategory.Colors.length; i++){
                        if(expenseRatio[i] == 0) continue;
                        colors.add(getActivity().getResources().getColor(ExpenseCategory.Colors[i]));
                    }
                    dataSet.setColors(colors);
                    dataSet.setValueLinePart1OffsetPercentage(80.f);
                    dataSet.setValueLinePart1Length(0.2f);
                    dataSet.setValueLinePart2Length(0.4f);
                    // Values are drawn outside the slices, on two-part leader lines sized by the
                    // lengths above.
                    dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

                    PieData data = new PieData(dataSet);
                    data.setValueFormatter(new PercentFormatter());
                    data.setValueTextSize(11f);
                    data.setValueTextColor(Color.BLACK);
                    mChart.setData(data);

                    // undo all highlights
                    mChart.highlightValues(null);

                    mChart.invalidate();
                    if(reportHintView != null){
                        // The hint is shown only when at least one category had nonzero spending.
                        if(entries.size() == 0){
                            reportHintView.setVisibility(View.GONE);
                        }else{
                            reportHintView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };

        // The selected trip's id picks the expenses and its budget currency is the conversion
        // target. ReportHelper replies through callback only after every category has sent its end
        // signal.
        ReportHelper.getInstance().getExpenseRatio(getActivity(),TripHelper.getInstance().getSelectedTrip(getActivity()).getId(),TripHelper.getInstance().getSelectedTrip(getActivity()).getBudgetCurrency(),callback);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

        // A selection only logs the picked value and indices; it does not change the view.
        if (e == null)
            return;
        Log.i("VAL SELECTED",
                "Value: " + e.getY() + ", index: " + h.getX()
                        + ", DataSet index: " + h.getDataSetIndex());
    }

    @Override
    public void onNothingSelected() {
        Log.i("PieChart", "nothing selected");
    }

    public void refreshUI(){
        // Rebuilds everything from the currently selected trip, including the empty-state check
        // and a new round of rate requests.
        setData();
    }

}
