/*
 * Shows the logged-in user's pending challenge invitations in a list and lets the user accept or
 * refuse each one. On each resume with the stored login flag set, postChallengeMsg posts an
 * "addChallengeShow" request. Its reply refills the shared mList and attaches a new MyAdapter,
 * which reads that same list. The accept and refuse buttons in each row store the invitation's cid
 * and mid in activity fields before postDisAgree runs, because postDisAgree reads those fields
 * rather than taking them as arguments. A successful accept saves the challenge id and opens
 * ChallengeActivity, and a successful refusal reloads the list.
 */
package com.velderix.reid.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class ChallengeMessageActivity extends Activity implements View.OnClickListener {
    private ListView mListView;
    /**
     * Parameters of the list request. A new map is made on each postChallengeMsg call, and
     * getParams returns whatever this field holds when Volley asks for the body.
     */
    private Map<String, String> mapChallengeMessages;
    /**
     * Parameters of the accept or refuse request. A new map is made on each postDisAgree call, and
     * getParams reads this field, not a copy made when the request was queued.
     */
    private Map<String, String> mapChallengeAgree;
    private MyAdapter adapter;
    /**
     * Rows shown in the list. MyAdapter reads this field directly, so clearing or refilling it
     * changes what the attached adapter reports.
     */
    private List<ChallengeInfo.ChallengeMessages> mList;
    /**
     * Session token read on each resume and sent with every accept or refuse request.
     */
    private String token;
    /**
     * mid of the invitation whose button was last tapped. The row click handlers set it, and
     * postDisAgree sends it.
     */
    private String mid;
    /**
     * User id read on each resume and sent as "id" in the list request.
     */
    private String id;
    /**
     * cid of the invitation last accepted from a row. After a successful "Y" reply it is saved as
     * the current challenge id.
     */
    private String cId;
    private Handler handler;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private boolean isLogin;
    private Bitmap bitmap;
    private String url;
    /**
     * Sent as the "limit" and "size" parameters of every list request, so each load asks for at
     * most 500 rows starting at 0.
     */
    private int limit = 0;
    private int size = 500;
    private TextView mNoInfo;
    private static final String TAG = "ChallengeMessageActivity";
    private String picture_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_message);
        SystemUtility.setWindowStatusBarColor(ChallengeMessageActivity.this, R.color.top_bg_color);
        initView();
        initEvent();
    }

    private void initView() {
        ((TextView) findViewById(R.id.text_title)).setText(getText(R.string.messages_title));
        mListView = (ListView) findViewById(R.id.challenge_messages);
        mNoInfo = (TextView) findViewById(R.id.messages_no_info);
    }

    private void initEvent() {
        findViewById(R.id.top_back).setOnClickListener(this);
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        handler = new Handler();
        mList = new ArrayList<>();
    }

    /**
     * Token, user id and login flag are read again on every resume, so a login made on another
     * screen is picked up when returning. The list reloads each time the activity comes to the
     * front, and nothing is fetched while isLogin is false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        token = preferences.getString(Constants.PREFERENCES_TOKEN, "");
        id = preferences.getString(Constants.PREFERENCES_USERID, "");
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        if (isLogin) {
            postChallengeMsg();
        }
    }

    /**
     * Modal notice. The argument "noLogin" selects the not-logged-in text, and any other value
     * selects the no-messages text. A touch outside does not close it, but OK or the back key
     * does.
     */
    private void showTipsDialog(String str) {
        final Dialog dialog = new Dialog(ChallengeMessageActivity.this, R.style.dialog_warn);
        View view = LayoutInflater.from(ChallengeMessageActivity.this).inflate(
                R.layout.dialog_no_login, null);
        dialog.setContentView(view);
        if (str.equals("noLogin")) {
            ((TextView) dialog.findViewById(R.id.tv_no_data)).setText(getText(R.string.challenge_no_log));
        } else {
            ((TextView) dialog.findViewById(R.id.tv_no_data)).setText(getText(R.string.messages_no_info));
        }
        dialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void postChallengeMsg(){
        url = "http://www.scooter-app.example/App/Model/challenge.php";

        mapChallengeMessages = new HashMap<>();
        mapChallengeMessages.put("id", id);
        mapChallengeMessages.put("limit", String.valueOf(limit));
        mapChallengeMessages.put("size", String.valueOf(size));
        mapChallengeMessages.put("method", "addChallengeShow");
        // Volley delivers both callbacks on the main thread, so the handlers below can update
        // views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constants.CHALLENGE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.i("addChallengeShow====",response);
                            JSONObject jsonObject=new JSONObject(response);
                            // Status "0" means success, and any other status shows the server's
                            // "error" text as a toast. A missing key throws JSONException, which
                            // is only printed, so the list keeps its previous rows.
                            if(jsonObject.getString("status").equals("0")){
                                JSONArray jsonArray=jsonObject.getJSONArray("userArrs");
                                Log.i("jsonArray.length()=",String.valueOf(jsonArray.length()));
                                // An empty array opens the no-messages dialog. The code below
                                // still runs and sets an adapter over the now empty list.
                                if(jsonArray.length()==0){
                                    mNoInfo.setVisibility(View.GONE);
                                    showTipsDialog("noMessage");
                                }else{
                                    mNoInfo.setVisibility(View.GONE);
                                }
                                // Refilled here, right before the new adapter is set, so the
                                // attached adapter never sees the list change.
                                mList.clear();
                                // Each element needs all six keys. A missing one throws
                                // JSONException and leaves the loop before a new adapter is set.
                                for(int i=0;i<jsonArray.length();i++){
                                    JSONObject obj=jsonArray.getJSONObject(i);
                                    ChallengeInfo.ChallengeMessages messagesBean;
                                    messagesBean=new ChallengeInfo.ChallengeMessages();
                                    messagesBean.setNickName(obj.getString("nickName"));
                                    messagesBean.setId(obj.getString("id"));
                                    messagesBean.setCid(obj.getString("cid"));
                                    messagesBean.setMid(obj.getString("mid"));
                                    messagesBean.setChallengeType(obj.getString("challengeType"));
                                    messagesBean.setPortraitUrl(obj.getString("portraitUrl"));
                                    mList.add(messagesBean);
                                }
                                // A new adapter is made on every load and replaces the previous
                                // one on the ListView.
                                adapter=new MyAdapter(ChallengeMessageActivity.this, mList);
                                mListView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }else{
                                Toast.makeText(ChallengeMessageActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Network and server failures are only logged, and the list keeps what it showed
            // before.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("volleyerror", "erro2");
            }
        }) {
            // Volley form-encodes this map as the POST body.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapChallengeMessages;
            }
        };
        // The request is queued on the shared Volley queue, and this method returns before any
        // reply arrives.
        VolleySingleton.getVolleySingleton(ChallengeMessageActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * Non-static inner adapter, so it reads the activity's mList and writes its cId, mid and
     * picture_path fields. The constructor keeps only an inflater, and the rows come from mList.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater=null;
        private MyAdapter(Context context, List<ChallengeInfo.ChallengeMessages> messagesBeen){
            mInflater=LayoutInflater.from(context);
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
            // The row position serves as the item id.
            return position;
        }

        /**
         * Recycled row views keep their child views in a ViewHolder tag, so findViewById runs only
         * when a row is first inflated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_challenge_messages,null);
                holder.img = (CircleImageView) convertView.findViewById(R.id.messages_friend_logo);
                holder.title = (TextView) convertView.findViewById(R.id.messages_friend_name);
                holder.info = (TextView) convertView.findViewById(R.id.messages_invite);
                holder.addBtn = (TextView) convertView.findViewById(R.id.message_accept);
                holder.refuseBtn = (TextView) convertView.findViewById(R.id.message_refuse);
                convertView.setTag(holder);
            } else {
                holder=(ViewHolder)convertView.getTag();
            }
            // ListView passes only non-negative positions, so this block runs for every row it
            // binds.
            if (position >= 0) {
                final ChallengeInfo.ChallengeMessages messagesBean = mList.get(position);
                // The portrait path from the server is relative and is prefixed with
                // Constants.ABSOLUTE_URL below.
                picture_path=messagesBean.getPortraitUrl();

                // The placeholder logo shows while loading and on failure. Images are cached in
                // memory and on disk and decoded as RGB_565, which takes 2 bytes per pixel instead
                // of 4.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.add_friends_logo)
                        .showImageOnFail(R.mipmap.add_friends_logo)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)	// 设置图片的解码类型
                        .build();
                ImageLoader.getInstance().displayImage(Constants.ABSOLUTE_URL + picture_path, holder.img, options);

                final String name=messagesBean.getNickName();   //用户笔名
                // Only the exact string "daily speed" gives the speed text. Every other type,
                // including other spellings or casing, gives the distance text.
                if(messagesBean.getChallengeType().equals("daily speed")){
                    holder.info.setText(getText(R.string.messages_invite)+" "+getText(R.string.speed));
                }else{
                    holder.info.setText(getText(R.string.messages_invite)+" "+getText(R.string.distance));
                }
                holder.title.setText(name);
                holder.addBtn.setTag(position);
                // Listeners are set again on every bind and capture this row's messagesBean, so a
                // recycled row acts on the invitation it now shows.
                holder.addBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both fields are set before the dialog opens, because postDisAgree and
                        // its success handler read them.
                        cId = messagesBean.getCid();
                        mid = messagesBean.getMid();
                        showInfo(position);
                    }
                });

                holder.refuseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refusing skips the confirmation dialog and sends "N" at once, leaving
                        // cId unchanged.
                        mid = messagesBean.getMid();
                        postDisAgree("N");
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Holds the five row views found once per inflated row and stored as the row's tag.
     */
    private static class ViewHolder {
        public CircleImageView img;
        public TextView title,info,addBtn,refuseBtn;
    }

    /**
     * Confirmation dialog whose title includes the invitation's nickname. "No" sends the same "N"
     * choice as the refuse button.
     */
    public void showInfo(int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(ChallengeMessageActivity.this);
        builder.setTitle(getText(R.string.messages_agree)+" "+mList.get(position).getNickName()+" "+getText(R.string.messages_agree01));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The accept request and a list reload are queued together without waiting for
                // each other. A successful accept reply then finishes this activity.
                postDisAgree("Y");
                postChallengeMsg();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                postDisAgree("N");
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Sends the token, the current mid field and the given choice, "Y" or "N". A row handler must
     * have set mid beforehand.
     */
    private void postDisAgree(final String choose){
        url = "http://www.scooter-app.example/App/Model/challenge.php";

        mapChallengeAgree = new HashMap<>();
        mapChallengeAgree.put("token", token);
        mapChallengeAgree.put("mid", mid);
        mapChallengeAgree.put("choose", choose);
        mapChallengeAgree.put("method", "acceptChallenge");

        Log.i("DisAgree_token=="," mid=="+mid+" choose=="+choose+" method==acceptChallenge");

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constants.CHALLENGE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d("DisAgree====",response);
                            JSONObject jsonObject=new JSONObject(response);
                            // Any successful reply, accept or refuse, stores "01" under the
                            // in-challenge preference. commit writes it synchronously before the
                            // next step.
                            if(jsonObject.getString("status").equals("0")){
                                editor.putString(Constants.PREFERENCES_INCHALLENGE,"01");
                                editor.commit();
                                // On accept, the saved cId becomes the current challenge.
                                // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
                                // ChallengeActivity in the task, and this screen finishes.
                                if(choose.equals("Y")){
                                    editor.putString(Constants.PREFERENCES_CIDSTRING,cId);
                                    editor.commit();
                                    Intent intent=new Intent(ChallengeMessageActivity.this,ChallengeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // The list is reloaded once the refusal is answered, so it no
                                    // longer shows the refused invitation.
                                    postChallengeMsg();
                                }

                            }else{
                                Toast.makeText(ChallengeMessageActivity.this, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Failures are only logged, so the invitation stays in the list and no preference
            // changes.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("volleyerror", "erro2");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapChallengeAgree;
            }
        };
        VolleySingleton.getVolleySingleton(ChallengeMessageActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * Only the back button is registered with this listener, so any click here closes the screen.
     */
    @Override
    public void onClick(View v) {
        finish();
    }
}
