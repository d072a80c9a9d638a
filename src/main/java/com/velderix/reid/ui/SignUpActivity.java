/*
 * Collects a username, email, password with confirmation and a birth date picked on three wheels,
 * checks them locally, and posts a register request through the shared Volley queue. The pickers'
 * listeners keep year, month and day strings in fields. onClick joins them into the age string
 * just before validation, so the last selection wins. A successful reply stores the account
 * details in the app's shared preferences and moves to the login screen. The skip button instead
 * records a skip flag and opens the main screen. Server status codes other than success become
 * toasts, and the user stays on this form.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.velderix.reid.R;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.DensityUtil;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.VolleySingleton;
import com.velderix.reid.view.PickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SignUpActivity";
    private String username, email, password, rePassword, mMyAge;
    private EditText mUserName, mEmail, mPassword, mRePassword;
    private PickerView mMonthPv, mDayPv, mYearPv;
    /**
     * These three defaults are used for the age until the user moves a picker, so with no picker
     * touched the age sent is 1993/07/15.
     */
    private String mAgeYear = "1993";
    private String mAgeMonth = "07";
    private String mAgeDate = "15";
    private String[] monthNames;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private ConnectivityManager cm;
    private NetworkInfo networkInfo;
    private Bitmap bitmap;
    private String methodSign;
    /**
     * Form parameters for the pending request; post replaces the map on each call, and getParams
     * returns it when Volley builds the body.
     */
    Map<String, String> map;
    private Animation operatingAnim;
    private LoginManager loginManager;
    private String userId;
    private String FirstName, LastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //软键盘弹出时调整布局大小
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // initView must run first, because initEvent calls setData and sets listeners on the
        // picker fields that initView assigns.
        initView();
        initEvent();
    }

    private void initEvent() {

        findViewById(R.id.tv_sign_up).setOnClickListener(this);

        findViewById(R.id.tv_sign_skip).setOnClickListener(this);

        findViewById(R.id.sign_ll).setOnClickListener(this);

        // Preferences come from the application-wide instance, and the editor created here is
        // shared by the skip button and the success callback.
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        AppEventsLogger.activateApp(getApplication());

        List<String> mdata = new ArrayList<>();//月份
        List<String> dataD = new ArrayList<>();
        List<String> dataY = new ArrayList<>();
        monthNames = new String[]{"January", "February", "March", "April", "May",
                "June", "July", "August", "September", "October", "November", "December"};

        // 获取当前时间
        Calendar c = Calendar.getInstance();
        int yearTime = c.get(Calendar.YEAR);
        int monthTime = c.get(Calendar.MONTH);
        int dayTime = c.get(Calendar.DATE);

        for (int i = 0; i < 12; i++) {
            mdata.add(monthNames[i]);
        }
        // Day entries are zero-padded to two digits, so 1 becomes 01, and the list is the same 31
        // entries for every month.
        for (int i = 1; i <= 31; i++) {
            dataD.add(i < 10 ? "0" + i : "" + i);
        }
        // Years run from fifty before the current year up to the year before it, 50 entries in
        // all, so the current year itself is not offered.
        for (int i = yearTime - 50; i < yearTime; i++) {
            dataY.add(i < 10 ? "0" + i : "" + i);
        }

        /**
         * 设置月份
         */
        mMonthPv.setData(mdata);
        mMonthPv.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                // Maps the displayed English name to a two-digit month, e.g. May becomes 05; text
                // not in the list leaves the previous month unchanged.
                if (text.equals("January")) {
                    mAgeMonth = "01";
                } else if (text.equals("February")) {
                    mAgeMonth = "02";
                } else if (text.equals("March")) {
                    mAgeMonth = "03";
                } else if (text.equals("April")) {
                    mAgeMonth = "04";
                } else if (text.equals("May")) {
                    mAgeMonth = "05";
                } else if (text.equals("June")) {
                    mAgeMonth = "06";
                } else if (text.equals("July")) {
                    mAgeMonth = "07";
                } else if (text.equals("August")) {
                    mAgeMonth = "08";
                } else if (text.equals("September")) {
                    mAgeMonth = "09";
                } else if (text.equals("October")) {
                    mAgeMonth = "10";
                } else if (text.equals("November")) {
                    mAgeMonth = "11";
                } else if (text.equals("December")) {
                    mAgeMonth = "12";
                }
            }
        });

        /**
         * 设置日期
         */
        mDayPv.setData(dataD);
        mDayPv.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                // The picker's text is already zero-padded, so it goes into the date string as it
                // is.
                mAgeDate = text;
            }
        });

        /**
         * 设置年份
         */
        mYearPv.setData(dataY);
        mYearPv.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                mAgeYear = text;
            }
        });
    }

    private void initView() {
        mUserName = (EditText) findViewById(R.id.et_sign_username);
        mEmail = (EditText) findViewById(R.id.et_sign_email);
        mPassword = (EditText) findViewById(R.id.et_sign_pwd);
        mRePassword = (EditText) findViewById(R.id.et_sign_re_password);

        mMonthPv = (PickerView) findViewById(R.id.mon_pv);
        mDayPv = (PickerView) findViewById(R.id.day_pv);
        mYearPv = (PickerView) findViewById(R.id.year_pv);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sign_up: {
                // Built from the picker fields at click time; e.g. year 1990, month 03 and day 09
                // give 1990/03/09.
                mMyAge = mAgeYear + "/" + mAgeMonth + "/" + mAgeDate;
                username = mUserName.getText().toString();
                email = mEmail.getText().toString();
                password = mPassword.getText().toString();
                rePassword = mRePassword.getText().toString();
                // Checks run in order: any field blank after trimming, then the network, then the
                // password match. Only the trimmed copies are tested, and the untrimmed text is
                // what gets sent, so a password of spaces alone is rejected here.
                if (TextUtils.isEmpty(username.trim()) || TextUtils.isEmpty(email.trim()) || TextUtils.isEmpty(password.trim()) || TextUtils.isEmpty(rePassword.trim())) {
                    Toast.makeText(SignUpActivity.this, R.string.sign_up_email_empty, Toast.LENGTH_SHORT).show();
                } else if (!DensityUtil.isNetworkAvailable(SignUpActivity.this)) {
                    Toast.makeText(this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
                } else {
                    if (password.equals(rePassword)) {
                        post();
                    } else {
                        Toast.makeText(this, R.string.password_entries_must_match, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
            case R.id.tv_sign_skip: {
                // commit writes synchronously, so the flag is on disk before the main screen
                // starts; CLEAR_TOP closes any screens above an existing main screen in the task.
                editor.putBoolean(Constants.PREFERENCES_SKIP, true).commit();
                startActivity(new Intent(SignUpActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
            break;
            case R.id.sign_ll:
                // Tapping the background layout hides the soft keyboard.
                SystemUtility.hideInputMethod(SignUpActivity.this, v);
                break;
            default:
                break;
        }
    }

    private void post() {
        methodSign = "register";
        // Falls back to a fixed date when any part of the joined age reads as the text null.
        if (mMyAge.contains("null")) {
            mMyAge = "1993/06/15";
        }
        map = new HashMap<>();
        map.put("method", methodSign);
        map.put("userName", username);
        map.put("age", mMyAge);
        map.put("email", email);
        map.put("password", password);
        // POSTs to the user endpoint; the overridden getParams supplies the map as form fields,
        // with method set to register.
        StringRequest request = new StringRequest(Request.Method.POST, Constants.USER_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("stringRequest_s=", s);
                try {
                    JSONObject object = new JSONObject(s);
                    // Status 0 means success. The account details are saved, the password through
                    // SystemUtility.sha256 rather than as typed and the email under the name key,
                    // and the single commit at the end writes every put made on the shared editor.
                    if (object.getString("status").equals("0")) {
                        Toast.makeText(SignUpActivity.this, object.getString("result"), Toast.LENGTH_LONG).show();
                        editor.putString(Constants.PREFERENCES_USERNAME, username);
                        editor.putString(Constants.PREFERENCES_AGE, mMyAge);
                        editor.putString(Constants.PREFERENCES_NAME, email);
                        editor.putString(Constants.PREFERENCES_PASSWORD, SystemUtility.sha256(password));
                        editor.putString(Constants.PREFERENCES_FACEBOOK, Constants.PREFERENCES_FACEBOOK_NO).commit();
                        Log.i("object_result==", object.getString("result"));
                        findViewById(R.id.tv_sign_up).setClickable(true);
                        // Returns to the login screen and closes this one, so the back button does
                        // not reopen the form.
                        Intent toLoginIntent = new Intent(SignUpActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(toLoginIntent);
                        finish();
                    } else if (object.getString("status").equals("1")) {
                        Toast.makeText(SignUpActivity.this, getText(R.string.sign_up_email_error), Toast.LENGTH_LONG).show();
                    } else if (object.getString("status").equals("2")) {
                        Toast.makeText(SignUpActivity.this, getText(R.string.sign_up_email_occupied), Toast.LENGTH_LONG).show();
                    } else if (object.getString("status").equals("3")) {
                        Toast.makeText(SignUpActivity.this, getText(R.string.sign_up_server_error), Toast.LENGTH_LONG).show();
                    } else {
                        // Any other status expects an error key. If it or status is absent,
                        // getString throws, the catch only prints the trace, and the user sees no
                        // message.
                        Log.i("object_error==", object.getString("error"));
                        Toast.makeText(SignUpActivity.this, object.getString("error"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any Volley failure, whether a timeout or an HTTP error, shows the same
                // check-network toast.
                Toast.makeText(SignUpActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return map;
            }
        };

        // Queued on the app-wide queue; Volley delivers the callbacks on the main thread, which is
        // why they can show toasts and start activities directly.
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(request);
    }
}
