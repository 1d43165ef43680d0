package daldelor.com.travelcalculator.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.data.DataUtil;
import daldelor.com.travelcalculator.data.TravelCalculatorContract;
import daldelor.com.travelcalculator.trip.TripHelper;

/**
 * Refreshes the stored quotes: every source currency in the currency table is fetched again.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String ACCOUNT_TYPE = "daldelor.com.travelcalculator";

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d("ETB", "onPerformSync");
        Set<String> sources = new LinkedHashSet<>();
        Cursor cursor = getContext().getContentResolver().query(TravelCalculatorContract.CurrencyEntry.CONTENT_URI,
                new String[]{TravelCalculatorContract.CurrencyEntry.COLUMN_SOURCE}, null, null, null);
        while (cursor.moveToNext()) {
            sources.add(cursor.getString(0));
        }
        cursor.close();

        for (String source : sources) {
            Log.d("ETB", "sync currency source:" + source);
            TripHelper.getInstance().fetchCurrency(getContext(), source);
        }
    }

    /**
     * Runs the automatic export, then asks for a sync at once. Called on the main thread.
     */
    public static void syncImmediately(Context context) {
        DataUtil.saveFile();

        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(getSyncAccount(context), TravelCalculatorContract.CONTENT_AUTHORITY, bundle);
    }

    private static Account getSyncAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(context.getString(R.string.app_name), ACCOUNT_TYPE);
        if (accountManager.getAccountsByType(ACCOUNT_TYPE).length == 0) {
            accountManager.addAccountExplicitly(account, "", null);
        }
        return account;
    }
}
