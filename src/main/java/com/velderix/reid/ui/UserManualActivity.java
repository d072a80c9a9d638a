/*
 * Lists four user manual entries. Tapping one stores its two-digit code, 01 to 04, under the PDF
 * style preference and leaves the screen open, while the back button closes it. Each choice
 * overwrites the previous one and is written with commit, so it is on disk when onClick returns.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

public class UserManualActivity extends Activity implements View.OnClickListener {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String pdfStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        TextView textTitle = (TextView) findViewById(R.id.text_title);
        textTitle.setText(getText(R.string.help_user_manual));
        // The editor is taken once from the app-wide preferences and reused by every click.
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.about_manual01).setOnClickListener(this);
        findViewById(R.id.about_manual02).setOnClickListener(this);
        findViewById(R.id.about_manual03).setOnClickListener(this);
        findViewById(R.id.about_manual04).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            // Each entry maps to a fixed code, e.g. the second entry stores 02; clicks on views
            // not listed fall through the switch and do nothing.
            case R.id.about_manual01:
                pdfStyle = "01";
                editor.putString(Constants.PREFERENCES_PDFSTYLE, pdfStyle).commit();
                break;
            case R.id.about_manual02:
                pdfStyle = "02";
                editor.putString(Constants.PREFERENCES_PDFSTYLE, pdfStyle).commit();
                break;
            case R.id.about_manual03:
                pdfStyle = "03";
                editor.putString(Constants.PREFERENCES_PDFSTYLE, pdfStyle).commit();
                break;
            case R.id.about_manual04:
                pdfStyle = "04";
                editor.putString(Constants.PREFERENCES_PDFSTYLE, pdfStyle).commit();
                break;
        }

    }
}
