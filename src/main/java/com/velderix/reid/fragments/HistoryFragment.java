/*
 * Shows the logged-in user's finished challenges in a pull-to-refresh list and lets the user open
 * or delete one. initEvent reads the login flag and credentials from shared preferences, then
 * either posts the "allEndChallenge" request or shows a not-logged-in dialog. The response appends
 * rows to mList, which the inner adapter renders. A pull-to-refresh, or a successful
 * "deleteChallenge" call, clears mList and fetches again; tapping a row writes the challenge id
 * and the user's role into preferences before opening the ranking screen. The network callbacks,
 * the Handler and the row listeners all share mList, adapter and editor, so initEvent must run
 * before any of them.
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
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.DensityUtil;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.VolleySingleton;
import com.velderix.reid.view.MySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：查看历史挑战记录
 **/
public class HistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Kept so the response callbacks can look up the click_info view long after onCreateView has
     * returned.
     */
    private View rootView;
    private ListView mListView;
    private TextView mNoInfo,mNoLogin;
    private MyAdapter adapter;
    /**
     * Backing data for the adapter; responses only append to it, so every path that refetches
     * clears it first to avoid duplicated rows.
     */
    private List<ChallengeInfo.MyRanking> mList;
    private MySwipeRefreshLayout mSwipeLayout;

    /**
     * Held in fields because Volley calls getParams when it builds the request body, after the
     * post method has returned; each new request replaces the map.
     */
    private Map<String, String> mapMyRanking,mapDelete;
    private boolean isLogin;
    private String tipsStyle;
    private String uId,token,myName;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private String deleteId;
    /**
     * Sent unchanged as the "limit" and "size" parameters on every fetch, since nothing here
     * reassigns them.
     */
    private int limit = 0,size = 500;
    private static final int REFRESH_COMPLETE = 0X110;
    /**
     * Created without a Looper argument, so it delivers on the looper of the thread that
     * constructs the fragment; it is only used to delay the refresh.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case REFRESH_COMPLETE:
                    // Clears the list before postMyRanking because the response appends; the
                    // spinner is stopped at once, not when the response arrives.
                    if (isLogin) {
                        mList.clear();
                        adapter.notifyDataSetChanged();
                        postMyRanking();
                        mSwipeLayout.setRefreshing(false);
                    }
                    break;
            }
            super.handleMessage(msg);

        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_history_record, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must come first: initEvent uses mSwipeLayout, mListView and the tip views it
        // assigns.
        initView();
        initEvent();
    }

    private void initView(){
        mListView =  (ListView) rootView.findViewById(R.id.ranking_listView);
        mNoInfo = (TextView) rootView.findViewById(R.id.no_ranking);
        mNoLogin = (TextView) rootView.findViewById(R.id.no_login);

        mSwipeLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.id_swipe_ly);
        // 设置下拉刷新时的颜色值
        mSwipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

    }
    private void initEvent(){
        preferences = MyApplication.preferences;
        editor = preferences.edit();

        mSwipeLayout.setOnRefreshListener(this);
        mList = new ArrayList<>();
        adapter = new MyAdapter(getActivity(), mList);

        // Missing keys fall back to false and empty strings, so a fresh install behaves as logged
        // out.
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        uId = preferences.getString(Constants.PREFERENCES_USERID,"");
        token = preferences.getString(Constants.PREFERENCES_TOKEN,"");
        myName = preferences.getString(Constants.PREFERENCES_USERNAME,"");
        if (isLogin){
            mNoLogin.setVisibility(View.GONE);
            mList.clear();
            adapter.notifyDataSetChanged();
            postMyRanking();
        }else {
            mNoInfo.setVisibility(View.GONE);
            mNoLogin.setVisibility(View.GONE);
            rootView.findViewById(R.id.click_info).setVisibility(View.GONE);
            tipsStyle = "noLogin";
            showTipsDialog(tipsStyle);
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list also reports 0 here, so pulling still works with no rows; below
                // the top the gesture is left to the list's scrolling.
                if (firstVisibleItem == 0) {
                    mSwipeLayout.setEnabled(true);//拉到顶部时才能触发刷新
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
    private void showTipsDialog(String tipsStyle){
        final  Dialog dialog = new Dialog(getActivity(),R.style.dialog_warn);
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_no_login, null);

        TextView mTextView = mView.findViewById(R.id.tv_no_data);
        // Any value other than "noLogin" shows the no-history text; only "noLogin" is passed in
        // this class.
        if (tipsStyle.equals("noLogin")){
            mTextView.setText(getText(R.string.challenge_no_log));
        }else {
            mTextView.setText(getText(R.string.no_history_record));
        }
        mView.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(mView);
        // Touches outside the dialog don't close it, so the OK button is the intended way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void postMyRanking(){
        mapMyRanking = new HashMap<>();
        mapMyRanking.put("uid", uId);
        mapMyRanking.put("limit",String.valueOf(limit));
        mapMyRanking.put("size",String.valueOf(size));
        mapMyRanking.put("method", "allEndChallenge");
        StringRequest rankingRequest = new StringRequest(Request.Method.POST, Constants.CHALLENGE_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("allEndChallenge====",response );
                try {
                    JSONObject object = new JSONObject(response);
                    // A status of "0" means success; any other status shows the server's "error"
                    // text, but only while the fragment still has an activity.
                    if (object.getString("status").equals("0")) {
                        JSONArray jsonArray = object.getJSONArray("challengeArr");
                        // An empty array shows the no_ranking text and leaves the adapter as it
                        // was.
                        if ( jsonArray.length() == 0 ){
                            mNoInfo.setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.click_info).setVisibility(View.GONE);
                        }else {
                            mNoInfo.setVisibility(View.GONE);
                            rootView.findViewById(R.id.click_info).setVisibility(View.GONE);
                            // getString throws if a key is absent, which ends the loop early: rows
                            // added so far stay in mList, but the notify and setAdapter calls are
                            // skipped, so they appear only on a later notify.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                ChallengeInfo.MyRanking myRanking = new ChallengeInfo.MyRanking();
                                String initiatorName = jsonObject.getString("initiatorName");
                                myRanking.setName(initiatorName);
                                String challengeId = jsonObject.getString("id");
                                myRanking.setCid(challengeId);
                                String challengeType = jsonObject.getString("challengeType");
                                myRanking.setChallengeType(challengeType);
                                // Kept as a string; getView later parses it as seconds since the
                                // epoch.
                                String createTime = jsonObject.getString("createTime");
                                myRanking.setCreateTime(createTime);
                                String originRanking = jsonObject.getString("ranking");
                                myRanking.setRanking(originRanking);
                                mList.add(myRanking);
                            }
                            adapter.notifyDataSetChanged();
                            // The adapter is first attached here, on the first non-empty response,
                            // and re-attached on each later one.
                            mListView.setAdapter(adapter);
                        }

                }else if (getActivity() != null) {
                        String error = object.getString("error");
                        Toast.makeText(getActivity(),error , Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Failures are only logged; the list stays as it was cleared and no message is
                // shown.
                Log.e("volleyerror", "erro2");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Returns the map built by the most recent postMyRanking call.
                return mapMyRanking;
            }
        };

        VolleySingleton.getVolleySingleton(getActivity()).addToRequestQueue(rankingRequest);
    }

    @Override
    public void onRefresh() {
        if (isLogin){
            // Nothing is posted when logged out, so the else branch turns the refresh spinner off
            // in that state.
            mNoInfo.setVisibility(View.GONE);
            // Nothing is posted when logged out, so the else branch turns the refresh spinner
            // off in that state.
            mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
        }else {
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip the findViewById calls.
     */
    private static class ViewHolder {
        public ImageView img,item_rank_bg;
        public TextView  itemName,itemTime,itemRank;
        public LinearLayout rankingItem;
    }


    /**
     * Renders mList rows; a tap opens the ranking screen and a long press offers deletion.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        /**
         * The list argument is not stored; count and items always come from the fragment's mList
         * field.
         */
        private MyAdapter(Context context, List<ChallengeInfo.MyRanking> list) {
            mInflater = LayoutInflater.from(context);

        }
        @Override
        public int getCount() {
            //How many items are in the data set represented by this Adapter.
            return mList.size();
        }
        @Override
        public Object getItem(int position) {
            //Get the data item associated with the specified position in the data set.
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            //Get the row id associated with the specified position in the list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            //Get a View that displays the data at the specified position in the data set.
            ViewHolder holder = null;
            // A null convertView means no recycled row is available, so one is inflated and its
            // holder stored; otherwise the existing holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                //Inflate a new view hierarchy from the specified xml resource.
                convertView = mInflater.inflate(R.layout.item_my_ranking_list, null);
                holder.img = (ImageView) convertView.findViewById(R.id.ranking_item_logo);
                holder.item_rank_bg = (ImageView) convertView.findViewById(R.id.item_rank_bg);
                holder.itemName = (TextView) convertView.findViewById(R.id.ranking_item_name);
                holder.itemTime = (TextView) convertView.findViewById(R.id.ranking_item_time);
                holder.itemRank = (TextView) convertView.findViewById(R.id.ranking_item_rank);
                holder.rankingItem = (LinearLayout) convertView.findViewById(R.id.ranking_item);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position >= 0){
                final ChallengeInfo.MyRanking myRanking = mList.get(position);
                String type = myRanking.getChallengeType();
                String cName = myRanking.getName();
                String showTime = myRanking.getCreateTime();
                // Converts seconds to milliseconds, e.g. "120" becomes 120000; a value that is not
                // an integer, such as "null", throws NumberFormatException here.
                long challengeCreateTime = Long.parseLong(showTime) * 1000L;
                String originRanking = myRanking.getRanking();
                // Only the exact type "daily distance" gets the distance label and icon; every
                // other type is shown as a speed challenge.
                if (type.equals("daily distance")){
                    holder.itemName.setText(getText(R.string.challenge_by_distance) + cName);
                    holder.img.setImageResource(R.mipmap.challenges_distant);
                }else {
                    holder.itemName.setText(getText(R.string.challenge_by_speed) + cName);
                    holder.img.setImageResource(R.mipmap.challenges_speed);
                }
                String mTitle = getText(R.string.profile_birthday) + " " + DensityUtil.getDateToString(challengeCreateTime);//显示的时间格式转换
                holder.itemTime.setText(mTitle);
                // getString turns a JSON null into the text "null"; that case is displayed as "2",
                // and any other value is displayed as received.
                if (originRanking.equals("null")){
                    holder.itemRank.setText("2");
                }else {
                    holder.itemRank.setText(originRanking);
                }
                // For rank "1" the number is made transparent so only the ranking_one artwork
                // shows; every other rank shows black text on the normal background.
                if (originRanking.equals("1")){
                    holder.itemRank.setTextColor(getResources().getColor(R.color.transparent));
                    holder.item_rank_bg.setImageResource(R.mipmap.ranking_one);
                }else {
                    holder.itemRank.setTextColor(getResources().getColor(R.color.text_black));
                    holder.item_rank_bg.setImageResource(R.mipmap.ranking_normal);
                }
                // Listeners are set again on every bind so a recycled row acts on the item it now
                // shows, not the one it was inflated for.
                holder.rankingItem.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        deleteId = myRanking.getCid();
                        showDeleteChallenge(deleteId);
                        // Returning true consumes the long press, so the ordinary click listener
                        // does not also fire.
                        return true;
                    }
                });
                holder.rankingItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String cName = myRanking.getName();
                        Log.i("cName==",cName);
                        String cid = myRanking.getCid();
                        Log.i("cidcid==",cid);
                        // Compares the initiator name with the stored user name: equal stores "00"
                        // (started by this user), otherwise "01" (joined).
                        if (cName.equals(myName)){
                            //我发起的活动
                            editor.putString(Constants.PREFERENCES_INCHALLENGE,"00");
                            editor.commit();
                        }else {
                            editor.putString(Constants.PREFERENCES_INCHALLENGE,"01");
                            editor.commit();
                            //参与的活动
                        }
                        // The ranking screen reads these keys, so they are committed before the
                        // activity is started.
                        editor.putBoolean(Constants.PREFERENCES_IN_PROGRESS,false);
                        editor.putString(Constants.PREFERENCES_CIDSTRING,cid);
                        editor.commit();
                        Intent intent = new Intent(getActivity(), ChallengeRankingActivity.class);
                        // CLEAR_TOP makes an existing ChallengeRankingActivity instance in the
                        // task the top, removing the activities above it, instead of stacking a
                        // second copy on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
            }

            return convertView;
        }

    }
    /**
     * Confirms deletion of the given challenge id; only the OK button sends the request, while
     * cancel just closes the dialog.
     */
    private void showDeleteChallenge(final String deleteId){
        final  Dialog dialog = new Dialog(getActivity(),R.style.dialog_warn);
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm, null);
        TextView mTextView = (TextView) mView.findViewById(R.id.tv_speed_value);
        mTextView.setText(getText(R.string.challenge_delete));
        mView.findViewById(R.id.blt_set_cancle_fix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        mView.findViewById(R.id.blt_set_ok_fix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is queued before the dialog closes; the list refresh happens later
                // in the response callback.
                postDelete(deleteId);
                dialog.dismiss();

            }
        });
        dialog.setContentView(mView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /**
     * Authenticates with the stored token rather than the user id; on success the list is rebuilt
     * from the server instead of just removing the row locally.
     */
    private void postDelete(final String challengeId){
        mapDelete = new HashMap<>();
        mapDelete.put("cid", challengeId);
        mapDelete.put("token", token);
        mapDelete.put("method", "deleteChallenge");
        StringRequest deleteRequest = new StringRequest(Request.Method.POST,Constants.CHALLENGE_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("postQuit_s===",response);
                try {
                    JSONObject object = new JSONObject(response);
                    // Only status "0" triggers the clear, refetch and toast; any other status, or
                    // a parse error, leaves the list untouched with no message.
                    if (object.getString("status").equals("0")) {
                        mList.clear();
                        adapter.notifyDataSetChanged();
                        postMyRanking();
                        Toast.makeText(getActivity(),R.string.challenge_delete_succeed,Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network failures are only logged, so the row stays in the list.
                Log.e("volleyerror", "erro2");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Returns the map built by the most recent postDelete call.
                return mapDelete;
            }
        };

        VolleySingleton.getVolleySingleton(getActivity()).addToRequestQueue(deleteRequest);
    }
}
