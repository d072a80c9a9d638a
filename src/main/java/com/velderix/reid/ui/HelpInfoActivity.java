/*
 * Shows one of three localized help pages in a WebView, chosen by a value stored in the shared
 * preferences. onCreate sets the layout and status bar color, registers the activity with
 * MyApplication, then initView caches the preferences, views and the device language code.
 * onResume reads the stored style each time the screen comes to the front, sets the matching title
 * and loads the matching HTML asset. The back button in the top bar closes the screen.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

public class HelpInfoActivity extends Activity implements View.OnClickListener {

    private WebView mWebView;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private TextView mTitle;
    private String languageCode;
    private String inStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        MyApplication.addActivity(this);
        initView();
    }

    private void initView() {
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        mTitle = (TextView)findViewById(R.id.text_title);
        mWebView = (WebView)findViewById(R.id.webView);

        languageCode = SystemUtility.getLocaleLanguage(this);
        findViewById(R.id.top_back).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebSettings settings = mWebView.getSettings();
        // Wide viewport together with overview mode scales the page to fit the WebView width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Read on every resume rather than once in onCreate, so a style written while this screen
        // was in the background takes effect when it returns. A missing key falls back to 01, the
        // introduction page, and any value other than 01, 02 or 03 leaves the title and page
        // unchanged.
        inStyle = preferences.getString(Constants.PREFERENCES_IN_STYLE, "01");
        if (inStyle.equals("01")){
            mTitle.setText(getText(R.string.help_introduction));
            mWebView.loadUrl("file:///android_asset/introduction_" + languageCode + ".html");
        }else if (inStyle.equals("02")){
            mTitle.setText(getText(R.string.help_common_problems));
            mWebView.loadUrl("file:///android_asset/problems_" + languageCode + ".html");
        }else if (inStyle.equals("03")){
            mTitle.setText(getText(R.string.help_customer_service));
            mWebView.loadUrl("file:///android_asset/service_" + languageCode + ".html");
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.top_back) {
            finish();
        }
    }
}
