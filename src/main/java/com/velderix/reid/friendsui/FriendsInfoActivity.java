/*
 * Shows one rider's profile header and finished-challenge history. On every resume it reads the
 * unit setting and the stored friend id from shared preferences, picks a distance ratio and resets
 * the placeholders. If a network is active it then sends two independent Volley POSTs. The first
 * fills the name, mileage, speed and portrait, and the second rebuilds mList from the challenge
 * array and hands it to a new MyAdapter. Volley delivers both responses on the main thread, so
 * they write straight to the views, and they may finish in either order.
 */
package com.velderix.reid.friendsui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.DensityUtil;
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

public class FriendsInfoActivity extends Activity implements View.OnClickListener {
    private ListView mListView;
    private MyAdapter adapter;
    private CircleImageView mLogoIv;
    private TextView mNameTv, mAdressTv, mODOTv, mTimeTv, mAvgSpeedTv;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String mUnit;
    private Handler handler;
    /**
     * Relative portrait path from the latest top-info response; it is joined to
     * Constants.ABSOLUTE_URL before loading.
     */
    private String picture_path;


    /**
     * limit and size are sent unchanged as paging parameters of the ranking request; nothing in
     * this class changes them.
     */
    private int limit = 0;
    private int size = 500;
    private ConnectivityManager cm;
    private NetworkInfo networkInfo;
    private String uId;

    /**
     * The list shown by MyAdapter. The adapter reads this field itself, so replacing its contents
     * changes what the rows show.
     */
    private List<ChallengeInfo.MyRanking> mList;
    private Map<String, String> mapTopInfo;
    private Map<String, String> mapMyRanking;
    private String url = "http://www.app-server.example/Api/Model/user.php";
    /**
     * Set to 1 for KPH and 0.621 otherwise. It multiplies both distance and speed, so this one
     * value turns km into miles.
     */
    private double ratioNum = 1;
    private TextView mNoInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_info);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        initView();
        initEvent();

    }

    private void initView() {

        mNameTv = (TextView) findViewById(R.id.friends_info_name);
        mAdressTv = (TextView) findViewById(R.id.friends_info_address);
        mODOTv = (TextView) findViewById(R.id.friends_info_odo);
        mTimeTv = (TextView) findViewById(R.id.friends_info_time);
        mAvgSpeedTv = (TextView) findViewById(R.id.friends_info_avgspeed);
        mLogoIv = (CircleImageView) findViewById(R.id.friends_info_logo);

        mListView = (ListView) findViewById(R.id.ranking_listView);

        mNoInfo = (TextView) findViewById(R.id.no_ranking);

    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        preferences = MyApplication.preferences;
        editor = preferences.edit();

        handler = new Handler();

        mList = new ArrayList<>();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Defaults to "KPH" when unset; any other stored value selects miles.
        mUnit = preferences.getString(Constants.PREFERENCES_PREFERENCE_UNIT, "KPH");
        // Read on each resume, so a friend id stored while this screen was paused is picked up.
        // When nothing is stored, an empty id is still sent.
        uId = preferences.getString(Constants.PREFERENCES_FRIEND_ID, "");
        cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Null when no network is active, which the check below treats as offline.
        networkInfo = cm.getActiveNetworkInfo();
        // Placeholders are reset before any request, so a failed request or a non-zero status
        // leaves "0.0" with the current unit label.
        if (mUnit.equals("KPH")) {
            ratioNum = 1;
            mODOTv.setText("0.0(km)");
            mAvgSpeedTv.setText("0.0(km/h)");
        } else {
            ratioNum = 0.621;
            mODOTv.setText("0.0(miles)");
            mAvgSpeedTv.setText("0.0(mph)");
        }
        // When offline only a toast appears. The header keeps its placeholders and the list keeps
        // its previous rows.
        if (networkInfo != null && networkInfo.isAvailable()) {
            postShowValue();
            postMyRanking();
        } else {
            Toast.makeText(FriendsInfoActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;

        }
    }


    /**
     * Fetches the header data. getParams returns the mapTopInfo field, which Volley reads when it
     * builds the request body.
     */
    private void postShowValue() {
        mapTopInfo = new HashMap<>();
        mapTopInfo.put("id", uId);
        mapTopInfo.put("method", "getTopInfo");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.USER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        float odo, avgSpeed;
                        Log.i("forget_s===", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String result = jsonObject.getString("status");
                            // Only status "0" updates the header; any other status is ignored
                            // without a message.
                            if (result.equals("0")) {
                                String name = jsonObject.getString("nickName");
                                // The name is set before any number is parsed, so a bad mileage or
                                // speed value still leaves the name on screen while the figures
                                // keep their placeholders.
                                mNameTv.setText(name);
                                if (mUnit.equals("KPH")) {

                                    // totalMileage is divided by 1000 and labelled km, so it is
                                    // treated as metres. Example: 12345 gives 12.345 and shows
                                    // "12.3(km)". %.1f uses the default locale, so the decimal
                                    // separator can be a comma.
                                    odo = (float) (Double.parseDouble(jsonObject.getString("totalMileage")) * ratioNum / 1000);
                                    mODOTv.setText(String.format("%.1f", odo) + "(km)");
                                    // topSpeed is multiplied by 3.6, as for metres per second to
                                    // km/h. Example: 10 gives 36.0, shown as "36.0(km/h)".
                                    avgSpeed = (float) (Double.parseDouble(jsonObject.getString("topSpeed")) * ratioNum * 3.6);
                                    mAvgSpeedTv.setText(String.format("%.1f", avgSpeed) + "(km/h)");
                                } else {
                                    // Same sums with ratioNum 0.621. Example: 12345 × 0.621 / 1000
                                    // = 7.666, shown as "7.7(miles)", and a topSpeed of 10 gives
                                    // 10 × 0.621 × 3.6 = 22.356, shown as "22.4(mph)".
                                    odo = (float) (Double.parseDouble(jsonObject.getString("totalMileage")) * ratioNum / 1000);
                                    mODOTv.setText(String.format("%.1f", odo) + "(miles)");
                                    avgSpeed = (float) (Double.parseDouble(jsonObject.getString("topSpeed")) * ratioNum * 3.6);
                                    mAvgSpeedTv.setText(String.format("%.1f", avgSpeed) + "(mph)");
                                }

                                picture_path = jsonObject.getString("portraitUrl");

                                // The default logo shows while the portrait loads and when it
                                // fails. RGB_565 uses two bytes per pixel instead of four, at the
                                // cost of transparency.
                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                        .showImageOnLoading(R.mipmap.add_friends_logo) // resource or drawable
                                        .showImageOnFail(R.mipmap.add_friends_logo) // resource or drawable
                                        .cacheInMemory(true)
                                        .cacheOnDisk(true)
                                        .bitmapConfig(Bitmap.Config.RGB_565)
                                        .build();

                                ImageLoader.getInstance().displayImage(Constants.ABSOLUTE_URL + picture_path, mLogoIv, options);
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
                // Network and server errors are only logged; the header keeps its placeholders.
                Log.e("volleyerror", "erro2");
            }
        }) {


            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapTopInfo;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);

    }


    /**
     * Fetches the finished challenges for uId and replaces mList with them.
     */
    private void postMyRanking() {
        mapMyRanking = new HashMap<>();
        mapMyRanking.put("uid", uId);
        mapMyRanking.put("limit", String.valueOf(limit));
        mapMyRanking.put("size", String.valueOf(size));
        mapMyRanking.put("method", "allEndChallenge");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.CHALLENGE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("allEndChallenge====", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String result = jsonObject.getString("status");
                            if (result.equals("0")) {
                                // A missing "challengeArr" key throws JSONException and leaves
                                // mList and the list view as they were.
                                JSONArray jsonArray = jsonObject.getJSONArray("challengeArr");
                                // An empty array shows the no-ranking label. The clear below then
                                // empties mList, so the new adapter has no rows.
                                if (jsonArray.length() == 0) {
                                    mNoInfo.setVisibility(View.VISIBLE);
                                } else {
                                    mNoInfo.setVisibility(View.GONE);
                                }

                                // Clearing first makes each response replace the list, so repeated
                                // resumes do not duplicate rows.
                                mList.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    ChallengeInfo.MyRanking myRanking = new ChallengeInfo.MyRanking();
                                    String name = jsonObject1.getString("initiatorName");
                                    String challengeType = jsonObject1.getString("challengeType");
                                    String createTime = jsonObject1.getString("createTime");
                                    // Every field is read with getString, so a row missing any key
                                    // throws and stops the loop before a new adapter is set.
                                    String ranking = jsonObject1.getString("ranking");

                                    myRanking.setName(name);
                                    myRanking.setChallengeType(challengeType);
                                    myRanking.setCreateTime(createTime);
                                    myRanking.setRanking(ranking);
                                    mList.add(myRanking);
                                }

                                // A new adapter is built for each response; setAdapter makes the
                                // ListView lay out the rows again.
                                adapter = new MyAdapter(FriendsInfoActivity.this, mList);
                                adapter.notifyDataSetChanged();
                                mListView.setAdapter(adapter);

                            } else {
                                // A non-zero status shows the server's "error" text and leaves the
                                // list unchanged.
                                Toast.makeText(FriendsInfoActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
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
                return mapMyRanking;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);

    }

    /**
     * Row count and items come from the outer mList field rather than from the constructor
     * argument.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        /**
         * Keeps only the inflater; the rows are read from the activity's mList.
         */
        private MyAdapter(Context context, List<ChallengeInfo.MyRanking> items) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable across reloads.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // Each new row is inflated once and its child views cached in the tag, so recycled
            // rows skip the findViewById lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_my_ranking_list, null);
                viewHolder.img = (ImageView) convertView.findViewById(R.id.ranking_item_logo);
                viewHolder.item_rank_bg = (ImageView) convertView.findViewById(R.id.item_rank_bg);
                viewHolder.itemName = (TextView) convertView.findViewById(R.id.ranking_item_name);
                viewHolder.itemTime = (TextView) convertView.findViewById(R.id.ranking_item_time);
                viewHolder.itemRank = (TextView) convertView.findViewById(R.id.ranking_item_rank);
                viewHolder.rankingItem = (LinearLayout) convertView.findViewById(R.id.ranking_item);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (i >= 0) {
                ChallengeInfo.MyRanking myRanking = mList.get(i);
                String challengeType = myRanking.getChallengeType();
                String name = myRanking.getName();
                // createTime is treated as whole seconds and scaled to milliseconds for
                // DensityUtil.getDateToString. Example: "1500000000" becomes 1500000000000. A
                // non-numeric value makes Long.parseLong throw here.
                long createTime = Long.parseLong(myRanking.getCreateTime()) * 1000;
                String ranking = myRanking.getRanking();

                // Only the exact text "daily distance" counts as a distance challenge. Every other
                // type gets the speed label and the speed icon.
                if (challengeType.equals("daily distance")) {
                    viewHolder.itemName.setText(getText(R.string.challenge_by_distance) + " of " + name);
                    viewHolder.img.setImageResource(R.mipmap.challenges_distant);
                } else {
                    viewHolder.itemName.setText(getText(R.string.challenge_by_speed) + " of " + name);
                    viewHolder.img.setImageResource(R.mipmap.challenges_speed);
                }
                viewHolder.itemTime.setText(getText(R.string.profile_birthday) + " " + DensityUtil.getDateToString(createTime));

                if (ranking.equals("null")) {
                    viewHolder.itemRank.setText("2");
                } else {
                    viewHolder.itemRank.setText(ranking);
                }

                // For first place the number is made transparent so only the ranking_one badge
                // shows. Both branches set the colour and the image, so a recycled row never keeps
                // another row's badge.
                if (ranking.equals("1")) {
                    viewHolder.itemRank.setTextColor(getResources().getColor(R.color.transparent));
                    viewHolder.item_rank_bg.setImageResource(R.mipmap.ranking_one);
                } else {
                    viewHolder.itemRank.setTextColor(getResources().getColor(R.color.text_black));
                    viewHolder.item_rank_bg.setImageResource(R.mipmap.ranking_normal);
                }


            }


            return convertView;
        }
    }

    /**
     * Child views of one ranking row, found once per inflated row and stored in its tag.
     */
    private static class ViewHolder {
        public ImageView img;
        public TextView itemName;
        public TextView itemTime;
        public TextView itemRank;
        public LinearLayout rankingItem;
        public ImageView item_rank_bg;

    }
}
