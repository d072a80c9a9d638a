/*
 * Shows the app's version name under a title and closes on the back button.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.utils.SystemUtility;

/**
 * 版本页
 */
public class VersionActivity extends Activity implements View.OnClickListener {
    private TextView mVersionCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        initView();
        initEvent();
    }


    private void initView() {
        TextView textTitle = (TextView) findViewById(R.id.text_title);
        textTitle.setText(getText(R.string.version_title));
        mVersionCode = (TextView) findViewById(R.id.version_code) ;
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);

        // Reads this app's own package info with no extra flags. The text is the build label, a
        // tab, then versionName, e.g. the label, a tab and 2.1.
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = info.versionName;
        mVersionCode.setText(getText(R.string.version_build) + "\t" + version);
    }

    @Override
    public void onClick(View v) {
        // Only the back button has this listener, so any click closes the screen.
        finish();
    }

}
