/*
 * Shows a help page with a titled header and registers itself through MyApplication.addActivity.
 * The back button, the only view with a listener, closes it.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

public class WeChatActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        MyApplication.addActivity(this);
        TextView textTitle = (TextView) findViewById(R.id.text_title);
        textTitle.setText(getText(R.string.help_we_chat));
        findViewById(R.id.top_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click finishes the screen, since top_back is the only view wired to this listener.
        finish();
    }
}
