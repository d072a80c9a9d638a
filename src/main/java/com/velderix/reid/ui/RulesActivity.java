/*
 * Static screen showing the activity_ranking layout that closes when the top back arrow is tapped;
 * initView does nothing.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.velderix.reid.R;
import com.velderix.reid.utils.SystemUtility;

/**
 * Rules
 */
public class RulesActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ranking);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        initView();
        initEvent();
    }

    private void initView()
    {

    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
    }

    /**
     * Only top_back has this listener, so every call finishes the screen.
     */
    @Override
    public void onClick(View v) {
        finish();
    }
}
