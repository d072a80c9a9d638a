/*
 * Sends a password-reset request for the entered email. Once the text is non-blank and a network
 * is active, post() sends the email as the form field email to Constants.SMTP_URL through the
 * shared Volley queue. A JSON reply whose status is "0" opens CheckEmailActivity and closes this
 * screen, and any other status shows an error toast.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velderix.reid.R;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotActivity extends Activity implements View.OnClickListener {

    private EditText forgot_email;
    private String mEmail;
    /**
     * Obtained in initEvent; onClick queries it on every press, so the network check reflects the
     * state at that moment.
     */
    private ConnectivityManager cm;
    private NetworkInfo networkInfo;
    /**
     * Form body for the request, rebuilt on every post and returned from getParams.
     */
    private Map<String, String> mapForgot;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        initView();
        initEvent();
    }

    private void initView() {
        TextView mTitle = (TextView) findViewById(R.id.text_title);
        mTitle.setText(getText(R.string.forgot_title));
        forgot_email = (EditText) findViewById(R.id.forgot_email);
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.forgot_send).setOnClickListener(this);
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.forgot_send:
                mEmail = forgot_email.getText().toString();
                // Blank input, including input of only spaces, is rejected; mEmail keeps the
                // untrimmed text, and it is trimmed again when the request body is built.
                if (!TextUtils.isEmpty(mEmail.trim())) {
                    networkInfo = cm.getActiveNetworkInfo();
                    // getActiveNetworkInfo returns null when no network is active, so the null
                    // test must come before isAvailable.
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        post();
                    } else {
                        Toast.makeText(this, R.string.homefragment_check_network,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.login_email_empty, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void post() {
        mapForgot = new HashMap<>();
        mapForgot.put("email", mEmail.trim());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constants.SMTP_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("forget_s===", s);
                try {
                    JSONObject objectForgot = new JSONObject(s);
                    // getString throws when status is missing; that case and non-JSON replies land
                    // in the catch blocks, which only print the trace and show no message.
                    if (objectForgot.getString("status").equals("0")) {
                        Log.i("forget_s===", "555");
                        startActivity(new Intent(ForgotActivity.this, CheckEmailActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        ForgotActivity.this.finish();
                    } else {

                        Toast.makeText(ForgotActivity.this, R.string.forgot_password_email_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();

                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network or server error sent no email, so the screen stays and says so.
                Log.e("volleyerror", "erro2");
                Toast.makeText(ForgotActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapForgot;
            }
        };
        // A 5000 ms timeout with 0 retries and backoff 1.0 sends the POST once, so a slow server
        // reaches the error listener after about five seconds instead of the request being
        // resubmitted.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                0, 1.0f));
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);
    }
}
