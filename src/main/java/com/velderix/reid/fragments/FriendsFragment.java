/*
 * Shows the signed-in user's friends as a list fetched from a server by POST through Volley, with
 * a search box that lists matching users instead. View creation runs initView, then initData, then
 * initEvent; initEvent reads the login flag and user id from shared preferences and, when signed
 * in and online, loads the full list ("01") and the pending-request count that picks the messages
 * icon. Searches ("02") start from the search key, the search icon or typing, all behind the
 * processFlag gate that TimeThread reopens after two seconds. Every path clears mList, sets
 * showStyle and calls postFriends, whose reply refills mList only if showStyle still matches.
 * Pull-to-refresh reloads the full list through mHandler after a delay, and tapping a row stores
 * that friend's id and opens the detail screen.
 */
package com.velderix.reid.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.facebook.login.widget.ProfilePictureView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velderix.reid.R;
import com.velderix.reid.bean.FriendsInfo;
import com.velderix.reid.friends.SideBar;
import com.velderix.reid.friendsui.FriendsInfoActivity;
import com.velderix.reid.friendsui.MessagesActivity;
import com.velderix.reid.friendsui.SearchFriendsActivity;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.DensityUtil;
import com.velderix.reid.utils.MyApplication;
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
 * Acts as its own swipe-refresh listener and as the click listener for the two header icons and
 * the search icon.
 */
public class FriendsFragment  extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener{
    private View rootView;
    private TextView mNoFriends;
    private TextView mNoLogin;
    private ListView sortListView;
    private SideBar sideBar;
    private TextView dialog;
    /**
     * The adapter reads this field directly in getCount, getItem and getView, so it must be
     * cleared and refilled in place; assigning a new list would leave the adapter showing the old
     * one.
     */
    private List<FriendsInfo.FriendsBean> mList;
    private Handler handler;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * The what code that onRefresh sends with a delay and that mHandler matches to run the reload.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    // Bitmap
    private Bitmap bitmap;
    // 数据集
    private MyAdapter adapter;
    /**
     * Holds the array from the latest accepted reply: "friends" for the full list, "users" for a
     * search.
     */
    private JSONArray jsonArray;
    private EditText searchFriendsEt;
    private String picture_path;
    /**
     * Sent as paging parameters on every request; nothing shown here changes them, so each request
     * asks for up to 500 entries starting at 0.
     */
    private int limit=0;
    private int size=500;
    private Map<String, String> mapMessages;

    private String id;
    /**
     * "01" means the full list and "02" a search; it records the mode requested last, and
     * postFriends replies compare against it.
     */
    private String showStyle;
    /**
     * Trimmed search text of the last search request; TimeThread compares the box against it so
     * the same search is not sent twice.
     */
    private String friendName;
    private String url;
    private String methodFriends;
    private String friendId;

    private SharedPreferences preference;
    private SharedPreferences.Editor mEditor;
    private boolean isSearchClick=false;
    /**
     * Read once in initEvent and never updated afterwards, so every network action and navigation
     * check uses the value from when the view was created.
     */
    private boolean isLogin;
    /**
     * Picks the dialog text: "noLogin" shows the sign-in prompt, anything else the no-friends
     * text.
     */
    private String tipsStyle;
    /**
     * True while a search may start; setProcessFlag closes it and TimeThread opens it again two
     * seconds later.
     */
    private boolean processFlag=true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_friends, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView needs rootView's children, so it runs only once the view exists.
        initView();
    }

    private void initView() {
        TextView mTitle = rootView.findViewById(R.id.text_title);
        mTitle.setText(getText(R.string.friends_title));
        // The view with id top_back serves as the messages button (MessagesActivity in onClick)
        // and top_info as the add-friends button; postMessages later swaps the top_back icon
        // depending on pending requests.
        ImageView rightImage = rootView.findViewById(R.id.top_back);
        rightImage.setImageResource(R.mipmap.message_nodata);
        ImageView leftImage = rootView.findViewById(R.id.top_info);
        leftImage.setImageResource(R.mipmap.add_friends_btn);
        searchFriendsEt=rootView.findViewById(R.id.search_friends_et);
        // isLogin is still false until initEvent reads preferences, so a text change before then
        // does nothing.
        searchFriendsEt.addTextChangedListener(textWatcher);
        mNoFriends = rootView.findViewById(R.id.no_friends);
        mNoLogin = rootView.findViewById(R.id.no_login);
        //SideBar:显示字母的控件
        sideBar = rootView.findViewById(R.id.sidrbar);
        //dialog用来显示当前被选中的字母
        dialog = rootView.findViewById(R.id.dialog);
        //SortListView:好友列表控件
        sortListView = rootView.findViewById(R.id.lv_contact);
        mSwipeLayout = rootView.findViewById(R.id.id_swipe_ly);
        // The refresh spinner cycles through these four colours.
        mSwipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        // initEvent must follow initView, because its listeners use the views found above and it
        // creates the adapter and handler that later callbacks rely on.
        initData();
        initEvent();
    }
    private void initData() {
        //设置SideBar的子控件
        sideBar.setTextView(dialog);
    }

    private void initEvent() {
        // The editor is kept so a row tap can store the chosen friend's id.
        preference = MyApplication.preferences;
        mEditor = preference.edit();
        mSwipeLayout.setOnRefreshListener(this);
        // Created in onViewCreated on the main thread, so TimeThread's posted runnable runs there
        // and may touch views.
        handler = new Handler();
        mList = new ArrayList<>();
        // The list view gets this adapter only when the first successful friends reply arrives,
        // through setAdapter in postFriends.
        adapter = new MyAdapter(getActivity(), mList);
        rootView.findViewById(R.id.top_info).setOnClickListener(this);
        rootView.findViewById(R.id.top_back).setOnClickListener(this);
        rootView.findViewById(R.id.search_friends_iv).setOnClickListener(this);
        searchFriendsEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action is reported as handled even when nothing is sent (empty box,
                // signed out or gate closed); other actions return false so the keyboard handles
                // them normally.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(!searchFriendsEt.getText().toString().trim().isEmpty()){
                        if(isLogin) {
                            // Searches go through the processFlag gate, so repeated Search key
                            // presses within two seconds of a search are dropped rather than
                            // queued; text changed meanwhile is searched when the gate reopens.
                            if(processFlag) {
                                setProcessFlag();
                                isSearchClick=true;
                                mList.clear();
                                adapter.notifyDataSetChanged();
                                showStyle = "02";
                                postFriends(showStyle);
                                new TimeThread().start();
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        //为右侧sideBar设置字母变化监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
            }
        });

        isLogin = preference.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        // The id defaults to an empty string when absent and is sent as the "id" parameter of
        // every request.
        id = preference.getString(Constants.PREFERENCES_USERID, "");
        if(isLogin) {
            mNoLogin.setVisibility(View.GONE);
            mList.clear();
            // Both requests go out only when a network is available; otherwise a toast is shown
            // and the list stays empty until a refresh or search.
            if (DensityUtil.isNetworkAvailable(getActivity())) {
                mList.clear();
                adapter.notifyDataSetChanged();
                showStyle = "01";
                postFriends(showStyle);
                postMessages();
            } else {
                Toast.makeText(getActivity(), R.string.homefragment_check_network, Toast.LENGTH_LONG).show();
            }
        }else{
            // Signed-out users see neither hint text; a dialog explains instead.
            mNoFriends.setVisibility(View.GONE);
            mNoLogin.setVisibility(View.GONE);
            tipsStyle="noLogin";
            showTipsDialog(tipsStyle);
        }
        sortListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
               // Pull-to-refresh stays on only while the first row is at least partly visible, so
               // dragging down in a scrolled list scrolls it rather than starting a reload.
               if(firstVisibleItem==0)
               {
                   mSwipeLayout.setEnabled(true);
               }else{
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
     * Builds a modal notice from dialog_no_login whose only button closes it.
     */
    private void showTipsDialog(String tipsStyleA){
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog_warn);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(
                R.layout.dialog_no_login, null);
        dialog.setContentView(layout);
        TextView tvTip = dialog.findViewById(R.id.tv_no_data);
        if(tipsStyleA.equals("noLogin")){
            tvTip.setText(getText(R.string.challenge_no_log));
        }else{
            tvTip.setText(getText(R.string.no_friends));
        }
        View mOk = dialog.findViewById(R.id.tv_ok);
        mOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // A touch outside does not close the dialog; the OK button dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /**
     * Asks for pending friend requests (method "requestAddShow") and uses the reply only to choose
     * the header icon: an empty "friends" array gives the no-data icon, any entries the info icon.
     */
    private void postMessages(){
        url = "http://api.friends-app.example/Model/friend.php";
        mapMessages = new HashMap<String, String>();
        mapMessages.put("id",id);
        mapMessages.put("limit",String.valueOf(limit));
        mapMessages.put("size",String.valueOf(size));
        mapMessages.put("method","requestAddShow");
        // Volley calls getParams to build the form body, so the map must be filled before the
        // request is queued.
        StringRequest stringRequest=new StringRequest(Request.Method.POST, Constants.FRIEND_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(ProfilePictureView.TAG, "Messages_friend====" + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            // A status of "0" means success here and in postFriends; other
                            // statuses carry an "error" text.
                            if (object.getString("status").equals("0")) {
                                JSONArray jsonArray=object.getJSONArray("friends");
                                Log.i("jsonArray.length()=",String.valueOf(jsonArray.length()));
                                if(jsonArray.length()==0){
                                    ImageView rightImage = rootView.findViewById(R.id.top_back);
                                    rightImage.setImageResource(R.mipmap.message_nodata);
                                }else{
                                    ImageView rightImage = rootView.findViewById(R.id.top_back);
                                    rightImage.setImageResource(R.mipmap.message_info);
                                }
                            } else if (getActivity() != null) {
                                Toast.makeText(getActivity(), object.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the icon keeps whatever it showed before.
                Log.e("volleyerror","erro2");
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapMessages;
            }
        };
        VolleySingleton.getVolleySingleton(getActivity()).addToRequestQueue(stringRequest);

    }
    /**
     * "01" asks for the full list with method "search"; any other value asks with method
     * "searchFriend" and sends the trimmed box text as searchUser. A successful reply replaces
     * mList and refreshes the list view.
     */
    private void postFriends(final String showStyle){
        url = "http://api.friends-app.example/Model/friend.php";
        // Each request keeps its own map, so a later call cannot change what this one sends.
        final Map<String, String> mapFriends;
        if(showStyle.equals("01")){
            methodFriends="search";
            mapFriends = new HashMap<String, String>();
            mapFriends.put("id",id);
            mapFriends.put("limit",String.valueOf(limit));
            mapFriends.put("size",String.valueOf(size));
            mapFriends.put("method",methodFriends);
        }else{
            methodFriends="searchFriend";
            // Recorded so TimeThread can tell whether the box still holds the text that was
            // searched.
            friendName=searchFriendsEt.getText().toString().trim();
            mapFriends = new HashMap<String, String>();
            mapFriends.put("id",id);
            mapFriends.put("limit",String.valueOf(limit));
            mapFriends.put("size",String.valueOf(size));
            mapFriends.put("searchUser",friendName);
            mapFriends.put("method",methodFriends);
        }
        StringRequest stringRequest=new StringRequest(Request.Method.POST, Constants.FRIEND_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(ProfilePictureView.TAG, "FriendsInfo_s====" + response);
                        // A reply to a list or search the user has since left is not shown.
                        if (!showStyle.equals(FriendsFragment.this.showStyle)) return;
                        try {
                            JSONObject thisJson = new JSONObject(response);
                            // A status other than "0" shows the server's "error" text (unless the
                            // screen is gone); a missing key or malformed body ends up in the
                            // JSONException handler and leaves the list as it was.
                            if (thisJson.getString("status").equals("0")) {
                                if(showStyle.equals("01")) {
                                    jsonArray = thisJson.getJSONArray("friends");
                                }else{
                                    jsonArray = thisJson.getJSONArray("users");
                                }
                                // An empty array shows the no-friends hint; a non-empty one hides
                                // it.
                                if (jsonArray.length()==0)
                                {
                                    mNoFriends.setVisibility(View.VISIBLE);
                                    tipsStyle="noFriends";
                                }else {
                                    mNoFriends.setVisibility(View.GONE);
                                }
                                // The reply replaces the rows, so a reply arriving after another
                                // one does not add to its rows.
                                mList.clear();
                                for (int i=0;i<jsonArray.length();i++){
                                    // Each entry is read for its nickName, id and portraitUrl
                                    // strings.
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    FriendsInfo.FriendsBean friends = new FriendsInfo.FriendsBean();
                                    friends.setNickName(object.getString("nickName"));
                                    friends.setId(object.getString("id"));
                                    friends.setPortraitUrl(object.getString("portraitUrl"));
                                    mList.add(friends);
                                }
                                adapter.notifyDataSetChanged();
                                // Setting the adapter on every success makes sure the list view is
                                // attached to it after the first reply.
                                sortListView.setAdapter(adapter);

                            } else if (getActivity() != null) {
                                Toast.makeText(getActivity(), thisJson.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapFriends;
            }
        };
        VolleySingleton.getVolleySingleton(getActivity()).addToRequestQueue(stringRequest);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both header icons need a sign-in and show a toast otherwise; the search icon below
            // does nothing when signed out.
            case R.id.top_info:
                if(isLogin){
                    // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance
                    // of the target in the task instead of stacking a second copy.
                    startActivity(new Intent(getActivity(), SearchFriendsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }else{
                    Toast.makeText(getActivity(), R.string.challenge_no_log,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.top_back:
                if(isLogin){
                    startActivity(new Intent(getActivity(), MessagesActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }else{
                    Toast.makeText(getActivity(), R.string.challenge_no_log,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.search_friends_iv:
                if(isLogin){
                    if(processFlag) {
                        setProcessFlag();
                        isSearchClick=true;
                        mList.clear();
                        adapter.notifyDataSetChanged();
                        showStyle = "02";
                        // The field is set to "02" first, so the reply to this request passes the
                        // showStyle check in postFriends.
                        postFriends("02");
                        new TimeThread().start();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callers check processFlag first and then close the gate here before sending a search.
     */
    private synchronized void setProcessFlag(){
        processFlag=false;
    }

    // Re-enables searching two seconds after a search was started, then searches the text typed
    // while the gate was closed, so the list ends up matching the box.
    private class TimeThread extends Thread {

        @Override
        public void run() {
            try {
                // Two seconds, the length of the search gate.
                Thread.sleep(2000);
                processFlag=true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String text = searchFriendsEt.getText().toString().trim();
                        // isAdded keeps the runnable from touching the box after the fragment is
                        // detached; an empty box is skipped because clearing it already reloaded
                        // the full list, and so is text equal to the search that is still showing.
                        // The watcher is called directly so the follow-up search goes through the
                        // same gate and resets it for another two seconds.
                        if (isAdded() && !text.isEmpty() && !(showStyle.equals("02") && text.equals(friendName))) {
                            textWatcher.onTextChanged(text, 0, 0, 0);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * The reload waits two seconds through mHandler while the spinner keeps turning; signed-out
     * users only get the spinner stopped.
     */
    @Override
    public void onRefresh() {
        if(isLogin) {
            mNoFriends.setVisibility(View.GONE);
            mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2000);
        }else{
            mSwipeLayout.setRefreshing(false);
        }

    }
    /**
     * Stops the spinner right after queueing the request, so it does not wait for the reply.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case REFRESH_COMPLETE:
                    if(isLogin) {
                        mList.clear();
                        adapter.notifyDataSetChanged();
                        showStyle="01";
                        postFriends(showStyle);
                        mSwipeLayout.setRefreshing(false);
                    }
                    break;
            }
        };
    };
    /**
     * Clearing the box reloads the full list at once without the gate; non-empty text searches
     * through the gate.
     */
    private TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // The watcher reads the box itself rather than s, so TimeThread can call it with any
            // text and the current box contents are searched.
            if(searchFriendsEt.getText().toString().isEmpty()){
                if(isLogin) {
                    mList.clear();
                    showStyle="01";
                    adapter.notifyDataSetChanged();
                    postFriends(showStyle);
                }
            }else{
                if(isLogin) {
                    // Each keystroke in a non-empty box is a search attempt; with the two-second
                    // gate, typing "abc" quickly sends a search for "a" at once and one for "abc"
                    // when the gate reopens.
                    if(processFlag) {
                        setProcessFlag();
                        isSearchClick = true;
                        mList.clear();
                        adapter.notifyDataSetChanged();
                        showStyle = "02";
                        postFriends(showStyle);
                        new TimeThread().start();
                    }
                }
            }
        }
        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Rows come straight from the fragment's mList; each row shows a portrait and a nickname and
     * opens that friend's details when tapped.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        private MyAdapter(Context context, List<FriendsInfo.FriendsBean> list) {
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
            // Row ids are just positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Views are inflated only for new rows; recycled rows reuse the child views cached in
            // the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_friends_list,
                        null);
                viewHolder.logo = convertView
                        .findViewById(R.id.friends_item_logo);
                viewHolder.personName = (TextView) convertView
                        .findViewById(R.id.friends_item_name);
                viewHolder.socialItem=convertView.findViewById(R.id.social_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if(position >= 0) {
                final FriendsInfo.FriendsBean friendsBean = mList.get(position);
                picture_path = friendsBean.getPortraitUrl();
                // Shows the add_friends_logo image while loading and on failure, caches in memory
                // and on disk, and decodes as RGB_565, which takes 2 bytes per pixel instead of 4,
                // so a 100 by 100 portrait needs 20,000 bytes rather than 40,000.
                DisplayImageOptions displayImageOption = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.add_friends_logo)
                        .showImageOnFail(R.mipmap.add_friends_logo)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                // portraitUrl is appended to Constants.ABSOLUTE_URL to form the full address, so
                // the server sends it relative to that base.
                ImageLoader.getInstance().displayImage(Constants.ABSOLUTE_URL+picture_path,
                        viewHolder.logo,displayImageOption);

                String nick_name = friendsBean.getNickName();
                viewHolder.personName.setText(nick_name);
                // The listener is set on every bind and captures this position's friendsBean, so a
                // recycled row opens the friend it now shows.
                viewHolder.socialItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        friendId=friendsBean.getId();
                        // The friend id reaches FriendsInfoActivity through shared preferences,
                        // not the intent; commit writes it synchronously before startActivity
                        // runs.
                        mEditor.putString(Constants.PREFERENCES_FRIEND_ID, friendId);
                        mEditor.commit();
                        startActivity(new Intent(getActivity(), FriendsInfoActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Holds one row's child views so getView looks them up once per inflated row.
     */
    static class ViewHolder {
        public CircleImageView logo;
        public TextView personName;
        public LinearLayout socialItem;
    }
}
