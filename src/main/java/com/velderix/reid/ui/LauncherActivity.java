/*
 * Splash screen that requests the runtime permissions the app needs on the running Android
 * version, then opens SelectCarActivity. checkPermission runs first in onCreate: it either calls
 * startMainActivity at once or requests the missing set, and onRequestPermissionsResult then asks
 * again or moves on. Separately, onStart fades the splash layout in over two seconds, and the end
 * of that animation also calls startMainActivity. Both paths can reach it, so startMainActivity
 * checks whether the activity is already finishing before it starts anything.
 */
package com.velderix.reid.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velderix.reid.R;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

import java.util.ArrayList;
import java.util.List;

public class LauncherActivity extends Activity {

    /**
     * Message codes that mHandler maps to goHome and goGuide.
     */
    private static final int GO_HOME = 1000;
    private static final int GO_GUIDE = 1001;
    private String[] permissions02;
    private String[] permission01;
    private boolean isFirstIn = false;
    private boolean isLogin, isSkip;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * The inflated launcher layout, kept so that onStart can attach the fade animation to it.
     */
    View view;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_black);

        // Runs before the layout is set. When every permission is already granted, this calls
        // startMainActivity at once.
        checkPermission();

        view = View.inflate(this, R.layout.activity_launcher, null);
        setContentView(view);
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        initEvent();
    }


    private void initEvent() {
        // A missing skip flag counts as false.
        isSkip = preferences.getBoolean(Constants.PREFERENCES_SKIP, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opacity rises from 0.6 to 1.0 over 2000 ms. Unless the permission path has already moved
        // on, the splash therefore shows for about two seconds before startMainActivity runs.
        AlphaAnimation aa = new AlphaAnimation(0.6f, 1.0f);
        aa.setDuration(2000);
        aa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startMainActivity();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.setAnimation(aa);
    }

    private void startMainActivity() {
        // After the first call has run finish(), isFinishing is true. A later call from the other
        // path then returns here, and SelectCarActivity is not started a second time.
        if (isFinishing()) return;
        Intent mainIntent = new Intent(LauncherActivity.this, SelectCarActivity.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_GUIDE:
                    goGuide();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    private void goHome() {
        // The non-short-circuit | evaluates both flags. If either is true the user goes to
        // SelectCarActivity, otherwise to LoginActivity. In both cases the launcher then finishes,
        // so Back does not return to it.
        if(isLogin | isSkip){
            Intent i = new Intent(LauncherActivity.this, SelectCarActivity.class);
            startActivity(i);
        }else {
            Intent i = new Intent(LauncherActivity.this, LoginActivity.class);
            startActivity(i);
        }
        finish();
    }

    private void goGuide() {
        Intent i = new Intent(LauncherActivity.this, NewHandActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Collect the permissions that are not yet granted. Each branch clears its list before filling
     * it, so when a denial triggers another call, the entries are not added twice.
     */
    List<String>permission01List = new ArrayList<>();
    List<String>permission02List = new ArrayList<>();

    private void checkPermission() {
        // The permission set depends on the API level. API 33 and above ask for READ_MEDIA_IMAGES
        // instead of external storage access. API 31 and 32 keep the storage permissions and add
        // Bluetooth scan and connect. Older versions use the legacy BLUETOOTH and BLUETOOTH_ADMIN
        // permissions.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            permissions02 = new String[] { // 权限取得
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.ACCESS_FINE_LOCATION};
            Log.i("checkPermission "+Build.VERSION.SDK_INT,">=33" );

            permission02List.clear();
            for (int i = 0; i < permissions02.length; i++) {
                if (ContextCompat.checkSelfPermission(LauncherActivity.this, permissions02[i]) !=
                        PackageManager.PERMISSION_GRANTED) {
                    permission02List.add(permissions02[i]);
                    Log.i("checkPermission",">size=="+permission02List.size()+"leng=="+permissions02.length );

                }
            }
            if (permission02List.size()>0) {
                // Only the missing permissions are requested, all under request code 101, which
                // onRequestPermissionsResult matches. For example, if only location is missing,
                // the array holds one entry.
                ActivityCompat.requestPermissions( LauncherActivity.this, permission02List.toArray(new String[permission02List.size()]), 101);

            }else {
                startMainActivity();
            }

        }else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            permissions02 = new String[] { // 权限取得
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.ACCESS_FINE_LOCATION};
            Log.i("hahahah002",">31" );

            permission02List.clear();
            for (int i = 0; i < permissions02.length; i++) {
                if (ContextCompat.checkSelfPermission(LauncherActivity.this, permissions02[i]) !=
                        PackageManager.PERMISSION_GRANTED) {
                    permission02List.add(permissions02[i]);
                    Log.i("hahahah002",">size=="+permission02List.size()+"leng=="+permissions02.length );

                }
            }
            if (permission02List.size()>0) {
                ActivityCompat.requestPermissions( LauncherActivity.this, permission02List.toArray(new String[permission02List.size()]), 101);

            }else {
                startMainActivity();
            }
        }else {
            permission01 = new String[] { // 权限取得
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION};
            permission01List.clear();
            Log.i("hahahah002","<31" );
            for (int j = 0; j < permission01.length; j++) {
                if (ContextCompat.checkSelfPermission(LauncherActivity.this, permission01[j]) !=
                        PackageManager.PERMISSION_GRANTED) {
                    permission01List.add(permission01[j]);
                }
            }

            if (permission01List.size()>0) {
                Log.i("hahahah002","<permission01List" );
                ActivityCompat.requestPermissions( LauncherActivity.this, permission01List.toArray(new String[permission01List.size()]), 101);
            }else {
                startMainActivity();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode用于确保只处理一个请求
        switch (requestCode) {
            case 101:

                // 检查请求结果
                // 如果请求被取消，则结果数组为空；权限被拒绝时重新请求
                if (permissions.length != 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Only the first result is examined. If it was denied, checkPermission
                    // rebuilds the missing set and asks again, so the prompt repeats until that
                    // permission is granted or the request is cancelled.
                    checkPermission();
                } else {
                    // An empty permissions array, as on cancellation, or a granted first entry
                    // continues to SelectCarActivity through the same guarded method that the
                    // animation uses.
                    startMainActivity();
                }
                break;
        }
    }
}
