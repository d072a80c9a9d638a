/*
 * Lets the user sign in, or move on to the forgot-password, sign-up or main screens. onClick reads
 * the two fields and, when both are filled, post sends them as a form POST through the shared
 * Volley queue. A response whose status is "0" fills the shared preferences with the account
 * fields and a SHA-256 hash of the password, then opens MainActivity and closes this screen. Other
 * statuses and network errors only show a toast. Skip writes a flag to the same preferences before
 * going to MainActivity.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velderix.reid.R;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log in with email and password (USER_URL, method=login). The answer's account data goes into the
 * preferences the other screens read; from here the user can also sign up, reset the password or skip.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    private EditText mEmail, mPassword;
    /**
     * Copied from the fields at click time and read later by post and by the response handler,
     * which hashes password once the login succeeds.
     */
    private String email, password;
    private SharedPreferences preferences;
    /**
     * One editor serves both the skip flag and the login data, and each of those paths ends with
     * commit.
     */
    private SharedPreferences.Editor editor;
    private Map<String, String> map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        // Set in MyApplication.onCreate, which runs before any activity is created.
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        mEmail = (EditText) findViewById(R.id.login_email);
        mPassword = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_sign_in).setOnClickListener(this);
        findViewById(R.id.login_forgot).setOnClickListener(this);
        findViewById(R.id.login_sign_up).setOnClickListener(this);
        findViewById(R.id.login_skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_sign_in:
                // The email is trimmed but the password is kept as typed; a password made only of
                // spaces still counts as empty.
                email = mEmail.getText().toString().trim();
                password = mPassword.getText().toString();
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password.trim())) {
                    Toast.makeText(this, R.string.login_email_empty, Toast.LENGTH_SHORT).show();
                } else {
                    post();
                }
                break;
            case R.id.login_forgot:
                startActivity(new Intent(this, ForgotActivity.class));
                break;
            case R.id.login_sign_up:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
            case R.id.login_skip:
                // commit writes synchronously, so the flag is stored before MainActivity starts.
                editor.putBoolean(Constants.PREFERENCES_SKIP, true).commit();
                // CLEAR_TOP clears any screens above a MainActivity already in the task instead of
                // stacking another one on top.
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }
    }

    private void post() {
        // A new map for each request; getParams returns it when Volley builds the form body.
        map = new HashMap<>();
        map.put("method", "login");
        map.put("email", email);
        map.put("password", password);
        StringRequest request = new StringRequest(Request.Method.POST, Constants.USER_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("login_s=", s);
                try {
                    JSONObject object = new JSONObject(s);
                    // Any status other than "0" counts as a failed login. A missing key or an
                    // answer that is not JSON throws JSONException, which is only printed.
                    if (object.getString("status").equals("0")) {
                        // The puts are only staged, and the commit on the last one writes them
                        // together. If a getString throws first, nothing is committed here.
                        editor.putBoolean(Constants.PREFERENCES_ISLOGIN, true);
                        editor.putString(Constants.PREFERENCES_TOKEN, object.getString("token"));
                        editor.putString(Constants.PREFERENCES_USERID, object.getString("id"));
                        editor.putString(Constants.PREFERENCES_USERNAME, object.getString("nickName"));
                        editor.putString(Constants.PREFERENCES_EMAIL, object.getString("email"));
                        editor.putString(Constants.PREFERENCES_PHONE, object.getString("phone"));
                        editor.putString(Constants.PREFERENCES_AGE, object.getString("age"));
                        editor.putString(Constants.PREFERENCES_PICTURE_PATH, object.getString("portraitUrl"));
                        // Only the hash of the typed password is stored, not the password.
                        editor.putString(Constants.PREFERENCES_PASSWORD, SystemUtility.sha256(password));
                        editor.putString(Constants.PREFERENCES_FACEBOOK, Constants.PREFERENCES_FACEBOOK_NO).commit();
                        startActivity(new Intent(LoginActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    } else {
                        Toast.makeText(LoginActivity.this, R.string.start_login_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Every Volley failure, such as a timeout or an HTTP error status, shows the same
                // network message.
                Toast.makeText(LoginActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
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
