/*
 * Shows the profile of the challenge player whose uid and challenge id are stored in the shared
 * preferences, and lets the user cheer or taunt that player. On each resume with the login flag
 * set, postProfile posts "challengeUserInfo" with cid and uid. Its reply fills the name, portrait,
 * join date, cheer and taunt counts and the challenge summary. Tapping cheer or taunt posts
 * "cheerOrTaunt" for the same uid, and a success reply calls postProfile again, so the counts on
 * screen always come from the server.
 */
package com.velderix.reid.challenge;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velderix.reid.R;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.DensityUtil;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.VolleySingleton;
import com.velderix.reid.view.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeProfileActivity extends Activity implements View.OnClickListener {
    private TextView uName, uJoined, uCheer, uTaunt;
    private TextView chTitle, chTitleInfo, chCount, chTime;
    /**
     * uid and cid come from the preferences in onResume. The other fields are filled from the
     * profile reply and kept only for display.
     */
    private String uid, cid, nickName, createTime, cheer, taunt, challengeType, longTime, count, method;
    /**
     * Parameters of the profile request. A new map is made on each postProfile call, and getParams
     * reads this field when Volley builds the body.
     */
    private Map<String, String> mapPrifile;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Handler handler;
    private boolean isLogin;
    private String choose;
    private String url;
    private CircleImageView profileLogo;
    private String picture_path;
    private String portraitUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        SystemUtility.setWindowStatusBarColor(ChallengeProfileActivity.this, R.color.top_bg_color);
        initView();
        initEvent();
    }

    private void initView() {
        ((TextView) findViewById(R.id.text_title)).setText(getText(R.string.profile_title));
        uName = (TextView) findViewById(R.id.player_name);
        uJoined = (TextView) findViewById(R.id.player_joined);
        uCheer = (TextView) findViewById(R.id.profile_cheer);
        uTaunt = (TextView) findViewById(R.id.profile_taunt);
        chTitle = (TextView) findViewById(R.id.profile_challenge_style);
        chTitleInfo = (TextView) findViewById(R.id.profile_challenge_time);
        chCount = (TextView) findViewById(R.id.profile_challenge_people_count);
        chTime = (TextView) findViewById(R.id.profile_challenge_time_count);
        profileLogo = (CircleImageView) findViewById(R.id.profile_logo);
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        uCheer.setOnClickListener(this);
        uTaunt.setOnClickListener(this);
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        handler = new Handler();
    }

    /**
     * The player and challenge ids are read again on each resume, so a different player chosen on
     * another screen shows on return. Nothing loads while not logged in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        cid = preferences.getString(Constants.PREFERENCES_CIDSTRING, "");
        uid = preferences.getString(Constants.PREFERENCES_PLAYERUID, "");
        if (isLogin) {
            postProfile();
        }
    }

    /**
     * Dispatches on the id of the three views registered in initEvent. Cheer and taunt send the
     * same request and differ only in the choice string.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.profile_cheer:
                choose="cheer";
                postCheerTaunt("cheer");
                break;
            case R.id.profile_taunt:
                choose="taunt";
                postCheerTaunt("taunt");
                break;
            default:
                break;
        }
    }

    /**
     * The parameter shadows the choose field. The map is local and final, so each queued request
     * keeps its own parameters.
     */
    private void postCheerTaunt(final String choose){
        url = "http://www.scooter-app.example/App/Model/challenge.php";
        method = "cheerOrTaunt";

        final Map<String, String> mapCheerTaunt = new HashMap<>();
        mapCheerTaunt.put("uid",uid);
        mapCheerTaunt.put("choose",choose);
        mapCheerTaunt.put("method", method);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constants.CHALLENGE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.i("cheerOrTaunt_s===",response);
                            JSONObject jsonObject=new JSONObject(response);
                            // A non-zero status is ignored without any message. Success refetches
                            // the whole profile to show the new counts.
                            if(jsonObject.getString("status").equals("0")){
                                if(choose.equals("cheer")){
                                }
                                postProfile(); //更新頁面
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("volleyerror", "erro2");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapCheerTaunt;
            }
        };
        VolleySingleton.getVolleySingleton(ChallengeProfileActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * Needs cid and uid from onResume. Both are sent with the method name, and the reply is shown
     * only when its status is "0".
     */
    private void postProfile(){
        url = "http://www.scooter-app.example/App/Model/challenge.php";
        method = "challengeUserInfo";

        mapPrifile = new HashMap<>();
        mapPrifile.put("cid", cid);
        mapPrifile.put("uid", uid);
        mapPrifile.put("method", method);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constants.CHALLENGE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.i("challengeUserInfo_s===",response);
                            JSONObject jsonObject=new JSONObject(response);
                            if(jsonObject.getString("status").equals("0")){
                                challengeType=jsonObject.getString("challengeType");
                                longTime=jsonObject.getString("longTime");
                                count=jsonObject.getString("count");
                                nickName=jsonObject.getString("nickName");
                                createTime=jsonObject.getString("createTime");
                                // createTime is in seconds since the epoch and is scaled to
                                // milliseconds for DensityUtil.getDateToString; for example,
                                // "1500000000" becomes 1500000000000. A non-numeric value throws
                                // NumberFormatException before any view is updated, and the
                                // generic catch below handles it.
                                long timestamp=Long.parseLong(createTime)*1000;
                                cheer=jsonObject.getString("cheer");
                                taunt=jsonObject.getString("taunt");

                                uName.setText(nickName);
                                picture_path= jsonObject.getString("portraitUrl");

                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                        .showImageOnLoading(R.mipmap.add_friends_logo)
                                        .showImageOnFail(R.mipmap.add_friends_logo)
                                        .cacheInMemory(true)
                                        .cacheOnDisk(true)
                                        .bitmapConfig(Bitmap.Config.RGB_565)	// 设置图片的解码类型
                                        .build();
                                ImageLoader.getInstance().displayImage(Constants.ABSOLUTE_URL+picture_path, profileLogo, options);
                                uJoined.setText(getText(R.string.profile_birthday)+" "+DensityUtil.getDateToString(timestamp));
                                // Counts appear after their label in parentheses; for example, a
                                // cheer value of "3" shows as the cheer label followed by "(3)".
                                uCheer.setText(getText(R.string.profile_cheer)+"("+cheer+")");
                                uTaunt.setText(getText(R.string.profile_taunt)+"("+taunt+")");
                                chCount.setText(count);
                                chTime.setText(longTime+" "+getText(R.string.profile_time_style));
                                // Only the exact string "daily distance" selects the distance
                                // title and text. Every other type, including different casing,
                                // shows the speed texts.
                                if(challengeType.equals("daily distance")){
                                    chTitle.setText(getText(R.string.challenge_by_distance));
                                    chTitleInfo.setText(getText(R.string.challenge_distance_info)+" "+longTime
                                            +" "+getText(R.string.profile_time_style01)+" ?");
                                }else{
                                    chTitle.setText(getText(R.string.challenge_by_speed));
                                    chTitleInfo.setText(getText(R.string.challenge_speed_info)+" "+longTime
                                            +" "+getText(R.string.profile_time_style01)+" ?");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Network and server failures are only logged, and the views keep their previous
            // values.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("volleyerror", "erro2");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapPrifile;
            }
        };
        // The request is queued on the shared Volley queue, and the views update later from the
        // response callback.
        VolleySingleton.getVolleySingleton(ChallengeProfileActivity.this).addToRequestQueue(stringRequest);
    }
}
