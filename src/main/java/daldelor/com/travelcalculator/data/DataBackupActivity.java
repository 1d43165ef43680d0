package daldelor.com.travelcalculator.data;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import daldelor.com.travelcalculator.R;

/**
 * Hosts DataBackupActivityFragment, which reads the extra CALL_TYPE: 1 export, 2 import.
 */
public class DataBackupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_backup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setTitle(getIntent().getIntExtra("CALL_TYPE", 0) == 2 ? R.string.data_import : R.string.data_export);
    }
}
