package daldelor.com.travelcalculator.calculator;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import daldelor.com.travelcalculator.R;

/**
 * Hosts the currency settings fragment and saves on both ways out that it handles: the toolbar's
 * navigation button and the back key each ask the fragment to write the trip settings, then return
 * RESULT_OK to the caller and finish. Orientation is locked to portrait or sensor landscape
 * according to a boolean resource.
 */
public class CurrencySettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_settings);

        if (getResources().getBoolean(R.bool.is_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is found by its id in this activity's layout; the settings are
                // stored before RESULT_OK is set and the activity finishes.
                CurrencySettingsActivityFragment myFragment = (CurrencySettingsActivityFragment) getSupportFragmentManager().findFragmentById(R.id.currency_setting_fragment);
                myFragment.saveTripSettings();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        CurrencySettingsActivityFragment myFragment = (CurrencySettingsActivityFragment) getSupportFragmentManager().findFragmentById(R.id.currency_setting_fragment);
        myFragment.saveTripSettings();
        // Set before super finishes the activity: a result set after finish is not delivered.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
        finish();
    }
}
