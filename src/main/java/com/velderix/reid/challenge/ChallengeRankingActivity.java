/*
 * Displays the leaderboard of one challenge, fetched from the server. onCreate binds the views and
 * reads the unit preference. Each onResume rereads the login flag and the challenge id, and when
 * logged in posts a challengeScore request through the shared Volley queue. The reply handler
 * refills mList and installs a fresh MyAdapter, which formats each row from mList and from the
 * challengeType field of this activity. Tapping a row commits that player's id to preferences
 * before starting the profile screen, so the commit has to come before startActivity.
 */
package com.velderix.reid.challenge;

import android.app.Activity;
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
 * Shows the ranking for the challenge whose id is stored under PREFERENCES_CIDSTRING; tapping a
 * row stores that player's id and opens ChallengeProfileActivity.
 */
public class ChallengeRankingActivity extends Activity implements View.OnClickListener {

    /**
     * Rebuilt on every request and returned by getParams, so the POST body carries the cid read at
     * the latest onResume.
     */
    private Map<String, String> mapChallengeRanking;
    private ListView mListView;
    private MyAdapter adapter;
    private int limit = 0;
    private int size = 10;
    private SharedPreferences preferences;
    private Handler handler;
    private SharedPreferences.Editor editor;
    /**
     * Created once in initEvent and then reused; the adapter reads this field directly, so
     * clearing and refilling it changes what any adapter instance shows.
     */
    private List<ChallengeInfo.RankingBean> mList;
    private TextView mNoInfo;
    private boolean isLogin;
    private String cId;
    /**
     * Set from the reply only when at least one row came back; getView compares it with "daily
     * speed" to choose how a score is scaled.
     */
    private String challengeType;
    private String mUnit;
    private double num = 1;
    /**
     * Holds the portrait path of whichever row getView bound last, and each bind overwrites it
     * before use.
     */
    private String picture_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_ranking);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        MyApplication.addActivity(this);
        // Views are looked up first so mListView and mNoInfo exist before onResume can start a
        // request whose reply uses them.
        initView();
        initEvent();
    }

    private void initView() {
        TextView title = findViewById(R.id.text_title);
        title.setText(getText(R.string.challenge_ranking_title));
        ImageView imgInfo = findViewById(R.id.top_info);
        imgInfo.setImageResource(R.mipmap.challenging_info);
        mListView = findViewById(R.id.challenge_ranking);
        mNoInfo = findViewById(R.id.challenge_no_ranking);
    }

    private void initEvent() {
        // The application-wide preferences instance, which ChallengeSubjectActivity also uses when
        // it writes the challenge id read below.
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        //获取单位
        mUnit = preferences.getString(Constants.PREFERENCES_PREFERENCE_UNIT, "KPH");
        // The check is an exact match, so any stored value other than "KPH" selects 0.6, and a
        // missing preference falls back to "KPH", which gives 1.0.
        if (mUnit.equals("KPH")) {
            num = 1.0;
        } else {
            num = 0.6;
        }
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.top_info).setOnClickListener(this);
        handler = new Handler();
        mList = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login state and cid are reread on every resume, so coming back after another challenge
        // was picked loads that challenge's ranking; when logged out nothing is requested and the
        // list keeps what it showed.
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        cId = preferences.getString(Constants.PREFERENCES_CIDSTRING, "");
        if (isLogin) {
            postChallengeRanking();
        }
    }

    private void postChallengeRanking() {
        //请求数据
        mapChallengeRanking = new HashMap<>();
        mapChallengeRanking.put("cid", cId);
        mapChallengeRanking.put("method", "challengeScore");
        // Volley delivers both listeners on the main thread, so the handlers below can touch views
        // directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.CHALLENGE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("challengeScore====", response);
                //解析数据
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    //请求成功status == 0
                    if (jsonObject.getString("status").equals("0")) {
                        //拿到json数组
                        JSONArray jsonArray = jsonObject.getJSONArray("userArr");
                        // An empty userArr shows the empty-state text; challengeType is read only
                        // when rows exist, so with zero rows it keeps its earlier value.
                        if (jsonArray.length() == 0) {
                            mNoInfo.setVisibility(View.VISIBLE);
                        } else {
                            mNoInfo.setVisibility(View.GONE);
                            challengeType = jsonObject.getString("challengeType");
                        }
                        // Clearing here, not before the request, keeps the list from doubling on
                        // each resume while the shown adapter keeps its rows until this reply.
                        mList.clear();
                        //获取每一个jsonObject对象
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Every field is read with getString, so a row missing any of these
                            // keys throws JSONException, which jumps to the catch and skips the
                            // adapter setup.
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            ChallengeInfo.RankingBean rankingBean = new ChallengeInfo.RankingBean();
                            rankingBean.setNickName(jsonObject1.getString("nickName"));
                            rankingBean.setId(jsonObject1.getString("id"));
                            rankingBean.setPortraitUrl(jsonObject1.getString("portraitUrl"));
                            rankingBean.setScore(jsonObject1.getString("score"));
                            rankingBean.setCarNumber(jsonObject1.getString("carNumber"));
                            rankingBean.setRanking(jsonObject1.getString("ranking"));
                            mList.add(rankingBean);
                        }
                        // setAdapter makes the ListView rebuild all of its rows from the refilled
                        // mList.
                        adapter = new MyAdapter(ChallengeRankingActivity.this, mList);
                        adapter.notifyDataSetChanged();
                        mListView.setAdapter(adapter);
                    } else {
                        // A status other than "0" shows the server's error text; a reply without
                        // an error key throws and is caught below.
                        Toast.makeText(ChallengeRankingActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures are only logged, and the list and the empty-state view stay as
                // they were.
                Log.e("volleyerror", "erro2");
            }
        }) {
            // Volley calls getParams when it builds the body and form-encodes this map, so the map
            // must still hold cid and method when the queued request runs.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapChallengeRanking;
            }
        };

        //加入队列
        VolleySingleton mVolleySingleton = VolleySingleton.getVolleySingleton(this);
        mVolleySingleton.addToRequestQueue(stringRequest);
    }

    @Override
    public void onClick(View view) {
        // Only the back and info views register this listener.
        switch (view.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.top_info:
                Intent intent = new Intent(this, ChallengeActivity.class);
                // With CLEAR_TOP, if a ChallengeActivity is already in the task, the activities
                // above it, this one included, are finished instead of a new copy being stacked on
                // top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }


    //适配器
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        /**
         * The list argument is not stored; every method reads the outer mList, so the adapter
         * follows that field's current contents.
         */
        private MyAdapter(Context context, List<ChallengeInfo.RankingBean> list) {
            //根据context上下文加载布局
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            //How many items are in the data set represented by this Adapter.
            //在此适配器中所代表的数据集中的条目数
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Get the data item associated with the specified position
            // in the data set.
            //获取数据集中与指定索引对应的数据项
            return mList.get(position);
        }

        /**
         * Row ids are just positions, so they stay the same only as long as the list is not
         * reloaded.
         */
        @Override
        public long getItemId(int position) {
            //Get the row id associated with the specified position in the list.
            //获取在列表中与指定索引对应的行id
            return position;
        }

        //Get a View that displays the data at the specified position in the data set.
        //获取一个在数据集中指定索引的视图来显示数据
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            //如果缓存convertView为空，则需要创建View
            if (convertView == null) {
                holder = new ViewHolder();
                //根据自定义的Item布局加载布局
                convertView = mInflater.inflate(R.layout.item_ranking_list, null);
                holder.img = convertView.findViewById(R.id.ranking_item_logo);
                holder.item_rank_bg = convertView.findViewById(R.id.item_rank_bg);
                holder.itemName = convertView.findViewById(R.id.ranking_item_name);
                holder.itemCar = convertView.findViewById(R.id.ranking_item_car);
                holder.itemValue = convertView.findViewById(R.id.ranking_item_value);
                holder.itemRank = convertView.findViewById(R.id.ranking_item_rank);
                holder.rankingItem = convertView.findViewById(R.id.ranking_item);
                // Storing the holder as the row's tag lets recycled rows skip the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position >= 0) {
                final ChallengeInfo.RankingBean rankingBean = mList.get(position);
                picture_path = rankingBean.getPortraitUrl();
                // The same placeholder shows while loading and on failure; memory and disk caching
                // let rows scrolled back into view reuse portraits, and RGB_565 uses two bytes per
                // pixel.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.add_friends_logo) // resource or drawable
                        .showImageOnFail(R.mipmap.add_friends_logo) // resource or drawable
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
                // Portrait paths are joined onto ABSOLUTE_URL to form the address that is loaded.
                ImageLoader.getInstance().displayImage(Constants.ABSOLUTE_URL + picture_path, holder.img, options);
                final String name = rankingBean.getNickName();
                final String car = rankingBean.getCarNumber();
                final String value = rankingBean.getScore();
                final String rank = rankingBean.getRanking();
                holder.itemName.setText(name);
                // Worked example: a score of "5" in a daily speed challenge shows 18.0 (5 × 3.6),
                // and "2500" in any other type shows 2.5 (2500 / 1000); the format uses the
                // default locale for the decimal sign.
                if (challengeType.equals("daily speed")) {
                    holder.itemValue.setText(String.format("%.1f", Double.valueOf(value) * 3.6f));
                } else {
                    holder.itemValue.setText(String.format("%.1f", Double.valueOf(value) / 1000.0));
                }
                //如果car等于null显示车的品牌Tomoloo
                if (car.equals("null")){
                    holder.itemCar.setText("Tomoloo");
                }else {
                    holder.itemCar.setText(car);
                }
                // Rank "1" gets the special background and hides its number by making the text
                // transparent rather than clearing it; the else branch resets both the text and
                // the color, which recycled rows need.
                if (rank.equals("1")) {
                    holder.itemRank.setTextColor(getResources().getColor(R.color.transparent));
                    holder.item_rank_bg.setImageResource(R.mipmap.ranking_one);
                } else {
                    holder.itemRank.setText(rank);
                    holder.itemRank.setTextColor(getResources().getColor(R.color.text_black));
                    holder.item_rank_bg.setImageResource(R.mipmap.ranking_normal);
                }
                // The listener is replaced on every bind, so a recycled row opens the player it
                // currently shows.
                holder.rankingItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // commit() writes synchronously before the intent starts, so
                        // ChallengeProfileActivity reads the new player id once it opens.
                        editor.putString(Constants.PREFERENCES_PLAYERUID, rankingBean.getId());
                        editor.commit();
                        Intent intent = new Intent(ChallengeRankingActivity.this, ChallengeProfileActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

            }
            return convertView;
        }
    }

    /**
     * Static, so it holds no reference to the activity; one is made for each inflated row and kept
     * in that row's tag.
     */
    private static class ViewHolder {
        public CircleImageView img;
        public TextView itemName;
        public TextView itemCar;
        public TextView itemValue;
        public TextView itemRank;
        public LinearLayout rankingItem;
        public ImageView item_rank_bg;
    }
}
