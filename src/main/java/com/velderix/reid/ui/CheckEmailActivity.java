package com.velderix.reid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.velderix.reid.R;
import com.velderix.reid.utils.SystemUtility;

/**
 * "Check your mail" screen shown after ForgotActivity has asked for a password reset mail.
 */
public class CheckEmailActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_email);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        findViewById(R.id.check_email_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The OK button is the only registered click source, so any click closes this screen.
        finish();
    }
}
