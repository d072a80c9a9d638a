/*
 * Shows the help menu and opens one screen per entry. The introduction, common problems and
 * customer service entries all open HelpInfoActivity, and they differ only in the code "01", "02"
 * or "03" written to PREFERENCES_IN_STYLE just before. The other entries open their own activities
 * without touching preferences.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

/**
 * 帮助与反馈界面
 */
public class HelpActivity extends Activity implements View.OnClickListener {
    private SharedPreferences preferences;
    /**
     * Editor on the application-wide preferences, created in initEvent, so onClick relies on
     * initEvent having run.
     */
    private SharedPreferences.Editor editor;
    /**
     * Holds the last code written; the code is stored in preferences each time, so this field only
     * mirrors that value.
     */
    private String inStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        initView();
        initEvent();
    }

    private void initView() {
        TextView mTitle = (TextView) findViewById(R.id.text_title);
        mTitle.setText(getText(R.string.help_title));
    }

    private void initEvent() {
        preferences = MyApplication.preferences;
        editor = preferences.edit();

        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.help_introduction).setOnClickListener(this);
        findViewById(R.id.help_user_manual).setOnClickListener(this);
        findViewById(R.id.help_videos).setOnClickListener(this);
        findViewById(R.id.help_common_problems).setOnClickListener(this);
        findViewById(R.id.help_customer_service).setOnClickListener(this);
        findViewById(R.id.help_we_chat).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.help_introduction:
                // commit writes synchronously, so the new code is already stored when
                // startActivity is called.
                inStyle = "01";
                editor.putString(Constants.PREFERENCES_IN_STYLE, inStyle);
                editor.commit();
                // With FLAG_ACTIVITY_CLEAR_TOP, if the target is already in the task, the
                // activities above it are finished instead of a second copy being stacked on top.
                startActivity(new Intent(this, HelpInfoActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.help_user_manual:
                startActivity(new Intent(this, UserManualActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.help_videos:
                startActivity(new Intent(this, VideosActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.help_common_problems:
                // Same target as the introduction entry; only the stored code differs.
                inStyle = "02";
                editor.putString(Constants.PREFERENCES_IN_STYLE, inStyle);
                editor.commit();
                startActivity(new Intent(this, HelpInfoActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.help_customer_service:
                inStyle = "03";
                editor.putString(Constants.PREFERENCES_IN_STYLE, inStyle);
                editor.commit();
                startActivity(new Intent(this, HelpInfoActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.help_we_chat:
                startActivity(new Intent(this, WeChatActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            default:
                break;
        }
    }
}
