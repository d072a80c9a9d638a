/*
 * Lets the user pick one of six scooter models, highlighting the chosen icon and remembering a
 * style code. On confirm it moves on to the next screen. xUtils injects the icon views and binds
 * one click handler to the six rows and the confirm button. On confirm the style code goes to
 * shared preferences, and the stored first-run, login and skip flags choose the next screen.
 * Location permission is requested at start if either location permission is missing.
 */
package com.velderix.reid.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.velderix.reid.R;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

import java.util.ArrayList;
import java.util.List;

/***
 *   select your scooter
 */
public class SelectCarActivity extends Activity implements View.OnClickListener {


    @ViewInject(R.id.select_car_coryl1)
    ImageView coryL1;
    @ViewInject(R.id.select_car_coryl1_plus)
    ImageView coryL1Plus;
    @ViewInject(R.id.select_car_vertex)
    ImageView coryVertex;
    @ViewInject(R.id.select_car_havocplus)
    ImageView havocPlus;
    @ViewInject(R.id.select_car_boost)
    ImageView boost;
    @ViewInject(R.id.select_car_overdrive)
    ImageView overdrive;

    private List<ImageView> imageViews;
    private TextView mTitle;
    private boolean isFirstIn = false;
    private boolean isLogin;
    private SharedPreferences preferences;
    private SharedPreferences.Editor mEditor;
    private boolean isSkip;
    /**
     * Style code saved on confirm; its initial value matches the first row, which initView
     * highlights by default.
     */
    private String carStyle = "reid01";

    private final int ACCESS_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        setContentView(R.layout.activity_select_car);
        // Must follow setContentView so the annotated IDs resolve, and precede initView, which
        // puts the injected icons into imageViews.
        ViewUtils.inject(this);
        initView();
        initEvent();
    }

    private void initEvent() {
        getPermission();
    }

    private void initView() {

        mTitle = (TextView) findViewById(R.id.text_title);
        mTitle.setText(getText(R.string.select_car_title));
        preferences = MyApplication.preferences;
        mEditor = preferences.edit();
        imageViews = new ArrayList<>();
        // List order sets the positions selectCar uses, 0 for the first row through 5 for the
        // last, matching the indices passed in onClick.
        imageViews.add(coryL1);
        imageViews.add(coryL1Plus);
        imageViews.add(coryVertex);
        imageViews.add(havocPlus);
        imageViews.add(boost);
        imageViews.add(overdrive);
        selectCar(0);
    }

    private void getPermission(){
        int ps1 = this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int ps2 = this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        Log.w("psCheck1==",""+ps1);
        Log.w("psCheck2==",""+(ps1+ps2));
        // Requests both when either is missing; the answer returns with request code
        // ACCESS_LOCATION.
        if(ps1 != PackageManager.PERMISSION_GRANTED || ps2 != PackageManager.PERMISSION_GRANTED){
            Log.w("psCheck3==",""+(ps1+ps2));
            this.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    ACCESS_LOCATION);
        }

    }

    /**
     * Each row sets a style code and its list position together; the two must stay paired if rows
     * are added or reordered.
     */
    @OnClick({R.id.select_car_coryl1_ll, R.id.select_car_coryl1_plus_ll, R.id.select_car_vertex_ll, R.id.select_car_havocplus_ll, R.id.select_car_boost_ll, R.id.select_car_overdrive_ll,R.id.confirm_ll})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_car_coryl1_ll:
                carStyle = "reid01";
                selectCar(0);
                break;
            case R.id.select_car_coryl1_plus_ll:
                carStyle = "reid02";
                selectCar(1);
                break;
            case R.id.select_car_vertex_ll:
                carStyle = "reid03";
                selectCar(2);
                break;
            case R.id.select_car_havocplus_ll:
                carStyle = "reid04";
                selectCar(3);
                break;
            case R.id.select_car_boost_ll:
                carStyle = "reid07";
                selectCar(4);
                break;
            case R.id.select_car_overdrive_ll:
                carStyle = "reid08";
                selectCar(5);
                break;
            case R.id.confirm_ll:
                startNextScreen();
                break;
        }
    }

    /**
     * The style is stored before any next screen starts. First-run defaults to true when never
     * stored, so a fresh install opens the introduction. Otherwise a login or skip flag leads to
     * the main screen, and neither leads to login. finish() drops this screen from the back stack.
     */
    private void startNextScreen() {
        isFirstIn  = preferences.getBoolean(Constants.PREFERENCES_FIRST_IN, true);
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        isSkip = preferences.getBoolean(Constants.PREFERENCES_SKIP,false);
        mEditor.putString(Constants.PREFERENCES_CAR_STYLE, carStyle).commit();
        if (isFirstIn) {
            startActivity(new Intent(this, NewHandActivity.class));
        } else {
            if (isLogin | isSkip){
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
        }
        finish();
    }

    /**
     * Selects only the icon at position and clears the rest; a position outside 0 to 5 clears all
     * six.
     */
    private void selectCar(int position) {

        for (int i = 0; i < imageViews.size(); i++) {
            if (position == i) {
                imageViews.get(i).setSelected(true);
            } else {
                imageViews.get(i).setSelected(false);
            }
        }
    }
}
