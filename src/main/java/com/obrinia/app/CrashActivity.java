package com.obrinia.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Layar crash: menampilkan stack trace dari extra "trace" yang dikirim crash handler.
 */
public class CrashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);
        TextView crashText = findViewById(R.id.crashText);
        crashText.setText(getIntent().getStringExtra("trace"));
    }
}
