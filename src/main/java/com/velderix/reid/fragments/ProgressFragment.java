/*
 * Shows the logged-in user's in-progress challenges in a pull-to-refresh list, or a not-logged-in
 * dialog otherwise. After the view is inflated, initView looks up the widgets and initEvent reads
 * the login state from the app's shared preferences; when logged in, postChallenges POSTs the user
 * id to the challenge URL through Volley and appends each parsed row to mList. MyAdapter reads
 * mList directly, so the list is cleared before every reload to avoid duplicates. A pull on the
 * list posts a delayed message whose handler clears and reloads it. Tapping a row stores the
 * challenge's id and role flags in preferences, then opens the ranking screen.
 */
package com.velderix.reid.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velderix.reid.R;
import com.velderix.reid.bean.ChallengeInfo;
import com.velderix.reid.challenge.ChallengeRankingActivity;
import com.velderix.reid.utils.ChangeToHour;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * 挑战中的fragment
 */
public class ProgressFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Every widget lookup in initView goes through this view, so it must be set in onCreateView
     * before onViewCreated runs.
     */
    private View rootView;          //rootview
    private TextView mNoInfo, mNoLogin;    //无挑战项提示、未登录提示
    /**
     * Read once in initEvent. It gates the first load, onRefresh and the refresh handler, and
     * nothing in this class updates it afterwards.
     */
    private boolean isLogin;        //是否已登录

    private ListView mListView;     //挑战项清单
    /**
     * This list is shared by three parts: the response listener appends to it, the refresh handler
     * clears it, and MyAdapter reads it for every count and row.
     */
    private List<ChallengeInfo.ChallengesBean> mList;      //已查询到的chengeArr
    private MyAdapter adapter;                      //挑战项清单的adapter
    private SwipeRefreshLayout mSwipeLayout;         //实现下拉刷新

    /**
     * Rebuilt on each postChallenges call and returned from the request's getParams, which is why
     * it lives in a field the anonymous request can reach.
     */
    private Map<String, String> mapChallenges;      //请求挑战列表需要的参数
    private String id, myName;                             //获取shanredpreferance中的用户id和用户名

    private String tipsStyle;                       //弹出的对话框字符串判断字符串,例如：没有登录
    /**
     * Overwritten for each row bound in getView, so between binds they hold only the last bound
     * row's values.
     */
    private String challengeType, name, countNum, time;      //获得的挑战信息字符串

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String cName, cid;

    private static final String TAG = "HistoryFragment";            //打印LOG使用
    private static final int REFRESH_COMPLETE = 0X110;      //下拉刷新的handler实现变量
    /**
     * On REFRESH_COMPLETE it empties the list on screen, queues a new request and stops the
     * spinner at once, without waiting for the response.
     */
    private Handler mHandler = new Handler() {            //下拉刷新的handler实现方法

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    if (isLogin) {
                        mList.clear();
                        adapter.notifyDataSetChanged();
                        postChallenges();
                        mSwipeLayout.setRefreshing(false);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private Handler handler;
    private Animation operatingAnim;
    private String url;
    /**
     * Sent as the "limit" and "size" request parameters. Nothing in this class changes them, so
     * every request asks with 0 and 500.
     */
    private int limit =0;
    private int size =500;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contain, Bundle savedInstanceState) {
        super.onCreateView(inflater, contain, savedInstanceState);
        // The layout is inflated with attachToRoot false, so the fragment framework attaches the
        // returned view itself.
        rootView = inflater.inflate(R.layout.fragment_in_progress, contain, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters because initEvent uses mSwipeLayout, mListView and the hint views,
        // which initView assigns.
        initView();
        initEvent();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mListView = (ListView) rootView.findViewById(R.id.challenge_subject);
        mNoInfo = (TextView) rootView.findViewById(R.id.challenges_no_info);
        mNoLogin = (TextView) rootView.findViewById(R.id.no_login);
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.id_swipe_ly);

        // 设置下拉刷新时的颜色值
        mSwipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright), getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light), getResources().getColor(android.R.color.holo_red_light));
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        // A single editor is kept and reused later by every row's click listener.
        preferences = MyApplication.preferences;//使用应用的sharedpreferences
        editor = preferences.edit();

        mSwipeLayout.setOnRefreshListener(this);
        handler = new Handler();
        mList = new ArrayList<ChallengeInfo.ChallengesBean>();
        // The adapter is only attached to the ListView after the first non-empty response
        // (setAdapter in onResponse).
        adapter = new MyAdapter(getActivity(), mList);        //创建新的adapter示例

        // A missing key yields "" for the id and name and false for login. A logged-in user with
        // no stored id still sends an empty uid.
        id = preferences.getString(Constants.PREFERENCES_USERID, "");
        myName = preferences.getString(Constants.PREFERENCES_USERNAME, "");
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);

        // When logged out, both hint texts are hidden and the dialog explains the state instead,
        // so nothing is requested.
        if (isLogin) {//已登录
            mNoLogin.setVisibility(View.GONE);
            mList.clear();
            adapter.notifyDataSetChanged();
            postChallenges();
        } else {
            mNoInfo.setVisibility(View.GONE);
            mNoLogin.setVisibility(View.GONE);
            tipsStyle = "noLogin";
            showTipsDialog("noLogin");
        }
        Log.i("methollengesid====",id);

        // Refresh is enabled only while the first visible item is index 0. Pulling down in the
        // middle of the list then scrolls instead of reloading.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            //只有列表位于顶部时，下拉刷新才被激活，否则被屏蔽
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    mSwipeLayout.setEnabled(true);
                } else {
                    mSwipeLayout.setEnabled(false);
                }
            }

        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * no_challenges提示框
     *
     * @param type 提示类型，"noLogin"为未登录
     */
    private void showTipsDialog(String type) {
        // The dialog cannot be closed by touching outside it (setCanceledOnTouchOutside false),
        // only with its OK button.
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog_warn);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_no_login, null);
        dialog.setContentView(view);

        // Only the exact string "noLogin" picks the login message; any other type shows the
        // no-in-progress text.
        if (type.equals("noLogin")) {
            ((TextView) dialog.findViewById(R.id.tv_no_data)).setText(getText(R.string.challenge_no_log));
        } else {
            ((TextView) dialog.findViewById(R.id.tv_no_data)).setText(getText(R.string.no_in_progress));
        }

        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * 抽象出来，访问网络，获取挑战列表
     */
    private void postChallenges() {

        // A new map is built for each call, so a changed id or paging value is picked up by the
        // next request.
        mapChallenges = new HashMap<String, String>();
        mapChallenges.put("uid", id);
        mapChallenges.put("limit", String.valueOf(limit));
        mapChallenges.put("size", String.valueOf(size));
        mapChallenges.put("method", "allChallenge");


        // The POST body carries the map as form parameters via getParams, and the raw response
        // text reaches onResponse.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.CHALLENGE_URL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i("methollenges====",response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Status "0" means success, and challengeArr holds the rows. Any other
                            // status shows the server's "error" text as a toast while the screen
                            // is there.
                            if (jsonObject.getString("status").equals("0")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("challengeArr");
                                Log.i("jsonArray.length()=", String.valueOf(jsonArray.length()));
                                // An empty array only shows the hint. Rows are never cleared here,
                                // so callers empty mList before calling this method.
                                if (jsonArray.length() == 0) {
                                    mNoInfo.setVisibility(View.VISIBLE);

                                } else {
                                    mNoInfo.setVisibility(View.GONE);
                                    // Each field is read with getString. A missing key throws
                                    // JSONException, which ends the loop; rows added before that
                                    // point stay in mList.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject obj = jsonArray.getJSONObject(i);
                                        ChallengeInfo.ChallengesBean challenge = new ChallengeInfo.ChallengesBean();
                                        challenge.setId(obj.getString("id"));
                                        challenge.setChallengeType(obj.getString("challengeType"));
                                        challenge.setInitiatorId(obj.getString("InitiatorId"));
                                        challenge.setInitiatorName(obj.getString("initiatorName"));
                                        challenge.setLongTime(obj.getString("longTime"));
                                        challenge.setCount(obj.getString("count"));
                                        challenge.setSurplusTime(obj.getString("surplusTime"));
                                        mList.add(challenge);
                                    }
                                    adapter.notifyDataSetChanged();
                                    // setAdapter is called after every non-empty response. The
                                    // first call is what attaches the adapter to the list at all.
                                    mListView.setAdapter(adapter);
                                }

                            } else if (getActivity() != null) {
                                Toast.makeText(getActivity(), jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            }


                        } catch (JSONException e) {
                            // If the body is not valid JSON, only a stack trace is printed and the
                            // list and hints stay as they were.
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network or HTTP failure is only logged, and the screen shows nothing
                        // new.
                        Log.e("volleyerror", "erro2");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapChallenges;

            }
        };
        // Volley delivers the listeners on the main thread, so they may touch the views directly.
        VolleySingleton.getVolleySingleton(getActivity()).addToRequestQueue(stringRequest);
    }


    @Override
    public void onRefresh() {
        // Only a logged-in user triggers a reload. The no-info hint is hidden while waiting for
        // new results. Logged out, the spinner is stopped at once.
        if (isLogin) {
            mNoInfo.setVisibility(View.GONE);
            // After 2000 ms the handler clears and reloads the list. Until then the spinner stays
            // visible and the old rows remain.
            mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
        } else {
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * listVeiw的baseAdapter适配器
     *
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        /**
         * The list argument is not stored. Every method reads the outer mList, so a clear followed
         * by notifyDataSetChanged shows at once.
         */
        private MyAdapter(Context context, List<ChallengeInfo.ChallengesBean> list) {
            //根据context上下文加载布局，上下文括号里的参数
            this.mInflater = LayoutInflater.from(context);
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
            // The row id is just the position, so it changes whenever the list is reloaded in a
            // different order.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A recycled row view keeps its ViewHolder in the tag, so findViewById runs only when
            // a row view is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_challenges_subject, null);
                holder.img = (ImageView) convertView.findViewById(R.id.iv_challenges_style);
                holder.mTitle = (TextView) convertView.findViewById(R.id.tv_challenges_title);
                holder.mCount = (TextView) convertView.findViewById(R.id.tv_challenges_count);
                holder.mTime = (TextView) convertView.findViewById(R.id.tv_challenges_time);
                holder.ll_item = (LinearLayout) convertView.findViewById(R.id.item_challenges);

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

                // The comparison is exact and case-sensitive: "daily speed" gets the speed icon
                // and title, and every other value, even "Daily Speed", gets the distance ones.
                if (challengeType.equals("daily speed")) {
                    holder.img.setImageResource(R.mipmap.challenges_speed);
                    holder.mTitle.setText(getText(R.string.challenges_by_speed) + " " + name);
                } else {
                    holder.img.setImageResource(R.mipmap.challenges_distant);
                    holder.mTitle.setText(getText(R.string.challenges_by_distance) + " " + name);
                }

                holder.mCount.setText(countNum);
                // surplusTime must be a decimal integer string. Integer.parseInt throws
                // NumberFormatException otherwise, and nothing here catches it.
                holder.mTime.setText(ChangeToHour.changeTomin(Integer.parseInt(time)));


                // The listener is set again on every bind, so a recycled row view always opens the
                // challenge it currently shows.
                holder.ll_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        cName = challengesBean.getInitiatorName();
                        Log.i("cName==",cName);

                        cid=challengesBean.getId();
                        Log.i("cidcid==",cid);

                        // Names, not ids, are compared: "00" is stored when the initiator name
                        // equals the stored user name, and "01" otherwise.
                        if (cName.equals(myName)) {
                            editor.putString(Constants.PREFERENCES_INCHALLENGE,"00");
                            editor.commit();

                        }else{
                            editor.putString(Constants.PREFERENCES_INCHALLENGE,"01");
                            editor.commit();

                        }
                        // commit writes synchronously, so the in-progress flag, the role flag and
                        // the challenge id are saved before the next screen is started.
                        editor.putBoolean(Constants.PREFERENCES_IN_PROGRESS, true);
                        editor.putString(Constants.PREFERENCES_CIDSTRING, cid);
                        editor.commit();

                        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing ranking activity in the task,
                        // closing any activities stacked above it.
                        startActivity(new Intent(getActivity(), ChallengeRankingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                });
            }

            return convertView;
        }
    }


    /**
     * Caches the row's child views; one instance is attached to each inflated row view through
     * setTag.
     */
    private static class ViewHolder {
        public ImageView img;
        public TextView mTitle;
        public TextView mCount;
        public TextView mTime;
        private LinearLayout ll_item;


    }

}
