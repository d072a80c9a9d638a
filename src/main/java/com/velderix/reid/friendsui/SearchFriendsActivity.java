/*
 * Lets a logged-in user search other users by name over HTTP, send friend requests from the result
 * rows, and pass the phone's contacts to ContactsActivity. Typing, the search icon and the
 * keyboard's search action all call postUserName, whose Volley response refills mList and attaches
 * MyAdapter, which draws each row from that same list. A row's add button sets the shared friendId
 * field before postAddFriend posts it. User id, token and login state are re-read from
 * MyApplication's preferences in onResume, and the icon and keyboard searches are rate-limited by
 * processFlag, which TimeThread resets two seconds later.
 */
package com.velderix.reid.friendsui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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

/**
 * Implements OnClickListener so the back, search icon and contacts views all route to onClick,
 * which tells them apart by view id.
 */
public class SearchFriendsActivity extends Activity implements View.OnClickListener{
    private static final String TAG="AddFriendsActivity";
   private EditText searchFriendsEt;
    private ListView mListView;
    /**
     * Rows currently shown; MyAdapter reads this field directly, so every change must be made on
     * the main thread and followed by notifyDataSetChanged.
     */
    private List<FriendsInfo.SearchBean> mList;
    private MyAdapter adapter;
    /**
     * Filled from preferences in onResume; token goes with friend requests, id with searches.
     */
    private String token;
    private String id;
    private String url;
    private String url01;
    /**
     * Carries the chosen user to postAddFriend, which reads it while building its parameters; both
     * getView and the add button write it.
     */
    private String friendId;
    /**
     * Checked only by the search icon and keyboard search paths; the text watcher does not consult
     * it.
     */
    private boolean isLogin;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String picture_path;
    private Handler handler;
    private String searchValue;
    private SpannableString etHint;
    private String searchFriendsType;
    private String friendName;
    /**
     * Sent with every search as limit=0 and size=500; nothing here changes them.
     */
    private int limit=0;
    private int size=500;
    private String inContacts;
    private boolean isSearchClick=false;

    /**
     * True while an icon or keyboard search may start; cleared when one starts and set back by
     * TimeThread after 2000 ms, so a second tap within two seconds is ignored.
     */
    private boolean processFlag=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friends);
        SystemUtility.setWindowStatusBarColor(SearchFriendsActivity.this, R.color.top_bg_color);
        initView();
        initEvent();
    }
    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.text_title);
        tvTitle.setText(getText(R.string.add_friends_title));
         searchFriendsEt = (EditText) findViewById(R.id.search_friends_et);
         mListView = (ListView) findViewById(R.id.add_friends_listView);
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);

        findViewById(R.id.search_friends_iv).setOnClickListener(this);
        findViewById(R.id.contacts).setOnClickListener(this);

        preferences = MyApplication.preferences;
        // Single editor used for the contacts handoff in onClick.
        editor = preferences.edit();

        etHint = new SpannableString(getText(R.string.add_friends_username));
         searchFriendsEt.setHint(etHint);
         searchFriendsEt.addTextChangedListener(textWatcher);

        handler = new Handler();

        mList = new ArrayList<FriendsInfo.SearchBean>();

        // Created here but attached to mListView only in postUserName, once a non-empty result
        // arrives.
        adapter = new MyAdapter(SearchFriendsActivity.this,mList);
        searchFriendsEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the search action is consumed; returning true stops the keyboard's default
                // handling, while other actions return false.
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    if(!searchFriendsEt.getText().toString().trim().isEmpty()){
                        if(isLogin){

                            if(DensityUtil.isNetworkAvailable(SearchFriendsActivity.this)){
                                // Same gate as the search icon: one request per two-second window.
                                if(processFlag){
                                    setProcessFlag();
                                    isSearchClick=true;
                                    // Old rows are cleared before the request so they do not stay
                                    // visible while the reply is pending.
                                    mList.clear();
                                    adapter.notifyDataSetChanged();
                                    postUserName();
                                    new TimeThread().start();
                                }
                            }else{
                                Toast.makeText(SearchFriendsActivity.this,R.string.homefragment_check_network, Toast.LENGTH_LONG).show();
                            }
                        }
                    }else{
                        mList.clear();
                        adapter.notifyDataSetChanged();
                        showTipsDialog("noName");
                    }
                    return true;
                }
                return false;
            }
        });

    }
    /**
     * "noLogin" selects the login message; any other value, including the "noName" passed in this
     * file, shows the empty-name message. Outside touches are ignored, so the OK button or the
     * back key closes it.
     */
    private void  showTipsDialog(String type){
        final Dialog dialog =new Dialog(SearchFriendsActivity.this, R.style.dialog_warn);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_no_login, null);
        dialog.setContentView(view);
        if(type.equals("noLogin")){
            ((TextView) dialog.findViewById(R.id.tv_no_data)).setText(getText(R.string.no_login));
        }else{
        ((TextView) dialog.findViewById(R.id.tv_no_data)).setText(getText(R.string.search_name_empty));
        }
        TextView yes = (TextView) dialog.findViewById(R.id.tv_ok);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }



    /**
     * Read on every resume rather than once in onCreate, so a login made on another screen takes
     * effect on return; missing keys yield empty strings and false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        id = preferences.getString(Constants.PREFERENCES_USERID,"");
        token=preferences.getString(Constants.PREFERENCES_TOKEN,"");
        isLogin=preferences.getBoolean(Constants.PREFERENCES_ISLOGIN,false);
    }

    /**
     * Only ever sets false; TimeThread is what sets it back to true.
     */
    private synchronized void setProcessFlag() {
        processFlag = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.top_back:
               finish();
                break;
            case R.id.search_friends_iv:
                // Same checks and order as the keyboard search action in initEvent.
                if(!searchFriendsEt.getText().toString().trim().isEmpty()) {

                    if(isLogin){

                        if(DensityUtil.isNetworkAvailable(SearchFriendsActivity.this)){
                            if(processFlag){
                                setProcessFlag();
                                isSearchClick=true;
                                mList.clear();
                                adapter.notifyDataSetChanged();
                                postUserName();
                                new TimeThread().start();
                            }
                        }else{
                            Toast.makeText(SearchFriendsActivity.this,R.string.homefragment_check_network, Toast.LENGTH_LONG).show();
                        }
                    }
                }else{
                    mList.clear();
                    adapter.notifyDataSetChanged();
                    showTipsDialog("noName");
                }
                break;
            case R.id.contacts:
                // Without READ_CONTACTS it only requests the permission with request code 1 and
                // stops; contacts are read on a later tap once it is granted.
                if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
                    break;
                }
                editor.putString(Constants.PREFERENCES_CONTACTS_STRING, readContacts());
                inContacts="01";
                editor.putString(Constants.PREFERENCES_IN_CONTACTS,inContacts);
                // commit writes synchronously, so both values are stored before ContactsActivity
                // is started.
                editor.commit();
                // If a ContactsActivity is already in the task, the activities above it are
                // finished rather than a second copy being stacked on top.
                Intent intent=new Intent(this,ContactsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                break;
        }
    }

    /* The phone's contacts as ContactsActivity reads them: "null" and then ,"name":"phone" per number */
    private String readContacts() {
        // Worked example: phone rows (Ann, 123) and (Bo, 45) give null,"Ann":"123","Bo":"45".
        String contacts = null;
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The query returns one row per phone number, so a contact with two numbers
                // produces two entries with the same name.
                contacts = contacts + ",\"" + cursor.getString(0) + "\":\"" + cursor.getString(1) + "\"";
            }
            cursor.close();
        }
        // With a null cursor or no rows, contacts is still null and String.valueOf returns the
        // text "null".
        return String.valueOf(contacts);
    }

    /* Re-runs the search each time the input text changes */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change sends a new request without the processFlag gate; an empty or all-space
            // field only clears the list.
            if(searchFriendsEt.getText().toString().trim().isEmpty()){
                 mList.clear();
                 adapter.notifyDataSetChanged();
            }else{
                if(DensityUtil.isNetworkAvailable(SearchFriendsActivity.this)){
                    mList.clear();
                    adapter.notifyDataSetChanged();
                    postUserName();
                }else{
                    Toast.makeText(SearchFriendsActivity.this,R.string.homefragment_check_network, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Background thread that reopens processFlag after a fixed 2000 ms sleep.
     */
    private class TimeThread extends Thread{
        @Override
        public void run() {
            try{
                sleep(2000);
                processFlag = true;

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Posts the trimmed field text with the user id and paging values, then replaces mList with
     * the returned users.
     */
    private void postUserName(){

        friendName = searchFriendsEt.getText().toString().trim();
        url="http://www.scooter-app.example/App/Model/friend.php";

        // Final because the anonymous request reads it later in getParams.
        final Map<String, String> mapSearch = new HashMap<String, String>();
        mapSearch.put("id",id);
        mapSearch.put("limit",String.valueOf(limit));
        mapSearch.put("size",String.valueOf(size));
        mapSearch.put("searchUser",friendName);
        mapSearch.put("method","searchAddUser");
        Log.i(TAG,"SearchFriends===="+friendName);
        // Posted as form fields to Constants.FRIEND_URL; Volley runs these listeners on the main
        // thread, so mList and the toasts can be touched here.
        StringRequest request=new StringRequest(Request.Method.POST, Constants.FRIEND_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG,"SearchFriends===="+response);
                try {
                    JSONObject jsonobject = new JSONObject(response);
                    // A status of "0" means the users array is read; any other status shows the
                    // server's error text.
                    if(jsonobject.getString("status").equals("0")){

                        JSONArray jsonArray=jsonobject.getJSONArray("users");
                        Log.i(TAG,"SearchFriends_length===="+jsonArray.length());
                        // With no users only a toast appears; the list stays as the caller left
                        // it, already cleared.
                        if(jsonArray.length()<=0){
                            Toast.makeText(SearchFriendsActivity.this,R.string.no_results, Toast.LENGTH_SHORT).show();
                        }else{
                            // Cleared again so the list holds only this reply, even if another
                            // reply was added after the caller cleared it.
                            mList.clear();
                            for(int i=0;i<jsonArray.length();i++){

                                JSONObject jsonObject=jsonArray.getJSONObject(i);
                                FriendsInfo.SearchBean bean=new FriendsInfo.SearchBean();
                                // getString throws JSONException when a key is missing, which ends
                                // parsing in the catch below before notifyDataSetChanged runs.
                                bean.setId(jsonObject.getString("id"));
                               bean.setEmail(jsonObject.getString("email"));
                                bean.setNickName(jsonObject.getString("nickName"));
                                bean.setPortraitUrl(jsonObject.getString("portraitUrl"));
                                bean.setFriendStatus(jsonObject.getString("friendStatus"));
                                mList.add(bean);
                            }
                            adapter.notifyDataSetChanged();
                            // setAdapter also resets the list view's scroll position, so each
                            // result set starts at the top.
                            mListView.setAdapter(adapter);
                        }
                    }else{
                        Toast.makeText(SearchFriendsActivity.this,jsonobject.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapSearch;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(request);
    }
    /**
     * Sends a friend request for the current friendId with the token; success shows a
     * confirmation, a non-"0" status shows the server's error text, and a network failure shows
     * the check-network message.
     */
    private void postAddFriend(){
        url01="http://www.scooter-app.example/App/Model/friend.php";

        final Map<String, String> mapAddFriend = new HashMap<String, String>();
        mapAddFriend.put("token", token);
        mapAddFriend.put("friendId", friendId);
        mapAddFriend.put("method", "requestAdd");
        Log.i("AddFriend_post==", friendId + " " + "requestAdd");
        StringRequest request = new StringRequest(Request.Method.POST, Constants.FRIEND_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "bbb_AddFriend====" + response);
                try {
                    JSONObject jsonobject = new JSONObject(response);
                    if (jsonobject.getString("status").equals("0")) {
                        Toast.makeText(SearchFriendsActivity.this, R.string.search_friends_succeed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SearchFriendsActivity.this, jsonobject.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SearchFriendsActivity.this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapAddFriend;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(request);
    }
    /**
     * Binds each SearchBean in mList to a row showing portrait, nickname and an add or status
     * icon.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        private MyAdapter(Context context, List<FriendsInfo.SearchBean> list) {
            // 根据context上下文加载布局
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Counts the activity's mList, the same list postUserName fills.
         */
        @Override
        public int getCount() {
            // 返回数组的长度
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id refers to different users after each new search.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = null;
            final ViewHolder holder;
            // A row is inflated only when no recycled view is offered; its child views are cached
            // in a ViewHolder tag so recycled rows skip findViewById.
            if (convertView == null) {
                //holder自定义的类，包括ImageView的对象和TextView的对象
                holder = new ViewHolder();
                v = mInflater.inflate(R.layout.item_add_friends, null);
                holder.img = (CircleImageView) v.findViewById(R.id.add_friends_logo);
                holder.title = (TextView) v.findViewById(R.id.add_friends_name);
                holder.mEmail = (TextView) v.findViewById(R.id.add_friends_email);
                holder.addIv=(ImageView) v.findViewById(R.id.add_friends_iv);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }
            if(position>=0){

                final FriendsInfo.SearchBean bean=mList.get(position);
                picture_path=bean.getPortraitUrl();
                // Shows the default logo while loading and on failure, caches in memory and on
                // disk, and decodes as RGB_565, which uses 2 bytes per pixel instead of 4.
                DisplayImageOptions imageLoaderOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.add_friends_logo)
                        .showImageOnFail(R.mipmap.add_friends_logo)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                // portraitUrl is appended to Constants.ABSOLUTE_URL, so the server returns a path
                // relative to that base.
                ImageLoader.getInstance().displayImage(Constants.ABSOLUTE_URL+picture_path, holder.img, imageLoaderOptions);

                String title=bean.getNickName();
                String mail=bean.getEmail();
                final String friendStatus=bean.getFriendStatus();
                Log.i(TAG,"friendStatus=="+friendStatus);
                // Every branch sets both icon and clickability because a recycled row still
                // carries the previous row's state; "1" shows the waiting icon, "3" the friends
                // icon, anything else the add button.
                if(friendStatus.equals("1")) {
                    holder.addIv.setImageResource(R.mipmap.waiting);
                    // A recycled view may still hold an earlier row's listener; setting it
                    // unclickable keeps that listener from firing.
                    holder.addIv.setClickable(false);
                }else if(friendStatus.equals("3")){
                    holder.addIv.setImageResource(R.mipmap.friends);
                    holder.addIv.setClickable(false);
                }else{
                    holder.addIv.setImageResource(R.mipmap.add_friends_iv);
                    holder.addIv.setClickable(true);
                    holder.addIv.setTag(position);
                    // setOnClickListener also makes the view clickable, matching the
                    // setClickable(true) above.
                    holder.addIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // friendId must be set before postAddFriend, which reads the field to
                            // build its request.
                            friendId=bean.getId();
                            postAddFriend();
                            // The icon switches to waiting as soon as the request is queued,
                            // before any reply arrives.
                            holder.addIv.setImageResource(R.mipmap.waiting);
                            holder.addIv.setClickable(false);

                        }
                    });
                }
                holder.title.setText(title);
                // The email text is still set but the view is hidden, so only the nickname shows.
                holder.mEmail.setVisibility(View.GONE);
                holder.mEmail.setText(mail);
                friendId=bean.getId();
            }
            return v;
        }

    }
    /**
     * Per-row cache of child views, stored as the row view's tag by getView.
     */
    static class ViewHolder {
        public CircleImageView img;
        public TextView title;
        public TextView mEmail;
        public ImageView addIv;
    }
}
