/*
 * Runs a two-tab challenge screen: a bottom radio group swaps between a history child fragment and
 * an in-progress child fragment, and two buttons open the challenge message and challenge creation
 * screens for logged-in users. onViewCreated runs initView and then initEvent, which builds the
 * paired fragment and button lists and picks the starting tab from the host activity's intent.
 * Each onResume re-reads login state and user id from shared preferences and, when logged in,
 * posts a request whose reply sets the message icon. switchBarItem shows the chosen child in one
 * transaction and hides any other that is already added.
 */
package com.velderix.reid.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velderix.reid.R;
import com.velderix.reid.challenge.ChallengeMainActivity;
import com.velderix.reid.challenge.ChallengeMessageActivity;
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

public class ChallengeFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private View rootView;
    private RadioGroup mRadig_group;
    private List<Fragment> fragmentList;
    private List<RadioButton> tabButtonList;
    private FragmentTransaction transaction;
    private RadioButton buttonHistory, buttonProgress;
    private String addFriendType;
    private String method;
    private String url, challengeType = "daily distance", longTime = "8";
    private Map<String, String> mapMsgInfo, mapChInfo;
    /**
     * Sent as the limit and size form fields of the message query, so each query asks for "0" and
     * "500".
     */
    private int limit = 0, size = 500;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * These three are re-read on every onResume; until the first onResume, isLogin is false and
     * both buttons only show the not-logged-in toast.
     */
    private boolean isLogin;
    private String token, uid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_challenge, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initEvent();
    }

    private void initView() {
        mRadig_group = (RadioGroup) rootView.findViewById(R.id.challenge_bottom_rg);
        buttonHistory = (RadioButton) rootView.findViewById(R.id.challenge_history_record);
        buttonProgress = (RadioButton) rootView.findViewById(R.id.challenge_in_progress);
        // Shared preferences come from a static field on MyApplication, which must already be set
        // when this view is created.
        preferences = MyApplication.preferences;
        editor = preferences.edit();
    }

    private void initEvent() {
        rootView.findViewById(R.id.challenge_intent).setOnClickListener(this);
        rootView.findViewById(R.id.challenge_create).setOnClickListener(this);
        mRadig_group.setOnCheckedChangeListener(this);
        initializeFragments();
        // The extra picks the first tab: 0 for history, 1 for in progress, and -1 (extra absent)
        // falls back to tab 0. Only 0 and 1 mark a button before the flag is passed to
        // switchBarItem.
        Intent mIntent = getActivity().getIntent();
        if (mIntent != null) {
            int flag = mIntent.getIntExtra(Constants.PREFERENCES_PERSONAL_MODE, -1);
            if (flag != -1) {
                switch (flag) {
                    case 0:
                        tabButtonList.get(0).setSelected(true);
                        tabButtonList.get(1).setSelected(false);
                        break;
                    case 1:
                        tabButtonList.get(0).setSelected(false);
                        tabButtonList.get(1).setSelected(true);
                        break;
                }
                switchBarItem(flag);
            } else {
                switchBarItem(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading these on every resume means a login done on another screen takes effect on
        // return; when logged out no request is sent and the icon keeps its last image.
        isLogin = preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false);
        token = preferences.getString(Constants.PREFERENCES_TOKEN, "");
        uid = preferences.getString(Constants.PREFERENCES_USERID, "");
        if (isLogin) {
            postMessagesInfo();
        }
    }

    /**
     * Index i in fragmentList must match index i in tabButtonList, because switchBarItem and
     * onCheckedChanged pair them by position. initView has to run first so that buttonHistory and
     * buttonProgress are already set when they are added here. A tab this fragment's manager has
     * restored (its tag is its position) is taken again instead of adding a second copy.
     */
    private void initializeFragments() {
        fragmentList = new ArrayList<>();
        Fragment history = getChildFragmentManager().findFragmentByTag("0");
        Fragment progress = getChildFragmentManager().findFragmentByTag("1");
        fragmentList.add(history != null ? history : new HistoryFragment());
        fragmentList.add(progress != null ? progress : new ProgressFragment());

        tabButtonList = new ArrayList<>(fragmentList.size());
        tabButtonList.add(buttonHistory);
        tabButtonList.add(buttonProgress);
    }

    /**
     * The chosen child is added under the tag String.valueOf(i), which is the tag
     * initializeFragments looks up on restore. Example: position 1 with history added and progress
     * not yet added pauses and hides history, unchecks its button, then adds progress under tag
     * "1" and shows it.
     */
    public void switchBarItem(int position) {
        transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < fragmentList.size(); i++) {
            Fragment fragment = fragmentList.get(i);
            RadioButton button = tabButtonList.get(i);
            if (position == i) {
                if (fragment.isAdded()) {
                    // Hide and show do not move a fragment through its lifecycle, so these direct
                    // onResume and onPause calls are the only resume and pause signal a child gets
                    // from a tab switch.
                    fragment.onResume();
                    button.setSelected(true);
                } else {
                    transaction.add(R.id.fragment_container01, fragment, String.valueOf(i));
                    button.setSelected(true);
                }
                transaction.show(fragment);
            } else {
                if (fragment.isAdded()) {
                    fragment.onPause();
                    transaction.hide(fragment);
                    // setChecked changes the radio checked state, while setSelected changes the
                    // view's selected state; the two are set separately throughout this class.
                    button.setChecked(false);
                }
            }
        }
        // commit only schedules the transaction; it runs later on the main thread.
        transaction.commit();
    }

    //bottom RadioGroup
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stays -1 for any other id, and the range check below then skips the switch.
        int position = -1;
        switch (checkedId) {
            case R.id.challenge_history_record:
                tabButtonList.get(0).setSelected(true);
                tabButtonList.get(1).setSelected(false);
                position = 0;
                break;
            case R.id.challenge_in_progress:
                tabButtonList.get(0).setSelected(false);
                tabButtonList.get(1).setSelected(true);
                position = 1;
                break;
        }
        if (position > -1 && position < tabButtonList.size()) {
            tabButtonList.get(position).setSelected(true);
            switchBarItem(position);
        }
    }

    /**
     * 查询挑战消息并更新消息图标
     */
    private void postMessagesInfo() {
        url = "http://api.scooter-app.example/app/Model/challenge.php";
        // The map is rebuilt on each call and read back through getParams when Volley builds the
        // POST body.
        mapMsgInfo = new HashMap<>();
        mapMsgInfo.put("id", uid);
        mapMsgInfo.put("limit", String.valueOf(limit));
        mapMsgInfo.put("size", String.valueOf(size));
        // The method field selects the server operation; the user id, limit and size go with it.
        mapMsgInfo.put("method", "addChallengeShow");
        StringRequest request = new StringRequest(Request.Method.POST, Constants.CHALLENGE_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.i("MessagesInfo====", s);
                try {
                    JSONObject obj = new JSONObject(s);
                    // Only status "0" changes the icon; any other status leaves it as it was. A
                    // missing key throws JSONException, which is caught below.
                    String status = obj.getString("status");
                    if (status.equals("0")) {
                        JSONArray userArr = obj.getJSONArray("userArrs");
                        // A non-empty userArrs array shows the challenge_intent image, and an
                        // empty one shows challenge_intent_no.
                        if (userArr.length() > 0) {
                            ImageView intent = (ImageView) rootView.findViewById(R.id.challenge_intent);
                            intent.setImageResource(R.mipmap.challenge_intent);
                        } else {
                            ImageView no_intent = (ImageView) rootView.findViewById(R.id.challenge_intent);
                            no_intent.setImageResource(R.mipmap.challenge_intent_no);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network and server errors are only logged, so the icon keeps its previous image.
                Log.e("volleyerror", "erro2");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapMsgInfo;
            }
        };
        // Volley delivers both listeners on the main thread, so the image updates in onResponse
        // can touch views directly.
        VolleySingleton.getVolleySingleton(getActivity()).addToRequestQueue(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.challenge_intent:
                // isLogin reflects the preferences read at the last onResume.
                if (isLogin) {
                    // FLAG_ACTIVITY_CLEAR_TOP makes an existing instance of the target activity in
                    // the task come to the front, finishing the activities above it, instead of
                    // stacking a second copy.
                    startActivity(new Intent(getActivity(), ChallengeMessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    Toast.makeText(getActivity(), R.string.challenge_no_log, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.challenge_create:
                if (isLogin) {
                    startActivity(new Intent(getActivity(), ChallengeMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    Toast.makeText(getActivity(), R.string.challenge_no_log, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
