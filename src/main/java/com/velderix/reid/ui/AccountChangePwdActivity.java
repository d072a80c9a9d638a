/*
 * Changes the signed-in user's password. It validates the three input fields locally, checks the
 * old password against the SHA-256 digest kept in preferences, then sends a modifyPassword form
 * POST with Volley. On status "0" it stores the digest of the new password, resets the Facebook
 * flag and closes. Any other status shows an error toast, and network errors are only logged.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velderix.reid.R;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.DensityUtil;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountChangePwdActivity extends Activity implements OnClickListener {
    private SharedPreferences preferences;
    private boolean mIsLogin;
    private SharedPreferences.Editor editor;
    private String oldPassword;
    private String newPassword;
    private String reNewPassword;
    /**
     * User id read once in initEvent; sent as the "id" field and written back on success.
     */
    private String id;
    private EditText oldPasswordEt;
    private EditText newPasswordEt;
    private EditText confirmPaswordEt;
    private TextView mTitle;
    /**
     * Stored password digest, re-read on every save so it reflects the last successful change.
     */
    private String oldPwd;
    /**
     * Form fields for the request, rebuilt in post and returned by getParams.
     */
    Map<String, String> map;
    private NetworkInfo networkInfo;
    private ConnectivityManager cm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);// 修改状态栏颜色
        initView();
        initEvent();
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.text_title);
        mTitle.setText(getText(R.string.change_password_title));
        oldPasswordEt = (EditText) findViewById(R.id.enter_old_password);
        newPasswordEt = (EditText) findViewById(R.id.enter_new_password);
        confirmPaswordEt = (EditText) findViewById(R.id.confirm_new_password);

    }

    private void initEvent() {
        // Preferences and editor are set here, so initEvent must run before any save click reaches
        // postChangePwd.
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.change_password_save).setOnClickListener(this);
        mIsLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        id = preferences.getString(Constants.PREFERENCES_USERID, "");
        Log.i("userId==", id);
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.change_password_save:
                postChangePwd();
                break;
            default:
                break;
        }
    }

    private void postChangePwd() {
        // Checks run in a fixed order, and the first failure shows its toast and stops: an empty
        // field, wrong old password, new equal to old, confirmation mismatch, then no network.
        // Whitespace-only input counts as empty, but other values are compared untrimmed, so "a "
        // and "a" differ.
        oldPwd = preferences.getString(Constants.PREFERENCES_PASSWORD, "");
        oldPassword = oldPasswordEt.getText().toString();
        newPassword = newPasswordEt.getText().toString();
        reNewPassword = confirmPaswordEt.getText().toString();

        if (TextUtils.isEmpty(oldPassword.trim()) || TextUtils.isEmpty(newPassword.trim())
                || TextUtils.isEmpty(reNewPassword.trim())) {
            Toast.makeText(this, getText(R.string.password_pwd_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        //判断输入的密码是否和原始密码相同（保存的是密码的摘要）
        if (!SystemUtility.sha256(oldPassword).equals(oldPwd)) {
            Toast.makeText(this, getText(R.string.validation_error_old_password), Toast
                    .LENGTH_SHORT).show();
            return;
        }
        //判断输入的新密码与原始密码是否相同
        else if (oldPassword.equals(newPassword)) {
            Toast.makeText(this, getText(R.string.validation_error_old_password_equals_new), Toast
                    .LENGTH_SHORT).show();
            return;
        } else if (!newPassword.equals(reNewPassword)) {
            Toast.makeText(this, getText(R.string.password_new_pwd_not_match), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (DensityUtil.isNetworkAvailable(this)) {
            post();
        } else {
            Toast.makeText(this, getText(R.string.homefragment_check_network), Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * On status "0", the new password's digest replaces the stored one, so the next change
     * validates against it. The activity then finishes. Unparsable replies are only logged, and
     * the screen stays open.
     */
    private void post() {
        map = new HashMap<>();
        map.put("id", id);
        map.put("oldPassword", oldPassword);
        map.put("password", newPassword);
        map.put("method", "modifyPassword");
        StringRequest request = new StringRequest(Request.Method.POST, Constants.USER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.i("Response_s==", s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getString("status").equals("0")) {
                                editor.putString(Constants.PREFERENCES_USERID, id);
                                editor.putString(Constants.PREFERENCES_PASSWORD, SystemUtility.sha256(newPassword));
                                editor.putString(Constants.PREFERENCES_FACEBOOK, Constants
                                        .PREFERENCES_FACEBOOK_NO);
                                editor.commit();
                                Toast.makeText(AccountChangePwdActivity.this, R.string
                                        .password_change_success, Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                Toast.makeText(AccountChangePwdActivity.this, R.string
                                        .password_error, Toast.LENGTH_LONG).show();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e("volleyerror", "erro2");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return map;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(request);
    }
}
