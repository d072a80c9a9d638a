/*
 * Shows the signed-in user's profile (avatar, nickname, email or phone, age) from the app-wide
 * shared preferences, and lets the user change the avatar, change the nickname, open the password
 * screen or log out. onCreate wires the views and click handlers and loads any stored avatar URL
 * from the server with Universal Image Loader. onResume re-reads the profile fields every time the
 * screen returns. A nickname change is sent as a Volley form POST, and the label and preference
 * are updated only when the reply has status "0". A picked image goes from the selector result
 * through getPic, which decodes a downscaled bitmap, into UploadTask, which posts it as multipart
 * off the main thread and then stores and displays the returned URL.
 */
package com.velderix.reid.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velderix.reid.R;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.DensityUtil;
import com.velderix.reid.utils.GlideLoader;
import com.velderix.reid.utils.MultipartEntity;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.VolleySingleton;
import com.velderix.reid.view.CircleImageView;
import com.yancy.imageselector.ImageConfig;
import com.yancy.imageselector.ImageSelector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户基本信息页面
 */
public class AccountActivity extends Activity implements OnClickListener {
    private final static String TAG = "AccountActivity";
    /**
     * 读取照片的请求码
     **/
    public static final int REQUEST_CODE = 1000;
    //权限请求码
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    //权限 --读写
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    // 用户头像
    private CircleImageView mPhoto;
    // 用户名字
    private TextView mName;
    // 用户邮箱
    private TextView mEmail;
    /**
     * Holds the age in whole years, which onResume derives from the stored age string.
     */
    private TextView mAge;
    // 选择显示头像路径
    private ArrayList<String> pathList = new ArrayList<String>();
    /**
     * Created once in initEvent and reused by logout to return to MainActivity.
     */
    private Intent intent;
    /**
     * Taken from MyApplication, so every write through editor lands in the same preferences the
     * rest of the app reads.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Refreshed in each onResume; the avatar click does nothing while it is false.
     */
    private boolean isLogin;
    /**
     * Shown as the age when the stored value is too short to parse a year. As a field, it keeps
     * the last computed value across resumes.
     */
    private int ageYears = 20;
    private String name;
    private String firstName;
    private String lastName;
    private String phone;
    private String email;
    /**
     * Session token read in onResume; sent with the nickname update and passed to the avatar
     * upload part.
     */
    private String token;
    private String age;
    /**
     * A value of "zh" makes the second line show the phone number instead of the email.
     */
    private String languageCode;

    /**
     * Last text confirmed in the rename dialog.
     */
    private String newName;
    private String newUserName;
    private String newFirstName;
    private String newLastName;

    /**
     * Form fields for the nickname request, built fresh per call and handed to Volley through
     * getParams.
     */
    private Map<String, String> map;
    /**
     * Starts as the stored picture value (the same key as pathUrl, or "" when absent) and is
     * replaced by the local file path of the picked image. getPic decodes from it.
     */
    private String path;
    /**
     * Server-relative avatar path, appended to Constants.ABSOLUTE_URL for display. A successful
     * upload updates it, and logout writes it back so the avatar survives the login flag being
     * cleared.
     */
    private String pathUrl;
    private boolean isNetOn;
    private String method;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);// 修改状态栏颜色
        // initView must run first, because initEvent reads preferences, which initView assigns.
        initView();
        initEvent();
        //检测权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 没有权限，申请权限。
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.text_title);
        tvTitle.setText(getText(R.string.account_title));
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        mPhoto = (CircleImageView) findViewById(R.id.account_logo);
        mName = (TextView) findViewById(R.id.account_name);
        mEmail = (TextView) findViewById(R.id.account_email);
        mAge = (TextView) findViewById(R.id.account_age);

        isNetOn = DensityUtil.isNetworkAvailable(this);
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.account_change_photo).setOnClickListener(this);
        findViewById(R.id.account_change_password).setOnClickListener(this);
        findViewById(R.id.account_name_ll).setOnClickListener(this);
        findViewById(R.id.account_log_out).setOnClickListener(this);

        // The same key is read twice with different defaults: "" for path (so getPic returns null)
        // and null for pathUrl. Only a non-empty stored value triggers the server load below.
        path = preferences.getString(Constants.PREFERENCES_PICTURE_PATH, "");
        pathUrl = preferences.getString(Constants.PREFERENCES_PICTURE_PATH, null);
        intent = new Intent();
        if (!TextUtils.isEmpty(pathUrl)) {
            // Uses the placeholder while loading and on failure, and caches on disk but not in
            // memory. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.add_friends_logo)
                    .showImageOnFail(R.mipmap.add_friends_logo)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(Constants.ABSOLUTE_URL + pathUrl,
                    mPhoto, options);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 获取系统语言
        languageCode = SystemUtility.getLocaleLanguage(this);
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        name = preferences.getString(Constants.PREFERENCES_USERNAME, "");
        firstName = preferences.getString(Constants.PREFERENCES_FIRST_NAME, "");
        lastName = preferences.getString(Constants.PREFERENCES_LAST_NAME, "");
        email = preferences.getString(Constants.PREFERENCES_EMAIL, "");
        phone = preferences.getString(Constants.PREFERENCES_PHONE, "");
        token = preferences.getString(Constants.PREFERENCES_TOKEN, "");
        age = preferences.getString(Constants.PREFERENCES_AGE, "");
        if (isLogin) {
            mName.setText(name);
            // Chinese-language devices see the phone number, all others the email.
            if (languageCode.equals("zh")) {
                mEmail.setText(phone);
            } else {
                mEmail.setText(email);
            }
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // The first four characters are parsed as a birth year and subtracted from the current
            // year. For example, "1990..." in year 2020 gives 30. Values of four or fewer
            // characters keep the previous ageYears.
            if (age.length() > 4) {
                ageYears = year - Integer.valueOf(age.substring(0, 4));
            }
            mAge.setText(ageYears + "");
        } else {
            mName.setText("");
            mEmail.setText("");
            mAge.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Checks the network at click time for each action except back. The avatar change also
        // requires isLogin and is silently ignored otherwise.
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.account_change_password:
                if (DensityUtil.isNetworkAvailable(this)) {
                    // 跳转到修改密码页面
                    startActivity(new Intent(this, AccountChangePwdActivity.class).addFlags
                            (Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    Toast.makeText(this, R.string.homefragment_check_network, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.account_change_photo:
                // 跳转到相册
                if (isLogin) {
                    if (DensityUtil.isNetworkAvailable(this)) {
                        try {
                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                            m.invoke(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        setPhoto();
                    } else {
                        Toast.makeText(this, R.string.homefragment_check_network, Toast
                                .LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.account_name_ll:
                if (DensityUtil.isNetworkAvailable(this)) {
                    changeNameDialog();
                } else {
                    Toast.makeText(this, R.string.homefragment_check_network, Toast
                            .LENGTH_SHORT).show();
                }
                break;
            case R.id.account_log_out:
                if (DensityUtil.isNetworkAvailable(this)) {
                    showLogOutDialog();
                } else {
                    Toast.makeText(this, R.string.homefragment_check_network, Toast
                            .LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private void changeNameDialog() {
        // Builds a custom rename dialog that cannot be dismissed by touching outside. Cancel just
        // closes it.
        final Dialog dialog = new Dialog(this, R.style.dialog_warn);
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_rename_user,
                null);
        dialog.setContentView(view);
        final EditText mUsername = (EditText) dialog.findViewById(R.id.account_new_name);
        dialog.findViewById(R.id.account_change_name_cancel).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                }
        );
        dialog.findViewById(R.id.account_change_name_ok).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        newName = mUsername.getText().toString();
                        // Whitespace-only input is rejected with a toast, but non-blank text is
                        // sent untrimmed. The dialog closes in both cases.
                        if (!newName.trim().isEmpty()) {
                            postChangeName(newName);
                        } else {
                            Toast.makeText(AccountActivity.this, R.string.name_no_empty, Toast
                                    .LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                }
        );
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 发送修改昵称的请求
     */
    private void postChangeName(final String newName) {
        // Sends token, nickname and method as form fields to the user endpoint. Status "0" updates
        // the label and commits the new username; any other status shows a failure toast.
        // Unparsable replies and network errors are only logged, leaving the old name in place.
        map = new HashMap<>();
        map.put("token", token);
        map.put("nickName", newName);
        map.put("method", "updateUserInfo");
        StringRequest request = new StringRequest(Request.Method.POST, Constants.USER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.i("Response_s==", s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getString("status").equals("0")) {
                                mName.setText(newName);
                                editor.putString(Constants.PREFERENCES_USERNAME, newName);
                                editor.commit();
                                Toast.makeText(AccountActivity.this, R.string
                                        .account_name_change_success, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(AccountActivity.this, R.string
                                        .account_name_change_failed, Toast.LENGTH_LONG).show();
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

    /**
     * Reuses a generic confirm layout: its value text view is hidden and its info text is set to
     * the logout message.
     */
    private void showLogOutDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog_warn);
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.dialog_log_out, null);
        dialog.setContentView(v);
        TextView dialogInfo = (TextView) dialog.findViewById(R.id.tv_speed_text);
        dialogInfo.setText(R.string.account_setting_logout_info);
        TextView dialogV = (TextView) dialog.findViewById(R.id.tv_speed_value);
        dialogV.setVisibility(View.GONE);
        dialog.findViewById(R.id.blt_set_ok_fix).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.blt_set_cancle_fix).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void logout() {
        // For an account flagged as Facebook, the SDK session is logged out and the flag reset
        // only when a current access token exists. If there is no token, the labels are not
        // cleared here, but the login flag is still cleared and the screen still closes below.
        String isFacebook = preferences.getString(Constants.PREFERENCES_FACEBOOK, Constants
                .PREFERENCES_FACEBOOK_NO);
        if (isFacebook.equals(Constants.PREFERENCES_FACEBOOK_YES)) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                LoginManager.getInstance().logOut();
                editor.putString(Constants.PREFERENCES_FACEBOOK, Constants.PREFERENCES_FACEBOOK_NO);
                editor.commit();
                mPhoto.setImageResource(R.mipmap.more_info_user);
                mName.setText("");
                mEmail.setText("");
                mAge.setText("");
            }
        } else {
            mPhoto.setImageResource(R.mipmap.more_info_user);
            mName.setText("");
            mAge.setText("");
            mEmail.setText("");
        }
        // Clears the login flag and rewrites the picture key with pathUrl, which may hold a URL
        // from an upload in this session. commit writes synchronously before the activity is left.
        editor.putBoolean(Constants.PREFERENCES_ISLOGIN, false);
        editor.putString(Constants.PREFERENCES_PICTURE_PATH, pathUrl);
        editor.commit();
        // Personal mode 0 is passed to MainActivity. FLAG_ACTIVITY_CLEAR_TOP reuses an existing
        // MainActivity in the task and removes the activities above it.
        intent.setClass(this, MainActivity.class);
        intent.putExtra(Constants.PREFERENCES_PERSONAL_MODE, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * 获取SD卡头像
     */
    public Bitmap getPic() {
        // Decodes the image at path in two passes: first bounds only, then pixels with a sample
        // size that fits about 320x480. For example, 1280x1920 gives max(4, 4) = 4, so the result
        // is 320x480. Smaller images give 0, which BitmapFactory treats as 1, and the decoder may
        // round the sample size to a power of two. Returns null when path is empty or the file
        // cannot be decoded.
        String path = this.path;
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // 这行代码可以只解析图片的边界不去解析图片数据
        BitmapFactory.decodeFile(path, options);
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;

        options.inSampleSize = 1;
        options.inSampleSize = Math.max(options.outWidth / 320, options.outHeight / 480);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Opens the selector in single-select mode with cropping and a camera entry. The current
     * pathList is passed in as the prior selection, and the result comes back to onActivityResult
     * under REQUEST_CODE.
     */
    private void setPhoto() {
        ImageSelector.open(this, new ImageConfig.
                Builder(new GlideLoader()).
                steepToolBarColor(getResources().getColor(R.color.blue)).
                titleBgColor(getResources().getColor(R.color.blue)).
                titleSubmitTextColor(getResources().getColor(R.color.white)).
                titleTextColor(getResources().getColor(R.color.white)).
                singleSelect().
                crop().
                mutiSelectMaxSize(9).
                pathList(pathList).
                filePath("/ImageSelector/Pictures").
                showCamera().
                requestCode(REQUEST_CODE).
                build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful selector result with data is handled. Cancelled or foreign results are
        // ignored.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            List<String> images = data.getStringArrayListExtra("select_result");
            for (String str : images) {
                Log.i(TAG, str);
            }
            pathList.clear();
            pathList.addAll(images);
            if (images.size() > 0) {

                // The last selected path becomes the source for getPic. In single-select mode this
                // is the only entry.
                this.path = images.get(images.size() - 1);
            }

            // When decoding fails, nothing is uploaded and the preview keeps its old image.
            Bitmap photo = getPic();
            if (photo != null) {
                // The local bitmap is shown at once. The upload runs in the background and, on
                // success, onPostExecute replaces the preview with the server copy.
                new UploadTask().execute(photo);
                mPhoto.setImageBitmap(photo);
                pathList.clear();
            }
        }
    }

    /**
     * Takes one bitmap and returns the upload response body, or null if the bitmap is null, the
     * request throws, or reading the reply fails.
     */
    private class UploadTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(Bitmap... params) {
            Bitmap mMap = params[0];
            if (mMap == null) return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes the bitmap as PNG into memory. The resulting bytes are wrapped as the stream
            // for the multipart file part.
            mMap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            //  阀值
            int quality = 100;
            while (baos.size() / 1024 / 1024 > 150) {
                //  重置baos
                quality -= 10;
                baos.reset();
                mMap.compress(Bitmap.CompressFormat.PNG, quality, baos);
            }
            InputStream input = new ByteArrayInputStream(baos.toByteArray());

            // HttpClient
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // UPLOAD_URL
            HttpPost httppost = new HttpPost(Constants.UPLOAD_URL);
            httppost.setHeader("Content-Type", "multipart/form-data; boundary=AaB03x");
            MultipartEntity mpEntity = new MultipartEntity();

            Log.d(TAG, "httppost_path=" + path);
            // The logged name is the part of the path after "Pictures/", which matches the
            // selector's filePath setting.
            Log.d(TAG, "name" + path.split("Pictures/")[1]);
            //自定义addPart方法 添加上传的文件
            // token，字段名，文件名，inputStream
            mpEntity.addPart(
                    AccountActivity.this.token,
                    "upfile",
                    System.currentTimeMillis() + ".png",
                    input);

            httppost.setEntity(mpEntity);
            Log.i(TAG, "request " + httppost.getRequestLine());
            // Stays null when execute throws; control then falls through to close the streams and
            // return null.
            HttpResponse response = null;
            try {
                //执行httppost
                response = httpClient.execute(httppost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response != null) {
                Log.i(TAG, "response " + response.getStatusLine().toString());
                try {
                    // Reads the body in 4096-byte chunks, decoding each chunk with the platform
                    // default charset.
                    InputStream inputStream = response.getEntity().getContent();
                    StringBuffer sb = new StringBuffer();
                    byte[] b = new byte[4096];
                    for (int n; (n = inputStream.read(b)) != -1; ) {
                        sb.append(new String(b, 0, n));
                    }
                    Log.d(TAG, "------" + sb.toString());
                    return sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d(TAG, "result=" + s);
            if (s == null) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.getString("status").equals("0")) {
                    if (jsonObject.getString("url") != null) {
                        pathUrl = jsonObject.getString("url");
                        editor.putString(Constants.PREFERENCES_PICTURE_PATH, jsonObject.getString
                                ("url")).commit();
                        //使用Universal load 图片异步加载图片
                        // 设置下载的图片缓存在内存和磁盘中
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(R.mipmap.add_friends_logo)
                                .showImageOnFail(R.mipmap.add_friends_logo)
                                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config
                                        .RGB_565).build();
                        ImageLoader.getInstance().displayImage(Constants.ABSOLUTE_URL + jsonObject
                                .getString("url"), mPhoto, options);
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

}
