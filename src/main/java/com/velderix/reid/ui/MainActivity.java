package com.velderix.reid.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velderix.reid.R;
import com.velderix.reid.bluetooth.LFBluetootService;
import com.velderix.reid.fragments.ChallengeFragment;
import com.velderix.reid.fragments.FriendsFragment;
import com.velderix.reid.fragments.LightsFragment;
import com.velderix.reid.fragments.MoreFragment;
import com.velderix.reid.fragments.VehicleFragment;
import com.velderix.reid.utils.SystemUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: a bottom RadioGroup with one tab each for vehicle, lights, challenge, friends and more.
 * ChallengeFragment reads the PREFERENCES_PERSONAL_MODE extra of this screen's intent itself.
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup mRadioGroup;
    private List<Fragment> fragmentList;
    private List<RadioButton> tabButtonList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        setContentView(R.layout.activity_main);
        // 蓝牙服务: every screen reaches it through LFBluetootService.getInstent()
        startService(new Intent(this, LFBluetootService.class));
        initView();
        mRadioGroup.setOnCheckedChangeListener(this);
        // Checking the first tab fires onCheckedChanged, so the listener must be set first. That
        // call shows tab 0.
        tabButtonList.get(0).setChecked(true);
    }

    private void initView() {
        mRadioGroup = (RadioGroup) findViewById(R.id.main_bottom_rg);
        fragmentList = new ArrayList<>();
        Fragment[] tabs = {new VehicleFragment(), new LightsFragment(), new ChallengeFragment(),
                new FriendsFragment(), new MoreFragment()};
        // A recreated screen takes the tabs the manager has restored (tagged by position) again.
        for (int i = 0; i < tabs.length; i++) {
            // The tag is the tab index as a string, matching the tag that switchBarItem adds with.
            Fragment restored = getSupportFragmentManager().findFragmentByTag(String.valueOf(i));
            fragmentList.add(restored != null ? restored : tabs[i]);
        }

        // The button order must match fragmentList: button i selects fragment i.
        tabButtonList = new ArrayList<>(fragmentList.size());
        tabButtonList.add((RadioButton) findViewById(R.id.main_vehicle));
        tabButtonList.add((RadioButton) findViewById(R.id.main_lights));
        tabButtonList.add((RadioButton) findViewById(R.id.main_challenge));
        tabButtonList.add((RadioButton) findViewById(R.id.main_friends));
        tabButtonList.add((RadioButton) findViewById(R.id.main_more));
    }

    /**
     * A fragment is added the first time its tab is chosen, afterwards only shown or hidden.
     * Show and hide do not run onResume/onPause, so they are called here, on tabs whose views exist.
     */
    public void switchBarItem(int position) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragmentList.size(); i++) {
            Fragment fragment = fragmentList.get(i);
            if (position == i) {
                if (fragment.isAdded()) {
                    // A fragment whose view doesn't exist yet is not resumed by hand.
                    if (fragment.getView() != null) fragment.onResume();
                } else {
                    // The tag lets initView find this fragment again after the screen is
                    // recreated.
                    transaction.add(R.id.main_fragment_container, fragment, String.valueOf(i));
                }
                transaction.show(fragment);
            } else if (fragment.isAdded()) {
                if (fragment.getView() != null) fragment.onPause();
                transaction.hide(fragment);
            }
        }
        transaction.commit();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < tabButtonList.size(); i++) {
            if (tabButtonList.get(i).getId() == checkedId) {
                switchBarItem(i);
            }
        }
    }
}
