/*
 * Shows the user's profile tab: login state, avatar, name, and top speed and total distance
 * fetched from the server, with links to the account, ranking, help, version, share and sign-up
 * screens. State lives in the app-wide shared preferences, which onResume rereads every time the
 * tab returns, so changes made in other screens show up. When logged in and online, it posts a
 * getTopInfo request through the Volley queue and fills the views from the JSON reply. Logging out
 * goes through a confirmation dialog that clears the login flag and resets the views. An avatar
 * picked with the image selector comes back through onActivityResult, is downsampled, shown at
 * once and uploaded as a multipart POST on a background AsyncTask.
 */
package com.velderix.reid.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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
import com.velderix.reid.challenge.ChallengeRankingActivity;
import com.velderix.reid.ui.AccountActivity;
import com.velderix.reid.ui.HelpActivity;
import com.velderix.reid.ui.LoginActivity;
import com.velderix.reid.ui.SignUpActivity;
import com.velderix.reid.ui.VersionActivity;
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
import java.util.ArrayList;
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
 * 用户信息fragment
 */
public class MoreFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code passed to the image selector in setPhoto; onActivityResult ignores any result
     * that does not carry this value.
     */
    public static final int REQUEST_CODE = 1000;
    // 布局view
    private View rootView;
    //登陆界面intent
    private Intent intent;
    /**
     * The shared preferences instance held by MyApplication, so login flags, token, user id, unit
     * and picture path written by other screens are visible here.
     */
    private SharedPreferences preference;
    /**
     * Refreshed from preferences in each onResume; onClick uses it to choose between the account
     * screen and the login screen or a toast.
     */
    private boolean isLogin;
    private String token;
    private String mId;
    /**
     * Set in onResume: 1 when the unit is "KPH", 0.621 for any other unit string.
     */
    private double ratioNum; // 公英制转换系数
    /**
     * Only the exact string "KPH" selects metric labels; every other stored value falls through to
     * mph and miles.
     */
    private String mUnit;
    private SharedPreferences.Editor mEditor;
    // 用户头像
    private CircleImageView mUserLogo;
    // 用户姓名
    private TextView mUserName;
    // 车辆最高速度
    private TextView mTopSpeed;
    // 车辆里程
    private TextView mTopDiatant;
    /**
     * Rebuilt on each postShowValue call and returned by the request's getParams override, so the
     * form body is whatever this map holds when Volley sends it.
     */
    private Map<String, String> mapTopInfo;

    private String url = "http://www.scooter-app.example/Backend/Model/user.php";
    /**
     * Server-relative avatar path cached in preferences; the getTopInfo reply compares its
     * portraitUrl against this value to decide whether to reload the image.
     */
    private String picture_path;
    //当前语言
    private String languageCode;
    //拍照图片源
    private Bitmap pic;
    /**
     * Passed to the image selector as its path list, then refilled from the selector's result and
     * cleared once the chosen bitmap has been decoded.
     */
    private ArrayList<String> pathList = new ArrayList<>();
    /**
     * Path of the last image returned by the selector; getPic decodes from it, and an empty or
     * null value makes getPic return null.
     */
    private String path;
    private String topDistant;
    /**
     * Display value after unit conversion, computed in the getTopInfo response handler.
     */
    private float mTopSpeedShow;
    private float mTopDistantShow;
    /**
     * Holds the stored "yes"/"no" marker for a social login; reread in onResume because it can
     * change while this fragment is paused.
     */
    private String isLoginFb;
    private String mName;


    /**
     * Keeps the inflated layout in rootView, which every findViewById call in this class goes
     * through.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_more, container, false);
        return rootView;
    }


    /**
     * initView must run before initEvent, because initEvent uses preference and mUserLogo, and
     * both are assigned in initView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initEvent();
    }

    /**
     * Looks up the views once and caches them in fields; it must not run before onCreateView has
     * set rootView.
     */
    private void initView() {

        preference = MyApplication.preferences;
        // A single editor is reused for every preference write in this fragment, through both
        // apply and commit.
        mEditor = preference.edit();
        //标题
        TextView textTitle = (TextView) rootView.findViewById(R.id.text_title);
        textTitle.setText(getText(R.string.more_title));
        //右上角按钮
        rootView.findViewById(R.id.top_info).setVisibility(View.VISIBLE);
        ImageView iv = (ImageView) rootView.findViewById(R.id.top_info);
        iv.setImageResource(R.mipmap.more_info_setting);

        rootView.findViewById(R.id.top_back).setVisibility(View.GONE);
        //用户头像
        mUserLogo = (CircleImageView) rootView.findViewById(R.id.user_logo);
        mUserName = (TextView) rootView.findViewById(R.id.user_name);
        mTopSpeed = (TextView) rootView.findViewById(R.id.more_top_speed);
        mTopDiatant = (TextView) rootView.findViewById(R.id.more_top_distant);
    }


    /**
     * Registers this fragment as the click listener for every tappable view, so all taps are
     * routed through the switch in onClick.
     */
    private void initEvent() {
        rootView.findViewById(R.id.top_info).setOnClickListener(this);
        rootView.findViewById(R.id.more_login).setOnClickListener(this);
        rootView.findViewById(R.id.more_login_out).setOnClickListener(this);
        rootView.findViewById(R.id.more_sign).setOnClickListener(this);
        //头像
        mUserLogo.setOnClickListener(this);
        //选项
        rootView.findViewById(R.id.ll_more_info_ranking).setOnClickListener(this);
        rootView.findViewById(R.id.ll_more_info_help).setOnClickListener(this);
        rootView.findViewById(R.id.ll_more_info_version).setOnClickListener(this);
        rootView.findViewById(R.id.ll_more_info_share).setOnClickListener(this);
        //登陆界面
        intent = new Intent();
        //获取当前语言
        languageCode = SystemUtility.getLocaleLanguage(getActivity());
        isLoginFb = preference.getString(Constants.PREFERENCES_FACEBOOK, "no");
    }


    /**
     * Runs on every return to the tab, so login state, unit and labels reflect whatever the login,
     * sign-up or account screens changed meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();
        //获取当前登陆状态
        isLogin = preference.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        isLoginFb = preference.getString(Constants.PREFERENCES_FACEBOOK, "no");
        token = preference.getString(Constants.PREFERENCES_TOKEN, "");
        mId = preference.getString(Constants.PREFERENCES_USERID, "");
        // 获取目前单位
        mUnit = preference.getString(Constants.PREFERENCES_PREFERENCE_UNIT, "KPH");
        // Zero placeholders are shown first in the current unit; they stay if the user is offline
        // or the server request fails.
        if (mUnit.equals("KPH")) {
            ratioNum = 1;
            mTopSpeed.setText("0.0 (km/h)");
            mTopDiatant.setText("0.0 (km)");
        } else {
            ratioNum = 0.621;
            mTopSpeed.setText("0.0 (mph)");
            mTopDiatant.setText("0.0 (miles)");
        }
        if (isLogin) {
            rootView.findViewById(R.id.more_login).setVisibility(View.GONE);
            rootView.findViewById(R.id.more_sign).setVisibility(View.GONE);
            rootView.findViewById(R.id.more_login_out).setVisibility(View.VISIBLE);

            // Shows the cached avatar at once, before the server reply; the loader prefixes the
            // relative path with ABSOLUTE_URL and caches on disk only.
            picture_path = MyApplication.preferences.getString(Constants.PREFERENCES_PICTURE_PATH, "");
            if (!TextUtils.isEmpty(picture_path)) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.more_info_user) // 设置图片下载期间显示的图片
                        .showImageOnFail(R.mipmap.more_info_user) // 设置图片加载或解码过程中发生错误显示的图片
                        .cacheInMemory(false) // 设置下载的图片是否缓存在内存中
                        .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build(); // 创建配置过的DisplayImageOption对象
                ImageLoader.getInstance().displayImage(Constants.ABSOLUTE_URL + picture_path, mUserLogo, options);
            }

            if (isLoginFb.equals("yes")) {
                mName = preference.getString(Constants.PREFERENCES_USERNAME, "Name");
                mUserName.setText(mName);
            } else {
                mName = preference.getString(Constants.PREFERENCES_USERNAME, "Name");
                mUserName.setText(mName);
            }


            // The top-info request is sent only when a network is available; otherwise a toast is
            // shown and the placeholders remain.
            if (DensityUtil.isNetworkAvailable(getContext())) {
                postShowValue();
            } else {
                Toast.makeText(getActivity(), R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }

        } else {
            // In the logged-out state the name is cleared and the default avatar restored,
            // matching what logout does right away.
            mUserName.setText("");
            rootView.findViewById(R.id.more_login).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.more_sign).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.more_login_out).setVisibility(View.GONE);
            mUserLogo.setImageResource(R.mipmap.more_info_user);
        }
    }

    /**
     * Posts id and method=getTopInfo to USER_URL; Volley delivers the reply on the main thread, so
     * the handler can update views directly.
     */
    private void postShowValue() {
        mapTopInfo = new HashMap<String, String>();

        mapTopInfo.put("id", mId);
        mapTopInfo.put("method", "getTopInfo");
        StringRequest loginRequest = new StringRequest(Request.Method.POST, Constants.USER_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                Log.i("forget_s===", s);
                try {
                    JSONObject result = new JSONObject(s);//转换为s对象
                    // Only status "0" updates the views; any other status, or a missing key that
                    // makes the JSON getters throw, leaves the placeholders unchanged.
                    if (result.getString("status").equals("0")) {

                        // The raw values are multiplied by 3.6 for speed and divided by 1000 for
                        // distance, then by ratioNum. Example: topSpeed 10 gives 36.0 km/h, or
                        // 10*0.621*3.6 = 22.4 mph; totalMileage 5000 gives 5.0 km, or 3.1 miles.
                        mTopSpeedShow = (float) (Double.parseDouble(result.getString("topSpeed")) * ratioNum * 3.6);
                        mTopDistantShow = (float) (Double.parseDouble(result.getString("totalMileage")) * ratioNum / 1000.0);


                     if (mUnit.equals("KPH")) {
                    mTopSpeed.setText(String.format("%.1f", mTopSpeedShow) + " (km/h)");
                    mTopDiatant.setText(String.format("%.1f", mTopDistantShow) + " (km)");
                 } else {
                    mTopSpeed.setText(String.format("%.1f", mTopSpeedShow) + " (mph)");
                    mTopDiatant.setText(String.format("%.1f", mTopDistantShow) + " (miles)");
                 }

                        // The avatar is reloaded and re-cached only when the server path is
                        // non-empty and differs from picture_path, which onResume read from
                        // preferences.
                        String portrait = result.getString("portraitUrl");
                         if (!TextUtils.isEmpty(portrait)){
                             if (!portrait.equals(picture_path)) {
                                  // apply writes asynchronously, so the next onResume reads the
                                  // new path without this handler waiting on disk.
                                  mEditor.putString(Constants.PREFERENCES_PICTURE_PATH,portrait).apply();
                                  DisplayImageOptions options = new DisplayImageOptions.Builder()
                                            .showImageOnLoading(R.mipmap.more_info_user) // 设置图片下载期间显示的图片
                                            .showImageOnFail(R.mipmap.more_info_user) // 设置图片加载或解码过程中发生错误显示的图片
                                            .cacheInMemory(false) // 设置下载的图片是否缓存在内存中
                                            .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                                            .bitmapConfig(Bitmap.Config.RGB_565)
                                            .build(); // 创建配置过的DisplayImageOption对象
                                    ImageLoader.getInstance().displayImage(Constants.ABSOLUTE_URL + portrait, mUserLogo, options);

                             }
                         }



                    }
                } catch (JSONException e) {
                    // Parse and number-format failures are only printed; the user sees the zero
                    // placeholders set in onResume.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("volleyerror", "erro2");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returns the field rather than a local copy, so the map built at the top of
                // postShowValue is what gets sent.
                return mapTopInfo;
            }
        };
        // The request joins the app-wide Volley queue and is not cancelled when the fragment
        // pauses.
        VolleySingleton.getVolleySingleton(getActivity()).addToRequestQueue(loginRequest);
    }

    /**
     * Each case opens one destination. The avatar goes to the account screen when logged in and to
     * login otherwise; the settings icon shows a toast instead when logged out.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target activity in the task and
     * clears the activities above it.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_logo:
                if (isLogin) {
                    Intent intent = new Intent(getActivity(), AccountActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            case R.id.top_info: {
                if (isLogin) {
                    Intent intent = new Intent(getActivity(), AccountActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.no_login, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.ll_more_info_ranking: {
                Intent intent = new Intent(getActivity(), ChallengeRankingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            case R.id.ll_more_info_help:
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            case R.id.ll_more_info_version: {
                Intent intent = new Intent(getActivity(), VersionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            case R.id.ll_more_info_share: {
                if (DensityUtil.isNetworkAvailable(getActivity())) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.my_app_name));
                    // The shared text is the localized share string, a space, then UPDATE_URL
                    // followed by this app's package name; sharing is blocked with a toast when
                    // offline.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.share_text)+" "+Constants.UPDATE_URL+getContext().getPackageName());
                    sendIntent.putExtra(Intent.ACTION_VIEW, Constants.UPDATE_URL+getContext().getPackageName());
                    sendIntent.setType("text/*");
                    startActivity(Intent.createChooser(sendIntent, getText(R.string.share_title)));
                } else {
                    Toast.makeText(getActivity(), getText(R.string.homefragment_check_network).toString(), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.more_sign: {
                Intent intent = new Intent(getActivity(), SignUpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            case R.id.more_login_out: {
                showLogOutDialog();
                break;
            }
            case R.id.more_login: {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }


    /**
     * 退出提示框
     */
    private void showLogOutDialog() {
        //自定义dialog样式
        Dialog dialog = new Dialog(getActivity(), R.style.dialog_warn);
        //获取布局文件，绑定控件
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_log_out, null);
        // The dialog reuses a generic warning layout: its text view gets the logout message and
        // its value view is hidden.
        dialog.setContentView(view);
        //设置空间的内容
        ((TextView) dialog.findViewById(R.id.tv_speed_text)).setText(R.string.account_setting_logout_info);
        ((TextView) dialog.findViewById(R.id.tv_speed_value)).setVisibility(View.GONE);
        // Confirm logs out before dismissing; cancel only dismisses, leaving preferences and views
        // unchanged.
        dialog.findViewById(R.id.blt_set_ok_fix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.blt_set_cancle_fix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);  // Prevent the dialog close, touched outside
        dialog.show();
    }

    /**
     * For a social login, the SDK session is ended when a current access token exists, and the
     * login flag and social marker are both reset. Otherwise only the login flag is cleared.
     * commit writes synchronously, so onResume sees the logged-out state right away.
     */
    private void logout() {
        if (MyApplication.preferences.getString(Constants.PREFERENCES_FACEBOOK, Constants.PREFERENCES_FACEBOOK_NO).equals(Constants.PREFERENCES_FACEBOOK_YES)) {
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }
            mEditor.putBoolean(Constants.PREFERENCES_ISLOGIN, false);
            mEditor.putString(Constants.PREFERENCES_FACEBOOK, Constants.PREFERENCES_FACEBOOK_NO);
            mEditor.commit();
        }else {
        mEditor.putBoolean(Constants.PREFERENCES_ISLOGIN, false);
        mEditor.commit();
         }
        // Switches the views to the logged-out state without waiting for onResume.
        rootView.findViewById(R.id.more_login).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.more_sign).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.more_login_out).setVisibility(View.GONE);
        mUserName.setText("");
        if (mUnit.equals("KPH")){
            mTopSpeed.setText("0.0 km/h");
            mTopDiatant.setText("0.0 km");
        }else {
            mTopSpeed.setText("0.0 mph");
            mTopDiatant.setText("0.0 miles");
        }

        mUserLogo.setImageResource(R.mipmap.more_info_user);
    }


    //获取照片的Bitmap
    public Bitmap getPic() {
        // Decodes in two passes: the first reads only the bounds, the second decodes downsampled.
        // Example: a 3264x2448 image gives max(3264/320, 2448/480) = max(10, 5) = 10.
        // BitmapFactory rounds inSampleSize down to a power of two, so it decodes at 1/8 scale;
        // values of 0 or 1, as for images smaller than 320x480, decode at full size.
        Bitmap bp = null;
        if (!TextUtils.isEmpty(path)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int picHeigh = opts.outHeight;
            int picWidth = opts.outWidth;

            opts.inSampleSize = 1;
            int maxSize = Math.max(opts.outWidth / 320, opts.outHeight / 480);
            opts.inSampleSize = maxSize;
            opts.inJustDecodeBounds = false;
            bp = BitmapFactory.decodeFile(path, opts);

        }
        return bp;
    }

    /**
     * Opens the image selector for a single cropped image, with the camera option, and returns
     * through onActivityResult with REQUEST_CODE.
     */
    private void setPhoto() {
        ImageSelector.open(this, new ImageConfig.Builder(
               new GlideLoader())
               // 如果要完全自定义view，参考如下
                .steepToolBarColor(getResources().getColor(R.color.blue))
                .titleBgColor(getResources().getColor(R.color.blue))
                .titleSubmitTextColor(getResources().getColor(R.color.text_white))
                .titleTextColor(getResources().getColor(R.color.text_white))
                .singleSelect()
                .crop()  // 设置是否使用图片剪切功能。
                .mutiSelectMaxSize(9)
                .pathList(pathList)
                .filePath("/ImageSelector/Pictures")
                .showCamera()
                .requestCode(REQUEST_CODE)
                .build());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 opens the selector only when the first requested permission was
            // granted; a denial or an empty result array does nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    setPhoto();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes the last returned path, stores it as the picture path, decodes it with getPic, then
     * starts the upload and shows the bitmap locally. If the list is empty, path keeps its
     * previous value.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    //返回已选择的图片数据
                    List<String> pathlist = data.getStringArrayListExtra("select_result");
                    for (String filePath : pathlist) {
                        Log.i("ImagePathList", filePath);
                    }
                    pathList.clear();
                    pathList.addAll(pathlist);
                    if (pathlist.size() > 0) {
                        path = pathlist.get(pathlist.size() - 1);
                    }
                    mEditor.putString(Constants.PREFERENCES_PICTURE_PATH, path);
                    mEditor.commit();
                    Bitmap pic = getPic();
                    if (pic != null) {
                        // The upload runs off the main thread while the decoded bitmap is shown at
                        // once, without waiting for the server reply.
                        new UploadTask().execute(pic);
                        mUserLogo.setImageBitmap(pic);
                        pathList.clear();
                    }
                }
            }
        }
    }

    /**
     * Encodes the bitmap, sends it as a multipart POST to UPLOAD_URL with the stored token, and
     * returns the response body as a string, or null on a null bitmap or a failed request.
     */
    private class UploadTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            Bitmap bitmap = bitmaps[0];
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect on it. The loop re-encodes as
            // JPEG, lowering quality by 10 each pass, only while the size in whole MiB exceeds
            // 150; for example, 160 MiB leads to a JPEG pass at quality 90.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            int options = 100;
            while (baos.size() / 1024 / 1024 > 150) {
                baos.reset();
                options -= 10;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            }
            //把压缩后的数据baos存放到ByteArrayInputStream中
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            DefaultHttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(Constants.UPLOAD_URL);
            //设置multipart表单的内容类型
            post.setHeader("Content-Type", "multipart/form-data; boundary=AaB03x");

            MultipartEntity entity = new MultipartEntity();
            // The file name is the current time in milliseconds plus ".png", so uploads made in
            // different milliseconds get different names.
            entity.addPart(token, "upfile", System.currentTimeMillis() + ".png", bais);
            post.setEntity(entity); //设置请求参数
            HttpResponse response = null;
            try {
                response = client.execute(post);//发送POST请求
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response != null) {
                try {
                    InputStream is = response.getEntity().getContent();
                    StringBuffer b = new StringBuffer();
                    byte[] buff = new byte[1024 * 4];
                    int len;
                    // Each chunk is decoded to text separately, using the platform default
                    // charset, and appended until the stream ends.
                    while ((len = is.read(buff)) != -1) {
                        b.append(new String(buff, 0, len));
                    }
                    return b.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                bais.close();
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
        }
    }
}
