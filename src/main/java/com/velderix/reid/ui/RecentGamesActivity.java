/*
 * Static screen showing the recent-games layout with its title set in code; the back arrow, its
 * only wired control, closes it.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.utils.SystemUtility;

public class RecentGamesActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_games);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        initView();
        initEvent();
    }

    private void initView() {
        TextView text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText(getText(R.string.recent_games_title));
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
    }

    /**
     * Only top_back is registered, so any click here means back.
     */
    @Override
    public void onClick(View v) {
        finish();
    }
}
