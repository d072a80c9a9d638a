/*
 * Offers three ways to search for friends, by username, Facebook or email, plus a back button. A
 * tap on one of the three stores its type name, "Username", "Facebook" or "Email", in the app's
 * shared preferences under PREFERENCES_SEARCH_FRIENDS_TYPE. It then opens SearchFriendsActivity;
 * every choice opens that same screen, so the stored type is what tells the choices apart.
 * initEvent must run before any click, since it registers the listeners and creates the editor
 * they write through.
 */
package com.velderix.reid.friendsui;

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
 * 好友添加界面
 */
public class AddFriendsActivity extends Activity implements View.OnClickListener {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String searchFriendsType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color); //设置沉浸式状态栏
        initView();
        initEvent();
    }

    private void initView() {
        TextView titleText = (TextView) findViewById(R.id.text_title);
        titleText.setText(getText(R.string.add_friends_title));
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.add_friends_username).setOnClickListener(this);
        findViewById(R.id.add_friends_facebook).setOnClickListener(this);
        findViewById(R.id.add_friends_email).setOnClickListener(this);

        preferences = MyApplication.preferences;
        // The editor is made once here and reused for each click's write.
        editor = preferences.edit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                // Back closes this screen without writing anything.
                finish();
                break;

            case R.id.add_friends_username:
                searchFriendsType = "Username";
                editor.putString(Constants.PREFERENCES_SEARCH_FRIENDS_TYPE,searchFriendsType);
                // commit writes synchronously, so the type is stored before SearchFriendsActivity
                // is started.
                editor.commit();
                //进入通过Username搜索的界面
                Intent intent_username = new Intent(this,SearchFriendsActivity.class);
                // With CLEAR_TOP, if a SearchFriendsActivity is already in the task, the
                // activities above it are closed and it comes to the top, so no second copy stacks
                // up.
                intent_username.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent_username);
                break;
            case R.id.add_friends_facebook:
                searchFriendsType = "Facebook";
                editor.putString(Constants.PREFERENCES_SEARCH_FRIENDS_TYPE,searchFriendsType);
                editor.commit();
                //进入通过Facebook添加好友的界面
                Intent intent_facebook = new Intent(this,SearchFriendsActivity.class);
                intent_facebook.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent_facebook);
                break;
            case R.id.add_friends_email:
                searchFriendsType = "Email";
                editor.putString(Constants.PREFERENCES_SEARCH_FRIENDS_TYPE,searchFriendsType);
                editor.commit();
                //进入通过Email添加好友的界面
                Intent intent_email = new Intent(this,SearchFriendsActivity.class);
                intent_email.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent_email);
                break;

        }

    }

}
