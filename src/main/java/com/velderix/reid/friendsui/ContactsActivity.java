/*
 * Shows the phone's contacts split into two lists sent back by the friends server: people already
 * registered, who can get a friend request, and people not registered, who can be invited by SMS.
 * Each onResume reads the user id, token, login flag and a stored contacts string from the app's
 * shared preferences. When the user is logged in and online, it clears both lists and posts the
 * contacts through postMyContacts. The response fills mList and mList01, which MyAdapter and
 * MyAdapter01 read directly as the activity's fields. A tap on Add sets addId and calls
 * postAddFriend, and a tap on Share passes the number to sendSMS.
 */
package com.velderix.reid.friendsui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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
 * 通讯录
 */

public class ContactsActivity extends Activity implements View.OnClickListener {

    /**邀请好友*/
    private ListView mListView01;
    /**
     * Rows for contacts who are not registered; MyAdapter01 reads this field directly.
     */
    private List<FriendsInfo.PhonesBean> mList01;
    /**
     * Form parameters for the contacts post; rebuilt on each call and handed to Volley through
     * getParams.
     */
    private Map<String,String> map;
    private String url,method;
    private String id, phoneNo;
    private MyAdapter01 adapter01;
    private SharedPreferences preferences;
    private String contactsString,token;
    /**
     * Both flags are read again on every onResume, so they reflect the latest login state and
     * connectivity.
     */
    private boolean isLogin,isNetUse;
    private Handler handler01;
    private JSONArray jsonArrayPhones;
    private String url01;
    private String addId;
    private String inContacts;

    /**已注册用户*/
    private ListView mListView;
    /**
     * Rows for registered contacts; MyAdapter reads this field, not the list passed to its
     * constructor.
     */
    private List<FriendsInfo.FriendsBean> mList;
    private MyAdapter adapter;
    private Handler handler;
    private JSONArray jsonArrayUserArr;
    private int limit = 0,size=10;
    private String picture_path;

    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color); //设置沉浸式状态栏
        // The shared preferences are taken here, before the first onResume reads from them.
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        initView();
        initEvent();
    }

    private void initView() {
        TextView titleText = (TextView) findViewById(R.id.text_title);
        titleText.setText(getText(R.string.contacts_title));
        mListView = (ListView) findViewById(R.id.has_sign_listView);
        mListView01 = (ListView) findViewById(R.id.no_sign_listView);
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        handler = new Handler();
        handler01 = new Handler();
        // The lists and adapters are created once; each refresh clears and refills these same list
        // objects, so the adapters never need replacing.
        mList = new ArrayList<>();
        mList01 = new ArrayList<>();
        adapter = new MyAdapter(this,mList);
        adapter01 = new MyAdapter01(this,mList01);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //获取到监听到的联系人
        inContacts = preferences.getString(Constants.PREFERENCES_IN_CONTACTS, "01");
        //用户id信息
        id = preferences.getString(Constants.PREFERENCES_USERID, "");
        // The token is only sent by postAddFriend; the contacts post identifies the user by id
        // instead.
        token = preferences.getString(Constants.PREFERENCES_TOKEN, "");
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        //获取到系统中所有联系人的数据
        contactsString = preferences.getString(Constants.PREFERENCES_CONTACTS_STRING, "");

        //检查网络连接
        isNetUse = DensityUtil.isNetworkAvailable(this);
        //获取到联系人数据传给服务器
        if (isLogin && !contactsString.equals("null")){
            // This runs on every resume, including a return from the SMS app, so the lists are
            // fetched again each time. The check also passes when no contacts string was stored,
            // because the default is "" and not "null"; postMyContacts then sends that empty
            // string.
            if (isNetUse) {
                // Clearing first keeps the response, which only appends, from duplicating rows of
                // the previous fetch.
                mList.clear();
                mList01.clear();
                adapter.notifyDataSetChanged();
                adapter01.notifyDataSetChanged();
                postMyContacts();
            } else {
                // Offline, nothing is fetched and the lists keep whatever they held.
                Toast.makeText(this, R.string.homefragment_check_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //将手机联系人数据传给服务器
    private void postMyContacts() {
        String subString1;  //用来存储从变量中得到的联系人的JSON串
        //将字符串修改符合服务器接口要求的JSON串
        if (contactsString.length() != 0) {
            // The first five chars are dropped and the rest wrapped in braces: a 12-char string
            // keeps its last 7 chars and becomes 9 chars long. A string of exactly 5 chars becomes
            // "{}", and a non-empty string shorter than 5 throws StringIndexOutOfBoundsException.
            subString1 = contactsString.substring(5, contactsString.length());
            // Only the field is rewritten; onResume reloads it from preferences, so the wrapping
            // is not applied twice across resumes.
            contactsString = "{" + subString1 + "}";
        }
        url = "http://www.friends-api.example/api/Model/friend.php";
        method = "addFriendPhone";
        map = new HashMap<>();
        map.put("id", id);
        map.put("Phones", contactsString);
        map.put("method", method);
        Log.i("Contacts_length====",contactsString.length()+"");
        Log.i("Contacts_id====", id+"  contactsString=="+contactsString+"  method=="+method);

        // Volley delivers this listener on the main thread, so it can update the lists and views
        // directly.
        StringRequest request = new StringRequest(Request.Method.POST, Constants.FRIEND_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("Contacts_s====",s);
                JSONObject json;
                try {
                    json = new JSONObject(s);
                    // Status "0" means success; any other status shows the server's "error" text.
                    if (json.getString("status").equals("0")) {
                        //处理已注册用户的信息
                        jsonArrayUserArr = json.getJSONArray("userArr");
                        Log.i("Contacts_s====",json.getJSONArray("userArr").length()+"");
                        if (json.getJSONArray("userArr").length() > 0) {
                            // Each object must carry id, name, phone, friendStatus and
                            // portraitUrl. A missing key throws JSONException, which skips the
                            // notify and setAdapter below, so rows added so far sit in mList
                            // without being shown.
                            for (int i = 0; i < jsonArrayUserArr.length(); i++) {
                                JSONObject jsonlistdata = jsonArrayUserArr.getJSONObject(i);
                                FriendsInfo.FriendsBean bean = new FriendsInfo.FriendsBean();
                                bean.setId(jsonlistdata.getString("id"));
                                bean.setNickName(jsonlistdata.getString("name"));
                                bean.setPhone(jsonlistdata.getString("phone"));
                                bean.setFriendStatus(jsonlistdata.getString("friendStatus"));
                                bean.setPortraitUrl(jsonlistdata.getString("portraitUrl"));
                                mList.add(bean);
                            }
                            adapter.notifyDataSetChanged();
                            // The adapter is attached only here, after the first response with
                            // users; until then the list view has no adapter.
                            mListView.setAdapter(adapter);
                        } else {
                            // An empty userArr hides the registered list.
                            mListView.setVisibility(View.GONE);
                        }

                        //获取到未注册用户的信息
                        jsonArrayPhones = json.getJSONArray("Phones");
                        // An empty Phones array leaves the invitation list view as it was, with no
                        // adapter change.
                        if (jsonArrayPhones.length() > 0) {
                            for (int j = 0; j < jsonArrayPhones.length(); j++) {
                                JSONObject jsonUnReg = jsonArrayPhones.getJSONObject(j);
                                FriendsInfo.PhonesBean bean01 = new FriendsInfo.PhonesBean();
                                bean01.setNickName(jsonUnReg.getString("nickName"));
                                bean01.setPhone(jsonUnReg.getString("phone"));
                                mList01.add(bean01);
                            }
                            adapter01.notifyDataSetChanged();
                            mListView01.setAdapter(adapter01);
                        }
                    } else {
                        // A failed status hides only the invitation list; the registered list
                        // keeps its last state.
                        mListView01.setVisibility(View.GONE);
                        //noinspection ResourceType
                        Toast.makeText(ContactsActivity.this, json.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON errors are only logged, with no message to the user.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network and HTTP failures are ignored, so the lists stay as cleared by onResume and
            // no message appears.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }){
            // Volley calls this to build the POST form body from map.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //传递的参数
                return map;
            }
        };
        // The request joins the queue kept by VolleySingleton and runs asynchronously.
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(request);
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view that registers this activity as its listener, so any
        // click here finishes the screen.
        finish();
    }

    //调用发送短信的方法
    private void sendSMS(String smsBody, String phoneNo) {
        Uri smsToUri = Uri.parse("smsto:" + phoneNo);
        // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number, and
        // sms_body prefills the text; the user still sends it there.
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", smsBody);
        startActivity(intent);
        // The invitation list is emptied at once; the next onResume fetches it again when the user
        // comes back.
        mList01.clear();
        adapter01.notifyDataSetChanged();
    }

    /**
     * 下面是添加好友
     */
    //上传添加好友请求到网络上
    private void postAddFriend() {
        url01 = "http://www.friends-api.example/api/Model/friend.php";
        final Map<String,String> mapAddFriend = new HashMap<>();
        // The token identifies the sender; friendId is the contact whose Add button was tapped.
        mapAddFriend.put("token", token);
        // addId is a field set by the row click just before this call; it is copied into this
        // request's own map at once, so each click's request sends its own id.
        mapAddFriend.put("friendId", addId);
        mapAddFriend.put("method", "requestAdd");
        Log.i("AddFriend_post==", addId+" requestAdd");
        // Same endpoint as the contacts post; the method parameter selects the action.
        StringRequest request = new StringRequest(Request.Method.POST, Constants.FRIEND_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject json;
                Log.d("bbb_AddFriend====", s);
                try {
                    json = new JSONObject(s);
                    if (json.getString("status").equals("0")) {
                        Toast.makeText(ContactsActivity.this, R.string.search_friends_succeed,Toast.LENGTH_SHORT).show();
                        // The list is cleared, and the list view told so, but not refreshed;
                        // onResume rebuilds it when the screen comes back.
                        mList.clear();
                        adapter.notifyDataSetChanged();
                    } else {
                        // On a refused request the server's error text is shown, while the row's
                        // button stays in the waiting style set by the click.
                        Toast.makeText(ContactsActivity.this, json.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network failures are ignored, so nothing reverts the waiting button either.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //传递的参数
                return mapAddFriend;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(request);
    }

    //适配器：适用于通讯录里面已经注册的用户
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        /**
         * The list argument is not kept; every method reads the activity's mList, so refilling
         * that list is what changes the rows.
         */
        private MyAdapter(Context context, List<FriendsInfo.FriendsBean> list) {
            super();
            inflater = LayoutInflater.from(context);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A fresh row is inflated only when no recycled view is offered; otherwise the holder
            // stored in its tag gives the views back.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_add_friends_contacts, null);
                holder.logo = (CircleImageView) convertView.findViewById(R.id.friends_logo);
                holder.personName = (TextView) convertView.findViewById(R.id.friends_name);
                holder.birthDay = (TextView) convertView.findViewById(R.id.friends_birthday);
                holder.addTv = (TextView) convertView.findViewById(R.id.add_friends);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each branch below sets visibility, text and clickability again, because a recycled
            // convertView still carries the state of the row it showed before.
            if (position >= 0) {
                final FriendsInfo.FriendsBean friendsBean = mList.get(position);
                picture_path = friendsBean.getPortraitUrl();
                String nickName = friendsBean.getNickName();
                String phone = friendsBean.getPhone();
                String friendStatus = friendsBean.getFriendStatus();
                holder.birthDay.setText(phone);
                holder.personName.setText(nickName);
                Log.i("phoneNo01==",phone+"name== "+nickName+"friendStatus=="+friendStatus);
                // Status "1" shows the row with the waiting label and a button that cannot be
                // clicked.
                if (friendStatus.equals("1")){ //判断是否和该用户是好友关系
                    convertView.findViewById(R.id.ll_friend_item).setVisibility(View.VISIBLE);
                    holder.addTv.setText(getText(R.string.contacts_waiting));
                    holder.addTv.setBackgroundResource(R.drawable.shape_btn_contacts_waite);
                    holder.addTv.setClickable(false);
                } else if (friendStatus.equals("3")){
                    convertView.findViewById(R.id.ll_friend_item).setVisibility(View.GONE);
                    holder.addTv.setText(getText(R.string.contacts_waiting));
                    holder.addTv.setClickable(false);
                } else {
                    convertView.findViewById(R.id.ll_friend_item).setVisibility(View.VISIBLE);
                    holder.addTv.setText(getText(R.string.contacts_add));
                    holder.addTv.setBackgroundResource(R.drawable.shape_btn_contacts);
                    holder.addTv.setClickable(true);
                    holder.addTv.setTag(position);
                    holder.addTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // addId must be set before postAddFriend, which reads this field into
                            // its request.
                            addId = friendsBean.getId();
                            //添加到服务器上
                            postAddFriend();
                            // The button switches to waiting right away, before the server
                            // answers.
                            holder.addTv.setText(getText(R.string.contacts_waiting));
                            holder.addTv.setBackgroundResource(R.drawable.shape_btn_contacts_waite);
                            holder.addTv.setClickable(false);
                        }
                    });
                }
            }
            return convertView;
        }
    }
    /**
     * Holds a row's views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        public CircleImageView logo;
        public TextView personName;
        public TextView birthDay;
        public TextView addTv;
    }

    //适配器：适用于通讯录里面的但是没有注册的用户
    public class MyAdapter01 extends BaseAdapter {
        private LayoutInflater mInflater = null;

        /**
         * As with MyAdapter, the list argument is not kept; rows come from the activity's mList01.
         */
        private MyAdapter01(Context context, List<FriendsInfo.PhonesBean> list) {
            super();
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList01.size();
        }

        @Override
        public Object getItem(int position) {
            return mList01.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder01 holder;
            if (convertView == null) {
                holder = new ViewHolder01();
                convertView = mInflater.inflate(R.layout.item_add_friends_contacts, null);
                holder.logo = (CircleImageView) convertView.findViewById(R.id.friends_logo);
                holder.personName = (TextView) convertView.findViewById(R.id.friends_name);
                holder.birthDay = (TextView) convertView.findViewById(R.id.friends_birthday);
                holder.addTv = (TextView) convertView.findViewById(R.id.add_friends);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder01) convertView.getTag();
            }
            if (position >= 0) {
                final FriendsInfo.PhonesBean phoneBean = mList01.get(position);

                String name01 = phoneBean.getNickName();
                String phone = phoneBean.getPhone();
                holder.birthDay.setText(phone);
                holder.personName.setText(name01);
                // Every invitation row gets the Share label; there is no per-row status here.
                holder.addTv.setText(getText(R.string.contacts_share));
                Log.i("phoneNo==",phone);
                // A new listener is set on each bind, capturing this row's phoneBean, so a
                // recycled view sends to the number it now shows.
                holder.addTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The message text comes from the share_text resource, and the number from
                        // the row.
                        String sms = getText(R.string.share_text).toString();
                        String smsPhone = phoneBean.getPhone();
                        sendSMS(sms, smsPhone);
                    }

                });
            }
            return convertView;
        }
    }
    /**
     * Same fields as ViewHolder, for the same row layout item_add_friends_contacts that both
     * adapters inflate.
     */
    static class ViewHolder01 {
        public CircleImageView logo;
        public TextView personName;
        public TextView birthDay;
        public TextView addTv;
    }
}
