/*
 * Lists incoming friend requests for the signed-in user and lets them accept or refuse each one.
 * On every resume, if the login flag is set, it clears mList and sends a request-list query; the
 * response refills mList, which the one adapter created in initEvent reads directly. Accepting
 * opens a confirmation whose buttons send "Y" or "N", refusing sends "N" at once, and every answer
 * goes through postDisAgree, which clears and reloads the list on success. The shared friendId
 * field carries the chosen request's id into postDisAgree, so each caller assigns it right before
 * the call.
 */
package com.velderix.reid.friendsui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesActivity extends Activity implements View.OnClickListener {
    private String id;
    private String friendId, friendName;
    private String token;
    /**
     * Backing list for the single adapter, which reads this field itself.
     */
    private List<FriendsInfo.MessagesBean> mList;
    private ListView mListView;
    private MyAdapter adapter;
    private TextView mNoInfo;
    private static final String TAG = "MessagesActivity";
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Handler handler;
    Map<String, String> mapMessages;
    /**
     * Sent unchanged as paging parameters; nothing here changes them.
     */
    private int limit = 0;
    private int size = 500;
    String url;
    private String picture_path;
    private Bitmap bitmap;
    private boolean isLogin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        initView();
        initEvent();
    }

    private void initView() {
        ((TextView) findViewById(R.id.text_title)).setText(getText(R.string.message_title));
        mNoInfo = (TextView) findViewById(R.id.messages_no_info);
        mListView = (ListView) findViewById(R.id.messages);
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        preferences = MyApplication.preferences;
        editor = preferences.edit();

        handler = new Handler();

        mList = new ArrayList<>();
        // The adapter is created once. Since it reads mList, a reload only needs mList refilled
        // plus notifyDataSetChanged.
        adapter = new MyAdapter(this, mList);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // id is used when listing requests and token when answering one; both default to empty
        // strings.
        id = preferences.getString(Constants.PREFERENCES_USERID, "");
        token = preferences.getString(Constants.PREFERENCES_TOKEN,"");
        // When the flag is false nothing is cleared or fetched, so the rows already shown stay.
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        if (isLogin) {
            // Cleared and redrawn before the request, so old requests disappear while the reply is
            // pending.
            mList.clear();
            adapter.notifyDataSetChanged();
            postMessages();
        }

    }

    /**
     * "noLogin" selects the no-login text, and any other string shows the no-messages text. Only
     * the OK button dismisses the dialog, since outside touches are disabled.
     */
    private void showTipsDialog(String messages) {

        final Dialog dialog = new Dialog(this, R.style.dialog_warn);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.dialog_no_login, null);
        dialog.setContentView(view);

        if (messages.equals("noLogin")) {
            ((TextView) dialog.findViewById(R.id.tv_no_data)).setText(getText(R.string.no_login));
        } else {
            ((TextView) dialog.findViewById(R.id.tv_no_data)).setText(getText(R.string.messages_no_info));
        }

        dialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Loads the pending requests into mList. Callers clear mList first, because an empty reply
     * does not touch it.
     */
    private void postMessages() {
        url = "http://www.app-server.example/Api/Model/friend.php";
        mapMessages = new HashMap<>();
        mapMessages.put("id", id);
        mapMessages.put("limit", String.valueOf(limit));
        mapMessages.put("size", String.valueOf(size));
        mapMessages.put("method", "requestAddShow");
        Log.i(TAG, "Messages_id====" + id);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.FRIEND_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "Messages_friend====" + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String result = jsonObject.getString("status");
                            if (result.equals("0")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("friends");
                                Log.i("jsonArray.length()=", String.valueOf(jsonArray.length()));
                                // On an empty reply the label stays hidden and the tips dialog is
                                // shown instead.
                                if (jsonArray.length() == 0) {
                                    mNoInfo.setVisibility(View.GONE);
                                    showTipsDialog("noMessage");
                                } else {
                                    mNoInfo.setVisibility(View.GONE);
                                    // Clearing before the loop keeps repeated replies from adding
                                    // rows twice.
                                    mList.clear();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                        FriendsInfo.MessagesBean messages = new FriendsInfo.MessagesBean();
                                        messages.setNickName(jsonObject1.getString("nickName"));
                                        messages.setId(jsonObject1.getString("id"));
                                        messages.setPortraitUrl(jsonObject1.getString("portraitUrl"));
                                        mList.add(messages);
                                    }
                                    // The same adapter is attached again on every non-empty reply.
                                    adapter.notifyDataSetChanged();
                                    mListView.setAdapter(adapter);
                                }
                            } else {
                                // A non-zero status shows the server's "error" text; the list
                                // stays as it was cleared.
                                Toast.makeText(MessagesActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so the list stays empty after the caller's clear.
                Log.e("volleyerror", "erro2");
            }
        }) {


            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapMessages;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);

    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * askingId is taken now, so both buttons answer the row that was tapped, even though getView
     * keeps overwriting friendId as rows are drawn.
     */
    public void showInfo(final int position) {
        final String askingId = mList.get(position).getId();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.message_agree) + " " + mList.get(position).getNickName() + " " + getText(R.string.message_agree_info));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // friendId is set inside the handler, just before postDisAgree reads it.
                friendId = askingId;
                postDisAgree("Y");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel also sends "N", so this button refuses the request. Closing the dialog
                // any other way sends nothing.
                friendId = askingId;
                postDisAgree("N");
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Sends the answer for the request in friendId: "Y" from the OK button accepts and "N"
     * refuses. The map is a local built at call time, so later changes to friendId do not alter a
     * request already queued.
     */
    private void postDisAgree(String chooseStr) {
        url = "http://www.app-server.example/Api/Model/friend.php";
        final Map<String, String> map = new HashMap<String, String>();
        map.put("token", token);
        map.put("friendId", friendId);
        map.put("choose", chooseStr);
        map.put("method", "confirmAdd");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.FRIEND_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "DisAgree====" + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String result = jsonObject.getString("status");
                            // On a non-zero status only the server's error text is shown and the
                            // list is not reloaded.
                            if (!result.equals("0")) {
                                Toast.makeText(MessagesActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            } else {
                                // The requests are reloaded once the answer is in, so the answered
                                // one no longer shows.
                                mList.clear();
                                adapter.notifyDataSetChanged();
                                postMessages();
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

                return map;
            }
        };
        VolleySingleton.getVolleySingleton(this).addToRequestQueue(stringRequest);

    }

    /**
     * Row count and items come from the activity's mList, not from the constructor argument.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        private MyAdapter(Context context, List<FriendsInfo.MessagesBean> items) {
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Each new row is inflated once and its views cached in the tag, so recycled rows
            // reuse them.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_friends_messages, null);
                viewHolder.img = (CircleImageView) convertView.findViewById(R.id.messages_friend_logo);
                viewHolder.title = (TextView) convertView.findViewById(R.id.messages_friend_name);
                viewHolder.addBtn = (TextView) convertView.findViewById(R.id.message_accept);
                viewHolder.refuseBtn = (TextView) convertView.findViewById(R.id.message_refuse);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (position >= 0) {
                FriendsInfo.MessagesBean messages = mList.get(position);
                // Relative path, joined to ABSOLUTE_URL below; the field is overwritten for every
                // row drawn.
                picture_path = messages.getPortraitUrl();
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.add_friends_logo) // resource or drawable
                        .showImageOnFail(R.mipmap.add_friends_logo) // resource or drawable
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                ImageLoader.getInstance().displayImage(Constants.ABSOLUTE_URL + picture_path, viewHolder.img, options);
                String nickName = messages.getNickName();
                viewHolder.title.setText(nickName);
                // Overwritten on every row bind, so the field holds whichever row was drawn last.
                // The click handlers therefore set it themselves before posting.
                friendId = messages.getId();

                viewHolder.addBtn.setTag(position);
                // New listeners replace the old ones on each bind, so a recycled row's buttons act
                // on the position it now shows.
                viewHolder.addBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showInfo(position);
                    }
                });
                // Refusing sends "N" straight away, with no confirmation.
                viewHolder.refuseBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        friendId = mList.get(position).getId();
                        postDisAgree("N");
                    }
                });
            }


            return convertView;
        }
    }

    /**
     * Child views of one request row, found once per inflated row.
     */
    private static class ViewHolder {
        public CircleImageView img;
        public TextView title;
        public TextView addBtn, refuseBtn;

    }
}
