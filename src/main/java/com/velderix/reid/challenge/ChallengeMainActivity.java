/*
 * Lets a logged-in user set up a timed challenge on one of two pages, distance or speed, pick its
 * length in hours, and send it to the server. Button taps and swipes on the ViewFlipper change the
 * page and always update currentIndex and challengeType together, while the two hour pickers write
 * longTime. onResume reloads the login flag, token, uid and participant string from shared
 * preferences, and onClick and postChallengeSet read them. Starting a challenge posts a form
 * request through the shared Volley queue; on success the challenge id is saved and the ranking
 * screen replaces this one.
 */
package com.velderix.reid.challenge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velderix.reid.R;
import com.velderix.reid.ui.RulesActivity;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.DensityUtil;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeMainActivity extends Activity implements View.OnClickListener,
        View.OnTouchListener {

    /**
     * The default matches page 0, the distance page, so a start with no page change sends "daily
     * distance".
     */
    private String challengeType = "daily distance";
    /**
     * Length in hours, kept as a string because it is sent as a form value; "8" is used until an
     * hour is picked on either page.
     */
    private String longTime = "8";

    private String token;
    private boolean isLogin;
    private boolean isStart;

    /**
     * X positions of the last down and up touches, compared in onTouch to find the swipe
     * direction.
     */
    private float touchDownX;
    private float touchUpX;
    /**
     * This tracks the flipper page: 0 is the distance page and 1 is the speed page.
     */
    private int currentIndex = 0;

    private String addFriendType;
    private String uid;

    private ViewFlipper viewFlipper;
    private TextView mChallengeTime, mChallengeTimeSpeed;

    private int challengeTypeNum;
    private int limit = 0;
    private int size = 10;
    private String uidString;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private String url;
    private String method;
    private Map<String, String> mapMsgInfo;
    private Map<String, String> mapChInfo;
    private Map<String, String> mapChallengeSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_challenge);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        MyApplication.addActivity(this);

        initView();
        initEvent();
    }

    private void initView() {
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        mChallengeTime = (TextView) findViewById(R.id.select_challenge_time);
        mChallengeTimeSpeed = (TextView) findViewById(R.id.select_challenge_time_speed);

        preferences = MyApplication.preferences;
        // One Editor is made here and reused by every handler; each batch of puts ends with
        // commit.
        editor = preferences.edit();

    }

    private void initEvent() {
        viewFlipper.setOnTouchListener(this);

        findViewById(R.id.challenge_next_distance).setOnClickListener(this);
        findViewById(R.id.challenge_next_speed).setOnClickListener(this);
        findViewById(R.id.challenge_back_distance).setOnClickListener(this);
        findViewById(R.id.challenge_back_speed).setOnClickListener(this);
        findViewById(R.id.challenge_add_friend).setOnClickListener(this);
        findViewById(R.id.challenge_add_friend_speed).setOnClickListener(this);

        findViewById(R.id.select_time).setOnClickListener(this);
        findViewById(R.id.select_time_speed).setOnClickListener(this);
        findViewById(R.id.select_time_off).setOnClickListener(this);

        findViewById(R.id.challenge_start).setOnClickListener(this);
        findViewById(R.id.challenge_rule).setOnClickListener(this);
        findViewById(R.id.top_back).setOnClickListener(this);

        // select challenge time
        final ArrayAdapter<String> adapterTime = new ArrayAdapter<String>(
                this, R.layout.challenge_lv_item);
        ListView listView = (ListView) findViewById(R.id.lv_select_time);
        listView.setAdapter(adapterTime);
        // input data
        for (int i = 24; i > 0; i--) {
            String str = String.valueOf(i);
            if (str.length() < 2)
                str = "0" + str;
            adapterTime.add(str + " H");
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                // A position maps back to hours as 24 - i: tapping position 3 ("21 H") gives 21.
                // The label set here has no zero padding, so position 19 shows "5 H", not "05 H".
                mChallengeTime.setText((24 - i) + " H");
                longTime = (24 - i) + "";
                // INVISIBLE, not GONE: the overlay keeps its layout space while hidden.
                findViewById(R.id.ll_select_challenge_time).setVisibility(View.INVISIBLE);

            }
        });

        // select challenge time speed
        final ArrayAdapter<String> adapterTimeSpeed = new ArrayAdapter<String>(
                this, R.layout.challenge_lv_item);
        ListView listViewSpeed = (ListView) findViewById(R.id.lv_select_time_speed);
        listViewSpeed.setAdapter(adapterTimeSpeed);
        // input data
        for (int i = 24; i > 0; i--) {
            String str = String.valueOf(i);
            if (str.length() < 2)
                str = "0" + str;
            adapterTimeSpeed.add(str + " H");
        }
        listViewSpeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                mChallengeTimeSpeed.setText((24 - i) + " H");
                // Both pickers write the same longTime field, so the length sent is the last hour
                // chosen on either page, whichever page is showing at start.
                longTime = (24 - i) + "";
                findViewById(R.id.ll_select_challenge_time_speed).setVisibility(
                        View.INVISIBLE);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        isStart = true;
        // These are read again on every resume, not once in onCreate, so values stored while this
        // activity was paused are picked up.
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        token = preferences.getString(Constants.PREFERENCES_TOKEN, "");
        uid = preferences.getString(Constants.PREFERENCES_USERID, "");
        // Falls back to a list holding only this user's id: uid "42" gives "[42]". The string is
        // sent as the "uid" parameter of the create request.
        uidString = preferences.getString(Constants.PREFERENCES_UIDADDSTRING, "[" + uid + "]");

        Log.i("challenge_uidString==", uidString + " -- " + uid);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:

                // Resets the stored participant string to just this user before leaving, so
                // participants chosen here do not carry over to a later challenge.
                editor.putString(Constants.PREFERENCES_UIDADDSTRING, "[" + uid + "]");
                editor.commit();

                finish();

                break;

            case R.id.challenge_back_speed:
                // Back to the distance page uses the custom right-side animations and showNext,
                // while the next button uses the platform left-side animations and showPrevious;
                // currentIndex and challengeType are set directly to match the page each button
                // leads to.
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_right));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.slide_out_left));

                viewFlipper.showNext();
                currentIndex = 0;

                challengeType = "daily distance";
                break;

            case R.id.challenge_next_distance:
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                        android.R.anim.slide_in_left));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                        android.R.anim.slide_out_right));

                viewFlipper.showPrevious();
                currentIndex = 1;

                challengeType = "daily speed";
                break;

            case R.id.challenge_add_friend:

                // commit writes synchronously, so the type and add-friend values are saved before
                // the friends activity starts. challengeType is set again here to match this
                // button's page.
                addFriendType = "01";
                challengeType = "daily distance";

                editor.putString(Constants.PREFERENCES_CHALLENGETYPE, challengeType);
                editor.putString(Constants.PREFERENCES_ADDFRIENDTYPE, addFriendType);
                editor.commit();

                startActivity(new Intent(this, ChallengeAddFriendsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                break;

            case R.id.challenge_add_friend_speed:

                addFriendType = "01";
                challengeType = "daily speed";

                editor.putString(Constants.PREFERENCES_CHALLENGETYPE, challengeType);
                editor.putString(Constants.PREFERENCES_ADDFRIENDTYPE, addFriendType);
                editor.commit();

                startActivity(new Intent(this, ChallengeAddFriendsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                break;
            case R.id.select_time:
                // This shows the hour picker overlay.
                findViewById(R.id.ll_select_challenge_time).setVisibility(View.VISIBLE);
                break;

            case R.id.select_time_speed:
                findViewById(R.id.ll_select_challenge_time_speed)
                        .setVisibility(View.VISIBLE);
                break;

            case R.id.select_time_off:
                findViewById(R.id.ll_select_challenge_time).setVisibility(View.INVISIBLE);
                findViewById(R.id.ll_select_challenge_time_speed)
                        .setVisibility(View.INVISIBLE);
                break;

            case R.id.challenge_rule:
                startActivity(new Intent(this, RulesActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;


            case R.id.challenge_start:
                // The network and login checks run first; either failure shows a toast and leaves
                // isStart untouched, so the user can tap again once the cause is gone.
                if (!DensityUtil.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.homefragment_check_network,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!isLogin) {
                    Toast.makeText(this, R.string.challenge_no_log,
                            Toast.LENGTH_LONG).show();
                    break;
                }

                // isStart is cleared before sending, so repeated taps cannot create duplicate
                // challenges. It is set back when the server answers or the request fails, so a
                // failed create can be tried again; a parse error leaves it false until the next
                // onResume.
                if (isStart) {
                    isStart = false;
                    postChallengeSet();
                }

                break;
        }
    }



    private void postChallengeSet() {

        // A new map is built for each request; getParams hands it to Volley, which sends these
        // five keys as the form body of the POST.
        mapChallengeSet = new HashMap<String, String>();
        mapChallengeSet.put("token", token);
        mapChallengeSet.put("uid", uidString);
        mapChallengeSet.put("challengeType", challengeType);
        mapChallengeSet.put("longTime", longTime);
        mapChallengeSet.put("method", "createChallenge");

        StringRequest sr = new StringRequest(Request.Method.POST,
                Constants.CHALLENGE_URL, new Response.Listener<String>() {

            // Volley delivers this callback on the main thread, so toasts, startActivity and
            // finish can be called here directly.
            @Override
            public void onResponse(String s) {

                Log.i("challenge_s===", s);

                try {
                    JSONObject object = new JSONObject(s);
                    // Only a "status" of "0" counts as success; any other value shows the failure
                    // toast. getString throws when a key is absent, which lands in the catch
                    // blocks. Because isStart is set true before challengeId is read, a success
                    // reply with no challengeId leaves the button usable, while a reply with no
                    // status leaves it disabled.
                    if (object.getString("status").equals("0")) {
                        isStart = true;

                        String cid = object.getString("challengeId");

                        Toast.makeText(ChallengeMainActivity.this,
                                R.string.challenge_succeed, Toast.LENGTH_SHORT).show();

                        // Saves the new challenge id, marks the in-challenge state "00" and resets
                        // the participant string, then replaces this screen with the ranking
                        // screen.
                        editor.putString(Constants.PREFERENCES_CIDSTRING, cid);
                        editor.putString(Constants.PREFERENCES_INCHALLENGE, "00");
                        editor.putString(Constants.PREFERENCES_UIDADDSTRING, "[" + uid + "]");
                        editor.commit();

                        startActivity(new Intent(ChallengeMainActivity.this, ChallengeRankingActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();

                    } else {
                        isStart = true;
                        Toast.makeText(ChallengeMainActivity.this,
                                R.string.challenge_failed, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error shows the failure toast and lets the start button send again.
                Log.e("volleyerror", "erro2");
                isStart = true;
                Toast.makeText(ChallengeMainActivity.this,
                        R.string.challenge_failed, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapChallengeSet;
            }
        };
        VolleySingleton.getVolleySingleton(ChallengeMainActivity.this)
                .addToRequestQueue(sr);

    }


    // swipe right shows the distance page, swipe left shows the speed page
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Consuming ACTION_DOWN is what lets this listener receive the matching ACTION_UP.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = motionEvent.getX();
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            touchUpX = motionEvent.getX();
            // A horizontal move of more than 100 pixels counts as a swipe: down at 300 and up at
            // 450 gives 150, a right swipe. A move of 100 or less flips nothing and only logs.
            if (touchUpX - touchDownX > 100) {
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                        android.R.anim.slide_in_left));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                        android.R.anim.slide_out_right));

                // currentIndex keeps swipes inside the two pages: a right swipe on page 0 or a
                // left swipe on page 1 returns early without flipping, though the animations have
                // already been set.
                if (currentIndex > 0) {
                    currentIndex--;
                    viewFlipper.showPrevious();

                    challengeType = "daily distance";
                } else {
                    return true;
                }

            } else if (touchDownX - touchUpX > 100) {
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_right));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.slide_out_left));

                if (currentIndex < 1) {
                    currentIndex++;
                    viewFlipper.showNext();

                    challengeType = "daily speed";

                } else {
                    return true;
                }

            }

            Log.i("challengeType==", challengeType);

            return true;
        }
        // Other actions, such as ACTION_MOVE, are not consumed.
        return false;
    }


}
