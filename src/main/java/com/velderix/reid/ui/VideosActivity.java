/*
 * Offers three help videos. Each button hands a fixed video address to the system in a view
 * intent, so playback happens in whichever app handles it, and the back button closes the screen.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.utils.SystemUtility;

public class VideosActivity extends Activity implements View.OnClickListener {
    private WebView introWv, introWv01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viedos);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        initView();
        initEvent();
    }

    private void initView() {
        introWv = (WebView) findViewById(R.id.intro_wv);
        introWv01 = (WebView) findViewById(R.id.intro_wv01);
    }

    /**
     * The title is set here rather than in initView; neither method reads what the other sets, so
     * their order does not matter.
     */
    private void initEvent() {
        TextView textTitle = (TextView) findViewById(R.id.text_title);
        textTitle.setText(getText(R.string.help_videos));
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.video_url01).setOnClickListener(this);
        findViewById(R.id.video_url02).setOnClickListener(this);
        findViewById(R.id.video_url03).setOnClickListener(this);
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
            case R.id.video_url01:
                // Each address is parsed at click time and a fresh ACTION_VIEW intent is started;
                // this screen stays underneath, so going back returns here.
                Uri uri01 = Uri.parse("http://videos.example/play/clip01.mp4");
                Intent intent01 = new Intent(Intent.ACTION_VIEW, uri01);
                startActivity(intent01);
                break;
            case R.id.video_url02:
                Uri uri02 = Uri.parse("http://videos.example/play/clip02.mp4");
                Intent intent02 = new Intent(Intent.ACTION_VIEW, uri02);
                startActivity(intent02);
                break;
            case R.id.video_url03:
                Uri uri03 = Uri.parse("http://videos.example/play/clip03.mp4");
                Intent intent03 = new Intent(Intent.ACTION_VIEW, uri03);
                startActivity(intent03);
                break;
        }

    }
}
