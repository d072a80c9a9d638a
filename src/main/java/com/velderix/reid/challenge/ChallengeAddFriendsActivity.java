/*
 * Lets a signed-in user pick friends for a challenge: it loads rows from a server and records each
 * choice. onResume reads the login state, ids, token, challenge id and add mode from shared
 * preferences, resets the selection, and has postShowFriends load the whole friend list. Typing,
 * the search key or the search icon run a name search instead. Each query refills mList for
 * MyAdapter, whose row buttons either toggle a friend into uidString ("01" mode) or invite the
 * friend at once through postAfterAdd. strs is shared by the adapter and the click handlers so
 * that recycled rows keep each friend's state, and back or confirm store the bracketed uidString
 * in preferences.
 */
package com.velderix.reid.challenge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.velderix.reid.bean.FriendsInfo;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.VolleySingleton;
import com.velderix.reid.view.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeAddFriendsActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ChallengeAddFriendsActivity";
    private TextView mNoFriends;// 无好友时显示，有则消失
    private ListView mListView;
    private List<FriendsInfo.FriendsBean> mList;
    private MyAdapter adapter;
    /**
     * Set by row clicks in "01" mode and recomputed on every click; nothing outside that click
     * handler reads it.
     */
    private boolean isChoose = false;
    private boolean isLogin;
    private String url;
    private String method;
    private String id;
    private String addFriendType;
    private String challengeStyle;
    private String uid = "";
    /**
     * limit and size are sent unchanged with every list query as paging values; no shown code
     * changes them.
     */
    private int limit = 0;
    private int size = 500;
    private String cId;
    private String token;
    private String addUid;
    /**
     * Read once in initView, and every row's age is computed against it.
     */
    private int mYear;// get now year
    private JSONArray jsonArray;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private EditText searchFriendsEt;
    private String friendName;
    private String showStyle;//根据区分不同选择，显示不同的
    private String ageStr;
    private String picture_path;
    private Handler handler;
    /**
     * Comma-joined ids: the user's own id first, then each friend chosen in "01" mode. Back and
     * confirm store it in preferences inside brackets.
     */
    private String uidString;
    /**
     * Selection markers shared with the adapter: the user's own id with no comma, then one ",<id>"
     * entry per chosen or invited friend. Rows look for the comma form, so the user's own entry
     * never marks a row.
     */
    private List<String> strs;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Every change empties the list and sends a new query: an empty field goes back to the
        // full friend list ("01") and any text runs a name search ("02"). Unlike the search key
        // and icon, this path skips the isLogin check, and it tests emptiness before trimming, so
        // text made only of spaces sends a search for an empty name.
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (searchFriendsEt.getText().toString().isEmpty()) {
                mList.clear();
                adapter.notifyDataSetChanged();
                showStyle = "01";
                postShowFriends(showStyle);
            } else {
                mList.clear();
                adapter.notifyDataSetChanged();
                showStyle = "02";
                postShowFriends(showStyle);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_friends);
        //设置输入法弹出时窗口的调整方式
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color); //设置状态栏颜色
        MyApplication.addActivity(this);
        // initView must run first because initEvent attaches listeners to the search field that
        // initView looks up.
        initView();
        initEvent();
    }

    private void initView() {

        TextView title = (TextView) findViewById(R.id.text_title);
        title.setText(getText(R.string.challenge_friends_title));
        mNoFriends = (TextView) findViewById(R.id.no_friends);
        mListView = (ListView) findViewById(R.id.challenge_add_friends);

        searchFriendsEt = (EditText) findViewById(R.id.search_friends_et);
        searchFriendsEt.setHint(getText(R.string.challenge_friends_search));
        Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
    }

    /**
     * Creates mList, strs, the adapter and the preference editor, which onResume and the text
     * watcher use, so this must run before the first resume.
     */
    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.challenge_friends_confirm).setOnClickListener(this);
        findViewById(R.id.search_friends_iv).setOnClickListener(this);
        searchFriendsEt.addTextChangedListener(textWatcher);
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        handler = new Handler();//创建一个主线程关联的handler
        mList = new ArrayList<>();
        strs = new ArrayList<>();
        // MyAdapter ignores the list passed in and reads the activity's mList field, so clearing
        // or refilling mList is what changes the rows.
        adapter = new MyAdapter(this, mList);
        // 按下搜索键进行搜索

        searchFriendsEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed (returns true); a blank or all-space query
                // shows a toast and sends nothing, and other actions return false so default
                // handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!searchFriendsEt.getText().toString().trim().isEmpty()) {
                        if (isLogin) {
                            mList.clear();
                            adapter.notifyDataSetChanged();
                            showStyle = "02";
                            postShowFriends(showStyle);
                        }
                    } else {
                        Toast.makeText(ChallengeAddFriendsActivity.this, R.string.search_name_empty, Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                return false;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so values that other screens changed in preferences are picked up
        // on return.
        addFriendType = preferences.getString(Constants.PREFERENCES_ADDFRIENDTYPE, "01");
        challengeStyle = preferences.getString(Constants.PREFERENCES_CHALLENGETYPE, "daily distance");
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        id = preferences.getString(Constants.PREFERENCES_USERID, "");
        token = preferences.getString(Constants.PREFERENCES_TOKEN, "");
        cId = preferences.getString(Constants.PREFERENCES_CIDSTRING, "");
        // The selection starts again on every resume: strs holds only the user's own id and
        // uidString starts as that id. In "01" mode each chosen friend appends ",<id>", which
        // gives a value such as "7,12,15".
        strs.clear();
        strs.add(id);
        uidString = id;

        // While logged out no query is sent and the list keeps whatever it showed before.
        if (isLogin) {
            mList.clear();
            adapter.notifyDataSetChanged();
            showStyle = "01";
            postShowFriends(showStyle);
        }

        // Any challenge type other than "daily distance" gets the speed title.
        if (challengeStyle.equals("daily distance")) {
            TextView title = (TextView) findViewById(R.id.challenge_title);
            title.setText(getText(R.string.challenge_by_distance));
        } else {
            TextView title = (TextView) findViewById(R.id.challenge_title);
            title.setText(getText(R.string.challenge_by_speed));
        }
    }


    /**
     * In "01" mode this posts the user's uid and paging values to the challenge endpoint and reads
     * "friendArr". Any other mode posts the trimmed search text as searchUser to the friend
     * endpoint and reads "users". The url and method fields are overwritten on every call. A
     * status other than "0" shows the server's "error" text, and network errors are ignored,
     * leaving the list as the caller cleared it.
     */
    private void postShowFriends(String showStyle) {
        final Map<String, String> map = new HashMap<>();
        if (showStyle.equals("01")) {
            url = Constants.CHALLENGE_URL;
            method = "searchFriends";
            map.put("uid", id);
            map.put("limit", String.valueOf(limit));
            map.put("size", String.valueOf(size));
            map.put("method", method);
        } else {
            url = Constants.FRIEND_URL;
            method = "searchFriend";
            friendName = searchFriendsEt.getText().toString().trim();
            map.put("searchUser", friendName);
            map.put("id", id);
            map.put("limit", String.valueOf(limit));
            map.put("size", String.valueOf(size));
            map.put("method", method);
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.i("FriendsInfo_s====", s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getString("status").equals("0")) {//成功获取
                                // showStyle here is the parameter captured when the request was
                                // built, so each response is parsed for its own mode even if the
                                // field has changed since.
                                if (showStyle.equals("01")) {
                                    jsonArray = jsonObject.getJSONArray("friendArr");
                                } else {
                                    jsonArray = jsonObject.getJSONArray("users");
                                }
                                // An empty result shows the no-friends text; any rows hide it.
                                if (jsonArray.length() == 0) {
                                    mNoFriends.setVisibility(View.VISIBLE);
                                } else {
                                    mNoFriends.setVisibility(View.GONE);
                                }
                                mList.clear();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject friendJson = jsonArray.getJSONObject(i);
                                    FriendsInfo.FriendsBean friendsBean = new FriendsInfo.FriendsBean();
                                    // A row missing any of these keys throws JSONException, which
                                    // ends the loop; the catch below only prints it, and the
                                    // refresh after the loop is skipped.
                                    friendsBean.setNickName(friendJson.getString("nickName"));
                                    friendsBean.setId(friendJson.getString("id"));
                                    friendsBean.setPortraitUrl(friendJson.getString("portraitUrl"));
                                    if (showStyle.equals("01")) {
                                        friendsBean.setBirthday(friendJson.getString("birthday"));
                                    } else {
                                        // Search results put "age" in the birthday slot, and
                                        // getView reads both modes' values the same way.
                                        friendsBean.setBirthday(friendJson.getString("age"));
                                    }
                                    // The list was cleared above, so it shows only the rows of
                                    // the response that arrived last, not those of several queries.
                                    mList.add(friendsBean);
                                }
                                adapter.notifyDataSetChanged();
                                // The first successful response is where the list view receives
                                // the adapter; later calls set the same adapter again.
                                mListView.setAdapter(adapter);
                            } else {
                                Toast.makeText(ChallengeAddFriendsActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                //如果连接超时或者服务器错误等.
            }
        }) {
            // Returns this call's own map, so a later postShowFriends call cannot change what an
            // earlier request sends.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return map;
            }
        };
        VolleySingleton.getVolleySingleton(ChallengeAddFriendsActivity.this)
                .addToRequestQueue(stringRequest);

    }

    /**
     * Holds the row's child views in the row's tag so a recycled row needs no fresh findViewById
     * calls.
     */
    static class ViewHolder {
        public CircleImageView logo;
        public TextView personName;
        public TextView addTv;
        public TextView birthDay;
    }

    /**
     * Counts and items come straight from the activity's mList, and each item id is just its
     * position.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        private MyAdapter(Context context, List<FriendsInfo.FriendsBean> contentList) {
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
            // Get the data item associated with the specified position in the data set.
            //获取数据集中与指定索引对应的数据项
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Get the row id associated with the specified position in the list.
            //取在列表中与指定索引对应的行id
            return position;
        }

        //Get a View that displays the data at the specified position in the data set.
        //获取一个在数据集中指定索引的视图来显示数据
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            //如果缓存convertView为空，则需要创建View
            if (convertView == null) {
                holder = new ViewHolder();
                //根据自定义的Item布局加载布局
                convertView = mInflater.inflate(R.layout.item_add_friends_ch, null);
                holder.logo = (CircleImageView) convertView.findViewById(R.id.friends_logo);
                holder.personName = (TextView) convertView.findViewById(R.id.friends_name);
                holder.birthDay = (TextView) convertView.findViewById(R.id.friends_birthday);
                holder.addTv = (TextView) convertView.findViewById(R.id.add_friends);

                //将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // When a row view is recycled, its click listener, image and button are replaced, so
            // each row always acts on and shows the friend at its current position: a chosen
            // friend ("01") shows waiting, an invited one (other modes) no button.
            if (position >= 0) {

                final FriendsInfo.FriendsBean friendsBean = mList.get(position);
                // A friend counts as picked when strs holds ",<id>", whether chosen in "01" mode
                // or already invited in another mode.
                boolean isPicked = strs.contains("," + friendsBean.getId().trim());
                holder.addTv.setBackgroundResource(isPicked ? R.mipmap.waiting : R.mipmap.challenge_addfriend);
                holder.addTv.setVisibility(isPicked && !addFriendType.equals("01") ? View.INVISIBLE : View.VISIBLE);
                // The portrait path is relative: it is appended to Constants.ABSOLUTE_URL, with
                // the placeholder shown while loading or on failure, caching in memory and on
                // disk, and RGB_565 bitmaps using two bytes per pixel.
                picture_path = friendsBean.getPortraitUrl();
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.add_friends_logo)
                        .showImageOnFail(R.mipmap.add_friends_logo)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoader.getInstance().displayImage(Constants.ABSOLUTE_URL + picture_path, holder.logo, options);
                // A new listener is set on each bind, capturing this row's holder and friendsBean,
                // so a recycled view never acts on the friend it showed before.
                holder.addTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String chooseId = friendsBean.getId();
                        if (addFriendType.equals("01")) {

                            String s1 = "," + chooseId.trim();
                            // isChoose tells whether this row's friend is already chosen. In this
                            // branch the ",id" is appended and then every occurrence of it is
                            // removed; "\\b" keeps ",1" from matching the start of ",12".
                            isChoose = strs.contains(s1);
                            if (isChoose) {
                                holder.addTv.setBackgroundResource(R.mipmap.challenge_addfriend);
                                uidString = uidString + "," + chooseId.trim();

                                Log.i("ChallengeAddFriendsActivity", "s1--" + s1);
                                uidString = uidString.replaceAll(s1 + "\\b", "");
                                strs.remove(s1);
                                isChoose = strs.contains(s1);
                            } else {
                                strs.add(s1);
                                isChoose = strs.contains(s1);
                                uidString = uidString + "," + chooseId.trim();
                                holder.addTv.setBackgroundResource(R.mipmap.waiting);
                            }

                            Log.i(TAG, "s1--" + s1);
                            Log.i(TAG, "onClickuidString--" + uidString);
                            Log.i(TAG, "onClickuidString_strs--" + strs);


                        } else {
                            // Any mode other than "01" invites at once: the button is hidden and
                            // ",id" goes into strs so the row stays hidden after recycling, even
                            // if the request then fails.
                            holder.addTv.setVisibility(View.INVISIBLE);
                            addUid = friendsBean.getId();
                            strs.add("," + addUid.trim());
                            postAfterAdd(addUid);
                        }

                    }
                });

                String name = friendsBean.getNickName();
                String birthdayStr = friendsBean.getBirthday();
                Log.i("age55Str==", birthdayStr);
                // A birthday containing "null" is shown as the text "null". Otherwise the first
                // four characters are parsed as a year and subtracted from mYear, so a value
                // starting with the year 30 before mYear shows 30. A value shorter than four
                // characters, or not starting with digits, throws.
                if (birthdayStr.contains("null")) {
                    holder.birthDay.setText("null");
                } else {
                    int birthYear = Integer.valueOf(birthdayStr.substring(0, 4));
                    holder.birthDay.setText((mYear - birthYear) + "");
                }

                holder.personName.setText(name);


            }
            return convertView;
        }


    }

    /**
     * Back and confirm both finish the screen. The search icon sends the same query as the search
     * key but without its empty-text check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                // Back wraps uidString in brackets like confirm, so "7,12" becomes "[7,12]". The
                // result is saved whatever the add mode.
                uidString = "[" + uidString.substring(0, uidString.length()) + "]";

                editor.putString(Constants.PREFERENCES_UIDADDSTRING, uidString);
                editor.commit();
                ChallengeAddFriendsActivity.this.finish();
                break;
            case R.id.challenge_friends_confirm:
                // Other modes store nothing here, since each friend was already invited from the
                // row button.
                if (addFriendType.equals("01")) {
                    uidString = "[" + uidString.substring(0, uidString.length()) + "]";

                    Log.i("challenge_uidString---", uidString);
                    editor.putString(Constants.PREFERENCES_UIDADDSTRING, uidString);
                    // commit writes the value at once, before finish, so the next screen can read
                    // it from preferences.
                    editor.commit();
                }
                finish();
                break;
            case R.id.search_friends_iv:
                if (isLogin) {
                    mList.clear();
                    adapter.notifyDataSetChanged();
                    showStyle = "02";
                    postShowFriends(showStyle);
                }
                break;
        }

    }


    /**
     * Posts the challenge id, the token, the invited uid and the addChallenge method to
     * Constants.CHALLENGE_URL. A status of "0" shows the success toast and any other status the
     * failure toast; network errors are ignored and JSON errors only printed.
     */
    private void postAfterAdd(String afAddUid) {
        url = "http://www.scooter-app.example/App/Model/challenge.php";
        final Map<String, String> keyWordMap = new HashMap<>();
        keyWordMap.put("cid", cId);
        keyWordMap.put("token", token);
        keyWordMap.put("uid", afAddUid);
        keyWordMap.put("method", "addChallenge");
        Log.i("AfterAdd_s====", cId + "  uid " + afAddUid);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.CHALLENGE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.i("AfterAdd_s====", s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getString("status").equals("0")) {//成功获取

                                Toast.makeText(ChallengeAddFriendsActivity.this, getText(R.string.challenge_add_successfully), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ChallengeAddFriendsActivity.this, getText(R.string.challenge_add_failed), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                //如果连接超时或者服务器错误等.
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return keyWordMap;
            }
        };
        VolleySingleton.getVolleySingleton(ChallengeAddFriendsActivity.this)
                .addToRequestQueue(stringRequest);

    }


}
