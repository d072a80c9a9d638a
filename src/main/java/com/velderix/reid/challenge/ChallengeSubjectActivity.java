/*
 * Lists all challenges for the logged-in user and lets the user open one. Each onResume reads the
 * user id, the user name and the login flag from shared preferences, and when logged in posts an
 * allChallenge request through the shared Volley queue. The reply replaces mList with new beans
 * and installs a fresh MyAdapter that formats each row from that field. Tapping a row commits a
 * flag telling whether the stored user name matches the initiator, then commits the challenge id
 * that ChallengeRankingActivity reads, then opens ChallengeActivity.
 */
package com.velderix.reid.challenge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.velderix.reid.R;
import com.velderix.reid.bean.ChallengeInfo;
import com.velderix.reid.utils.ChangeToHour;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeSubjectActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ChallengeSubjectActivity";
    /**
     * Sent as uid and reread on every resume.
     */
    private String id;
    private Map<String, String> mapChallenges;
    private String url;
    private ListView mListView;
    private MyAdapter adapter;
    /**
     * Together with size, sent unchanged as limit=0 and size=500 on every request.
     */
    private int limit = 0;
    private int size = 500;
    private SharedPreferences preferences;
    private Handler handler;
    private SharedPreferences.Editor editor;
    private List<ChallengeInfo.ChallengesBean> mList;
    private TextView mNoInfo;
    private boolean isLogin;
    /**
     * Scratch fields that each getView call overwrites, so they hold the values of the row bound
     * last; the click handler reads its own bean, not these.
     */
    private String challengeType;
    private String name;
    /**
     * Compared with a row's initiator name to decide which in-challenge flag gets stored.
     */
    private String myName;
    private String countNum;
    private String time;
    /**
     * Together with cid, set only inside a row click, just before the value is logged and stored.
     */
    private String cName;
    private String cid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_subject);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        initView();
        initEvent();
    }

    private void initView() {
        TextView title = findViewById(R.id.text_title);
        title.setText(getText(R.string.subject_title));
        mListView = findViewById(R.id.challenge_subject);
        mNoInfo = findViewById(R.id.challenges_no_info);
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Identity is reread on each resume, so a login or account change made on another screen
        // is picked up before the next request.
        id = preferences.getString(Constants.PREFERENCES_USERID, "");
        myName = preferences.getString(Constants.PREFERENCES_USERNAME, "");
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        // The list is rebuilt when the response arrives, so the shown adapter keeps its rows
        // until the new one replaces it.
        if (isLogin) {
            postChallenges();
        }
    }

    private void postChallenges() {
        url = "http://www.app-host.example/App/Model/challenge.php";
        //请求数据
        mapChallenges = new HashMap<>();
        // These four entries become the form-encoded POST body through getParams.
        mapChallenges.put("uid", id);
        mapChallenges.put("limit", String.valueOf(limit));
        mapChallenges.put("size", String.valueOf(size));
        mapChallenges.put("method", "allChallenge");
        // The request goes to Constants.CHALLENGE_URL, and Volley runs the listeners on the main
        // thread.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.CHALLENGE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("methollenges====", response);
                //解析数据
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    //请求成功status == 0
                    if (jsonObject.getString("status").equals("0")) {
                        //拿到json数组
                        JSONArray jsonArray = jsonObject.getJSONArray("challengeArr");
                        Log.i("jsonArray.length()=", String.valueOf(jsonArray.length()));
                        // Even with an empty array the list is still replaced below, so the
                        // adapter ends up showing zero rows.
                        if (jsonArray.length() == 0) {
                            mNoInfo.setVisibility(View.VISIBLE);
                        } else {
                            mNoInfo.setVisibility(View.GONE);
                        }
                        // A new list for each reply means rows never pile up across resumes.
                        mList = new ArrayList<>();
                        //获取每一个jsonObject对象
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // A row missing any of these keys throws JSONException, which jumps to
                            // the catch before the adapter is replaced.
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            ChallengeInfo.ChallengesBean challengesBean = new ChallengeInfo.ChallengesBean();
                            challengesBean.setId(jsonObject1.getString("id"));
                            challengesBean.setChallengeType(jsonObject1.getString("challengeType"));
                            challengesBean.setInitiatorId(jsonObject1.getString("InitiatorId"));
                            challengesBean.setInitiatorName(jsonObject1.getString("initiatorName"));
                            challengesBean.setLongTime(jsonObject1.getString("longTime"));
                            challengesBean.setCount(jsonObject1.getString("count"));
                            challengesBean.setSurplusTime(jsonObject1.getString("surplusTime"));
                            mList.add(challengesBean);
                        }
                        // The adapter ignores its list argument and reads the outer mList, which
                        // each response reassigns just before this, so it always reflects the
                        // current field.
                        adapter = new MyAdapter(ChallengeSubjectActivity.this, mList);
                        adapter.notifyDataSetChanged();
                        mListView.setAdapter(adapter);
                    } else {
                        // A status other than "0" shows the server's error text as a short toast.
                        Toast.makeText(ChallengeSubjectActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failures are only logged, and the screen keeps its current rows.
                Log.e("volleyerror", "erro2");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapChallenges;
            }
        };

        //加入队列
        VolleySingleton mVolleySingleton = VolleySingleton.getVolleySingleton(this);
        mVolleySingleton.addToRequestQueue(stringRequest);
    }

    @Override
    public void onClick(View view) {
        // Only top_back registers this listener, so any click that arrives here closes the screen.
        finish();
    }

    //适配器
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        private MyAdapter(Context context, List<ChallengeInfo.ChallengesBean> list) {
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
         * Positions serve as row ids, so they are stable only until the next reload.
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
                convertView = mInflater.inflate(R.layout.item_challenges_subject, null);
                holder.img = convertView.findViewById(R.id.iv_challenges_style);
                holder.mTitle = convertView.findViewById(R.id.tv_challenges_title);
                holder.mCount = convertView.findViewById(R.id.tv_challenges_count);
                holder.mTime = convertView.findViewById(R.id.tv_challenges_time);
                holder.ll_item = convertView.findViewById(R.id.item_challenges);
                // The holder is kept as the row's tag so recycled rows reuse their looked-up
                // views.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position >= 0) {
                final ChallengeInfo.ChallengesBean challengesBean = mList.get(position);
                challengeType = challengesBean.getChallengeType();
                name = challengesBean.getInitiatorName();
                countNum = challengesBean.getCount();
                time = challengesBean.getSurplusTime();
                // Only the exact string "daily speed" gets the speed icon; any other type gets the
                // distance icon. The title is the localized prefix, a space, then the initiator
                // name.
                if (challengeType.equals("daily speed")) {
                    holder.img.setImageResource(R.mipmap.challenges_speed);
                    holder.mTitle.setText(getText(R.string.challenges_by_speed) + " " + name);
                } else {
                    holder.img.setImageResource(R.mipmap.challenges_distant);
                    holder.mTitle.setText(getText(R.string.challenges_by_distance) + " " + name);
                }
                holder.mCount.setText(countNum);
                // surplusTime must parse as an int, for example "90" gives 90, before
                // ChangeToHour.changeTomin turns it into the displayed text.
                String changetime = ChangeToHour.changeTomin(Integer.parseInt(time));
                holder.mTime.setText(changetime);
                // Rebound on every bind with the final bean, so a recycled row acts on the
                // challenge it currently shows.
                holder.ll_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cName = challengesBean.getInitiatorName();
                        Log.i("cName==", cName);
                        cid = challengesBean.getId();
                        Log.i("cidcid==", cid);
                        // An exact name match stores "00" and anything else stores "01"; the check
                        // compares display names, not user ids.
                        if (cName.equals(myName)) {
                            editor.putString(Constants.PREFERENCES_INCHALLENGE, "00");
                            editor.commit();
                        } else {
                            editor.putString(Constants.PREFERENCES_INCHALLENGE, "01");
                            editor.commit();
                        }
                        // The cid is committed before startActivity, so the screens that open
                        // afterwards read the new challenge; ChallengeRankingActivity reads this
                        // same key in onResume.
                        editor.putString(Constants.PREFERENCES_CIDSTRING, cid);
                        editor.commit();
                        Intent intent = new Intent(ChallengeSubjectActivity.this, ChallengeActivity.class);
                        // With CLEAR_TOP, an existing ChallengeActivity in the task has the
                        // activities above it finished instead of another copy being stacked.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Static, so it holds no reference to the activity; one is made for each inflated row.
     */
    private static class ViewHolder {
        public ImageView img;
        public TextView mTitle;
        public TextView mCount;
        public TextView mTime;
        /**
         * Private unlike the others, but MyAdapter can still reach it because both classes are
         * nested in the same outer class.
         */
        private LinearLayout ll_item;
    }
}
