/*
 * Shows the challenge the signed-in user is part of and lets them add friends to it, open a
 * contestant's profile or leave it. Each time the screen resumes it reads login and challenge
 * state from the shared preferences, empties the contestant list and posts a seeChallengeInfo
 * request. The response fills the header views and appends contestants to mList, which MyAdapter
 * reads directly. Leaving goes through a confirm dialog that posts outChallenge and closes the
 * screen on success. Other screens get their input through preference keys written just before
 * they are started.
 */
package com.velderix.reid.challenge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velderix.reid.R;
import com.velderix.reid.bean.ChallengeInfo;
import com.velderix.reid.utils.ChangeToHour;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.VolleySingleton;
import com.velderix.reid.view.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the top bar, the add button and the quit button, switching on the
 * view id.
 */
public class ChallengeActivity extends Activity implements View.OnClickListener {

    /**
     * Comes from MyApplication; editor writes back to the same store, and other screens read the
     * values put here.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * These five values are reloaded from preferences on every onResume, so changes made on other
     * screens show up when the user returns.
     */
    private boolean isLogin;
    private boolean inProgress;
    private String inChallenge;
    private String cid;
    private String token;
    private Handler handler;

    private ImageView challengeTypeLogo;
    private TextView mTitle;
    private TextView mTitleInfo;
    private TextView mCount;
    private TextView mTime;
    private TextView mRemainTime;
    private ListView mListView;
    private TextView mNoFriends;
    private MyAdapter adapter;
    /**
     * Owned by the activity and filled in place; the adapter reads this same field rather than a
     * copy.
     */
    private List<ChallengeInfo.ContestantBean> mList;

    /**
     * Raw strings copied from the latest successful seeChallengeInfo response.
     */
    private String challengeId;
    private String challengeType;
    private String initiatorId;
    private String initiatorName;
    private String longTime;
    private String count;
    private String surplusTime;

    /**
     * Request parameters kept in fields so each request's getParams can hand them to Volley when
     * it builds the body.
     */
    private Map<String, String> mapChallenge;
    private String url;
    private String method;

    private Map<String, String> mapQuit;
    private String message;
    /**
     * Overwritten each time a row is bound, so it only holds the portrait path of the last row
     * drawn.
     */
    private String picture_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        MyApplication.addActivity(this);
        // initView must run before initEvent and onResume, which use the views it looks up.
        initView();
        initEvent();
    }

    private void initView() {
        ((TextView) findViewById(R.id.text_title)).setText(getText(R.string.challenge_title));
        ((TextView) findViewById(R.id.top_info_tv)).setText(getText(R.string.challenge_activity_quit));
        ((TextView) findViewById(R.id.top_info_tv)).setTextColor(getResources().getColor(R.color.red));
        ((ImageView) findViewById(R.id.top_info)).setImageResource(R.mipmap.challenge_activity_info);
        challengeTypeLogo = (ImageView) findViewById(R.id.challenge_type_logo);
        mTitle = (TextView) findViewById(R.id.challenge_style);
        mTitleInfo = (TextView) findViewById(R.id.challenge_result_time);
        mCount = (TextView) findViewById(R.id.challenge_people_count);
        mTime = (TextView) findViewById(R.id.challenge_time_count);
        mRemainTime = (TextView) findViewById(R.id.challenge_remain_time);
        mListView = (ListView) findViewById(R.id.challenge_player);
        mNoFriends = (TextView) findViewById(R.id.challenge_no_info);
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.top_info).setOnClickListener(this);
        findViewById(R.id.top_info_tv).setOnClickListener(this);
        // The info icon is hidden here, so its click case only fires if something makes it visible
        // again.
        findViewById(R.id.top_info).setVisibility(View.GONE);
        findViewById(R.id.challenge_start_add).setOnClickListener(this);
        findViewById(R.id.challenge_activity_quit).setOnClickListener(this);

        preferences = MyApplication.preferences;
        // The adapter exists before the first onResume, which clears it before any data arrives.
        editor = preferences.edit();

        handler = new Handler();

        mList = new ArrayList<>();
        adapter = new MyAdapter(ChallengeActivity.this, mList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Defaults used when a key is missing: "00" for the challenge flag, true for in-progress,
        // false for login, empty cid and token.
        inChallenge = preferences.getString(Constants.PREFERENCES_INCHALLENGE, "00");
        inProgress = preferences.getBoolean(Constants.PREFERENCES_IN_PROGRESS, true);
        cid = preferences.getString(Constants.PREFERENCES_CIDSTRING, "");
        token = preferences.getString(Constants.PREFERENCES_TOKEN, "");
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        // When not logged in nothing is cleared or requested, so the views keep their layout
        // defaults.
        if (isLogin) {
            // The add button shows only when the user is in progress and the challenge flag equals
            // "00"; every other mix hides it.
            if (inProgress) {
                if (inChallenge.equals("00")) {
                    findViewById(R.id.challenge_start_add).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.challenge_start_add).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.challenge_start_add).setVisibility(View.GONE);
            }
            // Clearing first keeps rows from doubling, because postChallengeInfo appends to mList
            // instead of replacing it.
            mList.clear();
            adapter.notifyDataSetChanged();
            postChallengeInfo();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.challenge_start_add:
                // Sets the add-friends mode for the next screen; commit writes synchronously, so
                // the value is stored before that activity starts.
                editor.putString(Constants.PREFERENCES_ADDFRIENDTYPE, "02");
                editor.commit();
                startActivity(new Intent(ChallengeActivity.this, ChallengeAddFriendsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                break;
            // The quit button and the red top-bar text both lead to the same confirm dialog.
            case R.id.challenge_activity_quit:
                showQuitDialog();
                break;
            case R.id.top_info_tv:
                showQuitDialog();
                break;
            case R.id.top_info:
                startActivity(new Intent(ChallengeActivity.this, ChallengeRankingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
        }
    }

    private void showQuitDialog() {
        // Builds a confirm dialog from dialog_confirm and reuses its value text view to show the
        // quit prompt.
        final Dialog dialog = new Dialog(this, R.style.dialog_warn);
        LayoutInflater inflater = LayoutInflater.from(this);
        View menuView = inflater.inflate(R.layout.dialog_confirm,
                null);
        dialog.setContentView(menuView);
        ((TextView) dialog.findViewById(R.id.tv_speed_value)).setText(getText(R.string.quit_info));
        dialog.findViewById(R.id.blt_set_cancle_fix)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.findViewById(R.id.blt_set_ok_fix)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog closes right away; success or failure is reported later by
                        // postQuit's toasts.
                        postQuit();
                        dialog.dismiss();
                    }
                });
        // Touching outside does not close the dialog, so the user has to choose one of its two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Posts cid and method to Constants.CHALLENGE_URL and, when status is "0", fills the header
     * and appends every userArr entry to mList. Any other status shows the server's error text. A
     * network failure shows the check-network toast.
     */
    private void postChallengeInfo() {
        method = "seeChallengeInfo";
        url = "http://api.example/app/Model/challenge.php";
        mapChallenge = new HashMap<>();
        mapChallenge.put("cid", cid);
        mapChallenge.put("method", method);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                Constants.CHALLENGE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("seeChallengeInfo_s===", response);
                        JSONObject resultJson;
                        try {
                            resultJson = new JSONObject(response);

                            // A missing status or field throws JSONException, and the catch below
                            // only logs it, so the views are left as they were.
                            if (resultJson.getString("status").equals("0")) {
                                challengeId = resultJson.getString("cid");
                                challengeType = resultJson.getString("challengeType");
                                initiatorId = resultJson.getString("InitiatorId");
                                initiatorName = resultJson.getString("initiatorName");
                                longTime = resultJson.getString("longTime");
                                count = resultJson.getString("count");
                                surplusTime = resultJson.getString("surplusTime");

                                // Any type other than "daily distance" is shown as a speed
                                // challenge.
                                if (challengeType.equals("daily distance")) {
                                    challengeTypeLogo.setImageResource(R.mipmap.challenges_distant);
                                    mTitle.setText(getText(R.string.challenge_by_distance));
                                    // Chinese strings are joined with no spaces. Other languages
                                    // put spaces around the value and end with " ?", e.g. longTime
                                    // "3" gives info + " 3 " + unit + " ?".
                                    if (SystemUtility.getLocaleLanguage(ChallengeActivity.this).equals("zh")) {
                                        mTitleInfo.setText(getText(R.string.challenge_distance_info) + longTime + getText(R.string.profile_time_style01) + getText(R.string.challenge_distance_info01));
                                    } else {
                                        mTitleInfo.setText(getText(R.string.challenge_distance_info) + " " + longTime + " " + getText(R.string.profile_time_style01) + " ?");
                                    }

                                } else {
                                    challengeTypeLogo.setImageResource(R.mipmap.challenges_speed);
                                    mTitle.setText(getText(R.string.challenge_by_speed));
                                    if (SystemUtility.getLocaleLanguage(ChallengeActivity.this).equals("zh")) {
                                        mTitleInfo.setText(getText(R.string.challenge_speed_info) + longTime + getText(R.string.profile_time_style01) + getText(R.string.challenge_speed_info01));
                                    } else {
                                        mTitleInfo.setText(getText(R.string.challenge_speed_info) + " " + longTime + " " + getText(R.string.profile_time_style01) + " ?");
                                    }

                                }

                                mCount.setText(count);
                                mTime.setText(longTime + " " + getText(R.string.profile_time_style));

                                // A non-numeric surplusTime throws here and is caught by the
                                // generic catch, so the title, count and duration set above stay
                                // on screen while the list stays empty.
                                int time = Integer.parseInt(surplusTime);
                                String remainTime = ChangeToHour.changeTomin(time);
                                mRemainTime.setText(remainTime);

                                JSONArray jsonArray2 = resultJson.getJSONArray("userArr");
                                // An empty userArr shows the no-friends text, and the loop below
                                // then adds nothing.
                                if (jsonArray2.length() == 0) {
                                    mNoFriends.setVisibility(View.VISIBLE);
                                } else {
                                    mNoFriends.setVisibility(View.GONE);
                                }

                                // Each entry must have nickName, id and portraitUrl; if one lacks
                                // a key, the loop stops there and the rows added before it remain
                                // in mList.
                                for (int m = 0; m < jsonArray2.length(); m++) {
                                    JSONObject jsonObject = jsonArray2.getJSONObject(m);
                                    ChallengeInfo.ContestantBean challengeBean = new ChallengeInfo.ContestantBean();
                                    challengeBean.setNickName(jsonObject.getString("nickName"));
                                    challengeBean.setId(jsonObject.getString("id"));
                                    challengeBean.setPortraitUrl(jsonObject.getString("portraitUrl"));
                                    mList.add(challengeBean);
                                }
                                // setAdapter is called on every successful response, which rebinds
                                // the same adapter to the ListView.
                                adapter.notifyDataSetChanged();
                                mListView.setAdapter(adapter);

                            } else {
                                Toast.makeText(ChallengeActivity.this, resultJson.getString("error"),
                                        Toast.LENGTH_SHORT).show();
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
                Log.e("volleyerror", "erro2");
                Toast.makeText(ChallengeActivity.this, R.string.homefragment_check_network,
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returns the map held in the field when Volley reads the parameters, not a copy
                // taken when the request was built.
                return mapChallenge;
            }
        };
        VolleySingleton.getVolleySingleton(ChallengeActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * Posts cid, token and method "outChallenge". On status "0" it toasts success and finishes the
     * activity; otherwise it picks a toast from the error text.
     */
    private void postQuit() {
        method = "outChallenge";
        url = "http://api.example/app/Model/challenge.php";
        mapQuit = new HashMap<>();
        mapQuit.put("cid", cid);
        mapQuit.put("token", token);
        mapQuit.put("method", method);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, Constants.CHALLENGE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("postQuit_s===", response);
                        JSONObject resultJson;
                        try {
                            resultJson = new JSONObject(response);
                            if (resultJson.getString("status").equals("0")) {
                                Toast.makeText(ChallengeActivity.this, getText(R.string.quit_success),
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                message = resultJson.getString("error");
                                Log.i("postQuit_m===", message);
                                // Only an error containing this exact server text gets the
                                // challenge-ended message; every other failure gets the generic
                                // quit error.
                                if (message.contains("The challenge is end,out challenge failed!")) {
                                    Toast.makeText(ChallengeActivity.this, getText(R.string.quit_end_error),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ChallengeActivity.this, getText(R.string.quit_error),
                                            Toast.LENGTH_SHORT).show();
                                }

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
                Log.e("volleyerror", "erro2");
                // A network failure reports the same generic quit error as a refused request.
                Toast.makeText(ChallengeActivity.this, getText(R.string.quit_error),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapQuit;
            }
        };
        VolleySingleton.getVolleySingleton(ChallengeActivity.this).addToRequestQueue(stringRequest);

    }


    /**
     * Binds contestants to rows of item_players_list. The constructor's list parameter is not
     * stored; getCount, getItem and getView all read the activity's mList, so clearing or
     * appending to it and then calling notifyDataSetChanged is how the list is updated.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        private MyAdapter(Context context, List<ChallengeInfo.ContestantBean> mList) {

            mInflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever mList is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view and keeps its children in a
            // ViewHolder tag, so recycled rows skip findViewById.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_players_list, null);
                holder.logo = (CircleImageView) convertView
                        .findViewById(R.id.friends_item_logo);
                holder.personName = (TextView) convertView
                        .findViewById(R.id.friends_item_name);
                holder.playerItem = (LinearLayout) convertView.findViewById(R.id.social_item);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // ListView positions are never negative, so every bound row is filled.
            if (position >= 0) {
                ChallengeInfo.ContestantBean challengeBean = mList.get(position);

                picture_path = challengeBean.getPortraitUrl();
                // Loading and failed images both show the add-friends placeholder; RGB_565 uses
                // two bytes per pixel instead of four, halving bitmap memory at the cost of alpha.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.add_friends_logo).showImageOnFail(R.mipmap.add_friends_logo)
                        .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
                // The image URL is Constants.ABSOLUTE_URL followed by the portrait path from the
                // response.
                ImageLoader.getInstance()
                        .displayImage(Constants.ABSOLUTE_URL + picture_path, holder.logo, options);

                String nickName = challengeBean.getNickName();
                holder.personName.setText(nickName);
                final String uid = challengeBean.getId();

                // The listener is set again on each bind, so a recycled row opens the contestant
                // now shown in it rather than the one it first held.
                holder.playerItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The chosen player's id goes through preferences and is committed before
                        // the profile screen starts, so that screen can read it on start.
                        editor.putString(Constants.PREFERENCES_PLAYERUID, uid);
                        editor.commit();
                        startActivity(new Intent(ChallengeActivity.this, ChallengeProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Static so it holds no reference to the activity; fields are filled once when a row is
     * inflated and reused while it is recycled.
     */
    static class ViewHolder {
        public CircleImageView logo;
        public TextView personName;
        public LinearLayout playerItem;
    }

}
