/*
 * Settings screen for a Bluetooth-linked vehicle. It shows a four-image carousel that advances by
 * itself and lays out its settings rows by the car style saved in shared preferences. Button
 * presses, seek bar releases and dialog choices become text or hex commands sent through the
 * LFBluetootService singleton. Replies arrive as broadcasts at mReceiver, which parses text
 * replies of the form +UNIT=, +ZSST= and +CRZE= in handleTextReply and decodes framed 0xAA…0xBB
 * packets to move the seek bars, the cruising button and the preselected shutdown option. The
 * isConnect flag, set only from these broadcasts, gates most actions; when it is false they show a
 * disconnect dialog instead.
 */
package com.velderix.reid.ui;

import static android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED;
import static android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE;
import static com.velderix.reid.bluetooth.LFBluetootService.ACTION_DATA_AVAILABLE;
import static com.velderix.reid.bluetooth.LFBluetootService.ACTION_GATT_CONNECTED;
import static com.velderix.reid.bluetooth.LFBluetootService.ACTION_GATT_DISCONNECTED;
import static com.velderix.reid.bluetooth.LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.velderix.reid.R;
import com.velderix.reid.bluetooth.LFBluetootService;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.YiHuoUtil;
import com.velderix.reid.view.ImagePaperAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SettingActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private final static String TAG = "SettingActivity";
    /**
     * Debug switch; while true, every log line guarded by "if (D)" below runs.
     */
    private static final boolean D = true;
    private static final int FUNC_SET_NAME = 1;

    /**
     * Starts false each time the activity is created and becomes true only when a data broadcast
     * or a six-byte frame arrives; a disconnect broadcast clears it. Until the first data arrives,
     * every gated action shows the disconnect dialog.
     */
    private boolean isConnect;
    /**
     * Either "KPH" or "MPH"; loaded in onResume with "KPH" as default and changed by selectKPH and
     * selectMPH. It picks the speed suffix in showDialog and how a 0xf6 frame maps onto
     * seekBar_max.
     */
    private String mUnit;
    /**
     * One busy flag shared by the unit, startup and walk buttons. A press sets it and the
     * follow-up query 300 ms later clears it, so any press in between is ignored, even on a
     * different one of those buttons.
     */
    private boolean isClick;
    private TextView mUnitKMH;
    private TextView mUnitMPH;
    private String speed_unit;
    /**
     * Set when a 0xA1 frame updates the cruising button, so later 0xA1 frames are ignored. It is
     * cleared 200 ms after the cruising button is pressed, which lets the next such frame through.
     */
    private boolean isClickCru = false;

    private TextView startupZeroIb;
    private TextView startupNonIb;
    private ImageView walkModeBtn;
    /**
     * Last reported states, "0" or "1", written by handleTextReply and saved to preferences.
     */
    private String startupMode;
    private String walkMode;
    /**
     * Four labels under the maximum-speed bar, filled by mHandler with km/h or mph values.
     */
    @ViewInject(R.id.max_speed_tv1)
    TextView maxSpeedTv1;
    @ViewInject(R.id.max_speed_tv2)
    TextView maxSpeedTv2;
    @ViewInject(R.id.max_speed_tv3)
    TextView maxSpeedTv3;
    @ViewInject(R.id.max_speed_tv4)
    TextView maxSpeedTv4;

    /**
     * Read in onResume with "reid01" as default; chooses the car image, which settings rows show
     * and which self-check screen opens.
     */
    private String carStyle;
    private SharedPreferences preference;
    private SharedPreferences.Editor mEditor;

    private SeekBar seekBar_max;
    private SeekBar seekBar_power;
    private SeekBar seekBar_sensitivity;
    /**
     * Parallel five-entry arrays for the shutdown-time dialog: the entry at index i in types is
     * listed and the entry at i in orders is sent as hex when confirmed.
     */
    private String[] types;
    private String[] orders;
    /**
     * Preselected index into types and orders, set from a 0xFA frame and clamped to 0..4 so it
     * stays inside both arrays.
     */
    private int min;

    private String seekBarStyle;
    /**
     * Command tables indexed directly by seek bar progress: 10 entries for speed, 7 for force, 11
     * for sensitivity. Each bar's maximum must stay below its table's length.
     */
    private String[] progressm_sudu;
    private String[] progressp_force;
    private String[] progresso_sensivity;
    /**
     * Progress captured when a bar is released. showDialog adds 6 to progress_sudu in place, so
     * after a speed dialog it holds the shown speed value, not the bar position.
     */
    private int progress_sudu;
    private int progress_force;
    private int progress_sensivity;

    private LayoutInflater inflater;
    private List<ImageView> list;
    /**
     * Carousel page index shared by the slideshow thread, which advances it, and the page
     * listener, which records user swipes.
     */
    private int currentItem = 0;
    private ScheduledExecutorService scheduledExecutorService;
    LinearLayout dotLayout;
    private List<ImageView> dotViewList;
    private ViewPager mviewPager;
    boolean isAutoPlay = true;

    /**
     * Multiplier for the speed shown in showDialog: 1 for km/h, 0.6 for mph, set by mHandler
     * messages 0 and 1.
     */
    private double num = 1;
    private Handler mTimerHandler;
    /**
     * Built while the activity is constructed on the main thread, so its messages run there. The
     * slideshow thread posts message 100 through it because the ViewPager may only be changed on
     * that thread; messages 0 and 1 switch the unit display.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    mviewPager.setCurrentItem(currentItem);// 设置当前页面
                    break;
                case 0:
                    num = 1;
                    mUnitKMH.setSelected(true);
                    mUnitMPH.setSelected(false);
                    maxSpeedTv1.setText("6");
                    maxSpeedTv2.setText("9");
                    maxSpeedTv3.setText("12");
                    maxSpeedTv4.setText("15");
                    break;
                // Mph labels are the km/h labels times 0.6: 6 becomes 3.6, 9 becomes 5.4, 12
                // becomes 7.2 and 15 becomes 9.
                case 1:
                    num = 0.6;
                    mUnitKMH.setSelected(false);
                    mUnitMPH.setSelected(true);
                    maxSpeedTv1.setText("3.6");
                    maxSpeedTv2.setText("5.4");
                    maxSpeedTv3.setText("7.2");
                    maxSpeedTv4.setText("9");
                    break;
            }
        }
    };
    /**
     * Choice in the shutdown-time dialog; reset to min each time the dialog opens.
     */
    private int indexWhich;
    private AlertDialog dialog;
    private AlertDialog mCurrentDlg;
    /**
     * Cruising state decoded from byte 7 of the last accepted 0xA1 frame; drives the selected
     * state of the cruising button.
     */
    private boolean cruisingModeOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        ViewUtils.inject(this);

        // The receiver hears bond changes and the four service actions. It is registered here and
        // unregistered in onDestroy, and RECEIVER_NOT_EXPORTED keeps other apps from sending it
        // broadcasts.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BOND_STATE_CHANGED);

        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);

        registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // initView must run first: initEvent attaches listeners to the views it looks up and
        // builds the carousel into its pager and dot layout.
        initView();
        initEvent();
    }

    private void initView() {
        ((TextView) findViewById(R.id.text_title)).setText(getText(R.string.setting_title));
        // Uses the application-wide preferences; one editor is kept and reused for every write in
        // this class.
        preference = MyApplication.preferences;
        mEditor = preference.edit();

        mUnitKMH = (TextView) findViewById(R.id.setting_km);
        mUnitMPH = (TextView) findViewById(R.id.setting_mile);
        startupZeroIb = (TextView) findViewById(R.id.startup_zero);
        startupNonIb = (TextView) findViewById(R.id.startup_non);
        walkModeBtn = (ImageView) findViewById(R.id.setting_walk_mode);

        seekBar_max = (SeekBar) findViewById(R.id.seekBar_max);
        seekBar_power = (SeekBar) findViewById(R.id.seekBar_power);
        seekBar_sensitivity = (SeekBar) findViewById(R.id.seekBar_sensitivity);

        types = new String[]{"\t10\t\t\t\t\t", "\t30\t\t\t\t\t", "\t60\t\t\t\t\t", "\t90\t\t\t\t\t", "120\t\t\t\t"};
        orders = new String[]{"AABF0A07BB", "AABF1E05BB", "AABF3C05BB", "AABF5A05BB", "AABF7805BB"};

        progressm_sudu = new String[]{"AA6F0608BB", "AA6F0707BB", "AA6F0809BB", "AA6F0908BB", "AA6F0A08BB", "AA6F0B07BB", "AA6F0C08BB", "AA6F0D07BB", "AA6F0E07BB", "AA6F0F06BB"};
        progressp_force = new String[]{"AA5F000ABB", "AA5F0109BB", "AA5F0209BB", "AA5F0308BB", "AA5F0409BB", "AA5F0508BB", "AA5F0608BB"};
        progresso_sensivity = new String[]{"AA7F0009BB", "AA7F0108BB", "AA7F0208BB", "AA7F0307BB", "AA7F0408BB", "AA7F0507BB", "AA7F0607BB", "AA7F0706BB", "AA7F0808BB", "AA7F0907BB", "AA7F0A07BB"};

        inflater = LayoutInflater.from(SettingActivity.this);
        mviewPager = (ViewPager) findViewById(R.id.myviewPager);
        dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
        dotLayout.removeAllViews();//清除默认的点
    }

    private void initEvent() {
        // Created on the main thread, so the delayed sends and flag resets posted through it run
        // on the same thread as the click handlers and the receiver.
        mTimerHandler = new Handler();
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.ll_setting_change_blu_name).setOnClickListener(this);
        findViewById(R.id.ll_setting_change_blu_pwd).setOnClickListener(this);
        findViewById(R.id.ll_setting_shutdown_time).setOnClickListener(this);
        findViewById(R.id.ll_setting_system_information).setOnClickListener(this);
        findViewById(R.id.ll_setting_self_check).setOnClickListener(this);
        findViewById(R.id.ll_setting_light).setOnClickListener(this);
        findViewById(R.id.setting_cruising_mode_btn).setOnClickListener(this);
        findViewById(R.id.setting_startup_tips).setOnClickListener(this);
        mUnitKMH.setOnClickListener(this);
        mUnitMPH.setOnClickListener(this);
        startupZeroIb.setOnClickListener(this);
        startupNonIb.setOnClickListener(this);
        walkModeBtn.setOnClickListener(this);

        //滑动条拖动事件
        seekBar_max.setOnSeekBarChangeListener(this);
        seekBar_power.setOnSeekBarChangeListener(this);
        seekBar_sensitivity.setOnSeekBarChangeListener(this);

        initPlayView();
    }

    /**
     * Builds four dots and four car pages; dot i stands for page i, which onPageSelected relies
     * on. Dot 0 starts as dots_normal because page 0 is shown first.
     */
    private void initPlayView() {
        dotViewList = new ArrayList<ImageView>();

        list = new ArrayList<ImageView>();

        // 得到一个LayoutParams对象//这里是LinearLayout

        for (int i = 0; i < 4; ++i) {
            ImageView dotView = new ImageView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
            // Width and height are overwritten with the x8 dimension, so the WRAP_CONTENT values
            // only seed the object.
            layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.x3);
            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.x3);
            layoutParams.height = (int) getResources().getDimension(R.dimen.x8);
            layoutParams.width = (int) getResources().getDimension(R.dimen.x8);
            if (i == 0) {
                dotView.setBackgroundResource(R.mipmap.dots_normal);
            } else {
                dotView.setBackgroundResource(R.mipmap.dots_light);
            }
            dotLayout.addView(dotView, layoutParams);
            dotViewList.add(dotView);
        }


        ImageView scrollView_item1 = (ImageView) inflater.inflate(R.layout.scroll_vew_item, null);
        ImageView scrollView_item2 = (ImageView) inflater.inflate(R.layout.scroll_vew_item, null);
        ImageView scrollView_item3 = (ImageView) inflater.inflate(R.layout.scroll_vew_item, null);
        ImageView scrollView_item4 = (ImageView) inflater.inflate(R.layout.scroll_vew_item, null);

        scrollView_item1.setBackgroundResource(R.mipmap.car_q3);
        scrollView_item2.setBackgroundResource(R.mipmap.car_q1);
        scrollView_item3.setBackgroundResource(R.mipmap.car_v1);
        scrollView_item4.setBackgroundResource(R.mipmap.car_k1);

        list.add(scrollView_item1);
        list.add(scrollView_item2);
        list.add(scrollView_item3);
        list.add(scrollView_item4);

        ImagePaperAdapter adapter = new ImagePaperAdapter((ArrayList) list);

        mviewPager.setAdapter(adapter);// 设置适配器
        mviewPager.setCurrentItem(0);// 设当前页面为images集合中的第一个图片
        // The listener must be attached before startPlay, so that automatic page changes also
        // update currentItem and the dots.
        mviewPager.setOnPageChangeListener(new MyPageChangeListener());//设置一个监听器，当ViewPager中的页面改变时调用
        startPlay();
    }

    /**
     * This listener keeps its own isAutoPlay, separate from the activity field: a drag sets it
     * false and a settle sets it true.
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        boolean isAutoPlay = false;

        /**
         * Keeps currentItem in step with swipes, so the next slideshow tick continues from the
         * page the user chose. Example: a swipe to page 2 makes the next tick move to page 3.
         */
        @Override
        public void onPageSelected(int index) {
            currentItem = index;
            for (int i = 0; i < dotViewList.size(); ++i) {
                if (i == index) {
                    dotViewList.get(index).setBackgroundResource(R.mipmap.dots_normal);
                } else {
                    dotViewList.get(i).setBackgroundResource(R.mipmap.dots_light);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When a scroll comes to rest without settling, the user dragged against an end, so
            // the pager wraps from the last page to the first or from the first to the last. A
            // drag that settles on a new page sets isAutoPlay true and skips the wrap.
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    if ((mviewPager.getCurrentItem() == mviewPager
                            .getAdapter().getCount() - 1)
                            && !isAutoPlay) {
                        mviewPager.setCurrentItem(0);
                    } else if (mviewPager.getCurrentItem() == 0 && !isAutoPlay) {
                        mviewPager.setCurrentItem(mviewPager.getAdapter()
                                .getCount() - 1);
                    }
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    isAutoPlay = false;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    isAutoPlay = true;
                    break;
            }
        }
    }


    /**
     * One background thread runs SlideShowTask first after 1 second and then every 4 seconds until
     * onDestroy shuts it down.
     */
    private void startPlay() {
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 4, TimeUnit.SECONDS);
    }

    private class SlideShowTask implements Runnable {
        @Override
        public void run() {
            // Only the next index is computed here; message 100 makes mHandler apply it on the
            // main thread. Example with four pages: 3 becomes (3 + 1) % 4 = 0, wrapping to the
            // first image.
            synchronized (mviewPager) {
                currentItem = (currentItem + 1) % list.size();
                mHandler.sendEmptyMessage(100);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Preferences are read again on every resume, not only at creation.
        mUnit = preference.getString(Constants.PREFERENCES_PREFERENCE_UNIT, "KPH");
        carStyle = preference.getString(Constants.PREFERENCES_CAR_STYLE, "reid01");

        // Each known car style sets the car image and which of the four rows are visible; an
        // unknown style leaves the layout as it is.
        if (carStyle.equals("reid01")) {
            ((ImageView) findViewById(R.id.setting_car_h3)).setBackgroundResource(R.mipmap.setting_car_l1);
            findViewById(R.id.setting_items01).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_startup_walk_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_setting_shutdown_time).setVisibility(View.GONE);
            findViewById(R.id.setting_items02).setVisibility(View.GONE);
        } else if (carStyle.equals("reid02") || carStyle.equals("reid11")) {
            ((ImageView) findViewById(R.id.setting_car_h3)).setBackgroundResource(R.mipmap.setting_car_l1plus);
            findViewById(R.id.setting_items01).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_startup_walk_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_setting_shutdown_time).setVisibility(View.GONE);
            findViewById(R.id.setting_items02).setVisibility(View.GONE);
        } else if (carStyle.equals("reid03")) {
            ((ImageView) findViewById(R.id.setting_car_h3)).setBackgroundResource(R.mipmap.setting_car_vertex);
            findViewById(R.id.setting_items01).setVisibility(View.GONE);
            findViewById(R.id.setting_startup_walk_ll).setVisibility(View.GONE);
            findViewById(R.id.ll_setting_shutdown_time).setVisibility(View.GONE);
            findViewById(R.id.setting_items02).setVisibility(View.GONE);
        } else if (carStyle.equals("reid04")) {
            ((ImageView) findViewById(R.id.setting_car_h3)).setBackgroundResource(R.mipmap.setting_car_havocplus);
            findViewById(R.id.setting_items01).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_startup_walk_ll).setVisibility(View.GONE);
            findViewById(R.id.ll_setting_shutdown_time).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_items02).setVisibility(View.VISIBLE);
        } else if (carStyle.equals("reid07") || carStyle.equals("reid08")) {
            if (carStyle.equals("reid07")) {
                ((ImageView) findViewById(R.id.setting_car_h3)).setBackgroundResource(R.mipmap.setting_car_boost);
            } else {
                ((ImageView) findViewById(R.id.setting_car_h3)).setBackgroundResource(R.drawable.setting_car_overdrive);
            }
            findViewById(R.id.setting_items01).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_startup_walk_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_setting_shutdown_time).setVisibility(View.GONE);
            findViewById(R.id.setting_items02).setVisibility(View.GONE);
        }

        // The locally saved unit is shown at once, before the device's reply to +UNIT=? can
        // override it through handleTextReply.
        if (mUnit.equals("KPH")) {
            mHandler.sendEmptyMessage(0);
        } else {
            mHandler.sendEmptyMessage(1);
        }
        // The three queries are spaced 0, 200 and 400 ms apart rather than sent together; each
        // reply comes back as its own data broadcast.
        LFBluetootService.getInstent().sendString("+UNIT=?");
        mTimerHandler.postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          LFBluetootService.getInstent().sendString("+ZSST=?");
                                      }
                                  }, 200
        );
        mTimerHandler.postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          LFBluetootService.getInstent().sendString("+CRZE=?");
                                      }
                                  }, 400
        );

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the slideshow thread, then removes the receiver registered in onCreate.
        scheduledExecutorService.shutdown();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_back:
                finish();
                break;
            // Self check opens one of two screens by carStyle: reid03 and reid04 use
            // CheckInfoActivity, every other style uses CheckInfoLiangLunActivity.
            case R.id.ll_setting_self_check:
                if (isConnect) {
                    if (carStyle.equals("reid03") || carStyle.equals("reid04")) {
                        startActivity(new Intent(SettingActivity.this, CheckInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else {
                        startActivity(new Intent(SettingActivity.this, CheckInfoLiangLunActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                } else {
                    SystemUtility.disconnectDialog(this);
                }
                break;
            case R.id.ll_setting_shutdown_time:
                if (isConnect) {
                    showTimerDialog();
                } else {
                    SystemUtility.disconnectDialog(this);
                }
                break;
            case R.id.ll_setting_change_blu_name:
                if (isConnect) {
                    showReName();
                } else {
                    SystemUtility.disconnectDialog(this);
                }
                break;
            case R.id.ll_setting_change_blu_pwd:
                if (isConnect) {
                    startActivity(new Intent(SettingActivity.this, ChangePasswordActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    SystemUtility.disconnectDialog(this);
                }
                break;
            case R.id.ll_setting_system_information:
                if (isConnect) {
                    startActivity(new Intent(SettingActivity.this, SystemInfoActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    SystemUtility.disconnectDialog(this);
                }
                break;
            case R.id.setting_cruising_mode_btn:
                if (isConnect) {
                    // Sends a fixed hex command without changing the button. The button follows
                    // the next 0xA1 frame that arrives after isClickCru is cleared 200 ms later.
                    LFBluetootService.getInstent().sendHexString("AA040601A9BB");
                    mTimerHandler.postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      isClickCru = false;
                                                  }
                                              }, 200
                    );
                } else {
                    SystemUtility.disconnectDialog(this);
                }
                break;
            // The unit buttons are not gated by isConnect. The choice is saved and shown at once,
            // and 300 ms later the device is asked for its unit, whose reply can switch it back.
            case R.id.setting_km:
                if (!isClick) {
                    isClick = true;
                    LFBluetootService.getInstent().sendString("+UNIT=0");
                    selectKPH();
                    mTimerHandler.postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      LFBluetootService.getInstent().sendString("+UNIT=?");
                                                      isClick = false;
                                                  }
                                              }, 300
                    );
                }
                break;
            case R.id.setting_mile:
                if (!isClick) {
                    isClick = true;
                    LFBluetootService.getInstent().sendString("+UNIT=1");
                    selectMPH();
                    mTimerHandler.postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      LFBluetootService.getInstent().sendString("+UNIT=?");
                                                      isClick = false;
                                                  }
                                              }, 300
                    );
                }
                break;
            case R.id.startup_zero:
                // The selection changes before any reply; the +ZSST=? query 300 ms later lets the
                // device's answer correct it and releases isClick.
                if (isConnect) {
                    if (!isClick) {
                        isClick = true;
                        startupZeroIb.setSelected(true);
                        startupNonIb.setSelected(false);
                        LFBluetootService.getInstent().sendString("+ZSST=0");
                        mTimerHandler.postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          LFBluetootService.getInstent().sendString("+ZSST=?");
                                                          isClick = false;
                                                      }
                                                  }, 300
                        );
                    }
                } else {
                    SystemUtility.disconnectDialog(this);
                }
                break;
            case R.id.startup_non:
                if (isConnect) {
                    if (!isClick) {
                        isClick = true;
                        startupZeroIb.setSelected(false);
                        startupNonIb.setSelected(true);
                        LFBluetootService.getInstent().sendString("+ZSST=1");
                        mTimerHandler.postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          LFBluetootService.getInstent().sendString("+ZSST=?");
                                                          isClick = false;
                                                      }
                                                  }, 300
                        );
                    }
                } else {
                    SystemUtility.disconnectDialog(this);
                }
                break;
            case R.id.setting_walk_mode:
                if (isConnect) {
                    if (!isClick) {
                        isClick = true;
                        // walkMode is set only from a "+CRZE=" reply. The command sent is the
                        // opposite of the last reported state; before any reply it counts as off.
                        if ("1".equals(walkMode)) {
                            LFBluetootService.getInstent().sendString("+CRZE=0");
                            walkModeBtn.setSelected(false);
                        } else {
                            walkModeBtn.setSelected(true);
                            LFBluetootService.getInstent().sendString("+CRZE=1");
                        }
                        mTimerHandler.postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          LFBluetootService.getInstent().sendString("+CRZE=?");
                                                          isClick = false;
                                                      }
                                                  }, 300
                        );
                    }
                } else {
                    SystemUtility.disconnectDialog(this);
                }
                break;
            case R.id.setting_startup_tips:
                startupTips();
                break;
        }
    }

    /**
     * Information dialog stretched to full width and centered; the OK button or a tap outside
     * closes it.
     */
    private void startupTips() {
        final Dialog dialogTips = new Dialog(this, R.style.dialog_warn);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_tips, null);
        Window window = dialogTips.getWindow();
        if (null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }
        dialogTips.setContentView(view);
        dialogTips.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTips.dismiss();
            }
        });
        dialogTips.setCanceledOnTouchOutside(true);
        dialogTips.show();
    }

    /**
     * Updates the field, the saved preference and the labels together; commit writes the
     * preference synchronously.
     */
    private void selectMPH() {
        mUnit = "MPH";
        mEditor.putString(Constants.PREFERENCES_PREFERENCE_UNIT, "MPH");
        mEditor.commit();
        mHandler.sendEmptyMessage(1);
    }

    private void selectKPH() {
        mUnit = "KPH";
        mEditor.putString(Constants.PREFERENCES_PREFERENCE_UNIT, "KPH");
        mEditor.commit();
        mHandler.sendEmptyMessage(0);
    }

    /**
     * min is 0 until a 0xFA frame arrives, so before that the first option is checked.
     */
    private void showTimerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.setting_shutdown_time_title));
        builder.setSingleChoiceItems(types, min, dialogChoiseListener);
        indexWhich = min;
        builder.setPositiveButton(R.string.ok, new CitySetListener());
        builder.setNegativeButton(R.string.cancel, new NegativeListener());
        dialog = builder.create();
        dialog.show();
    }

    private DialogInterface.OnClickListener dialogChoiseListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog can be confirmed without picking an item, in which case the preselected
            // index (min) is sent.
            indexWhich = which;
            Log.e("orderwhich", indexWhich + "");
        }
    };

    /**
     * Sends the command at the chosen index; the dialog then closes as AlertDialog buttons do by
     * default.
     */
    class CitySetListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            LFBluetootService.getInstent().sendHexString(orders[indexWhich]);
        }
    }

    class NegativeListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Nothing is sent while dragging. On release the bar's progress picks a command and a confirm
     * dialog opens; when disconnected, the bar snaps back to 0 and the disconnect dialog appears.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.seekBar_max:
                if (isConnect) {
                    seekBarStyle = "1";
                    progress_sudu = seekBar_max.getProgress();
                    // Example: releasing the speed bar at 3 passes progressm_sudu[3] and shows a
                    // speed of 9 in the dialog.
                    showDialog(seekBarStyle, progressm_sudu[progress_sudu]);
                } else {
                    seekBar_max.setProgress(0);
                    SystemUtility.disconnectDialog(this);
                }
                break;
            case R.id.seekBar_power:
                if (isConnect) {
                    seekBarStyle = "2";
                    progress_force = seekBar_power.getProgress();
                    showDialog(seekBarStyle, progressp_force[progress_force]);
                } else {
                    seekBar_power.setProgress(0);
                    SystemUtility.disconnectDialog(this);
                }
                break;
            case R.id.seekBar_sensitivity:
                if (isConnect) {
                    seekBarStyle = "3";
                    progress_sensivity = seekBar_sensitivity.getProgress();
                    showDialog(seekBarStyle, progresso_sensivity[progress_sensivity]);
                } else {
                    seekBar_sensitivity.setProgress(0);
                    SystemUtility.disconnectDialog(this);
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * style "1" is the speed bar, "2" the force bar, and any other value the sensitivity bar. The
     * command goes out only on OK; cancel sends nothing, and the bar keeps its new position either
     * way.
     */
    private void showDialog(final String style, final String hexString) {
        final Dialog dialog = new Dialog(this, R.style.dialog_warn);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
        dialog.setContentView(view);
        if (style.equals("1")) {
            TextView textView = ((TextView) dialog.findViewById(R.id.tv_speed_text));
            TextView valuetextView = ((TextView) dialog.findViewById(R.id.tv_speed_value));
            // Progress plus 6 gives the shown speed: progress 3 becomes 9, shown as "9.0 km/h", or
            // with num 0.6 as "5.4 mph".
            progress_sudu += 6;
            if (mUnit.equals("KPH")) {
                speed_unit = "km/h";
            } else {
                speed_unit = "mph";
            }
            textView.setText(getText(R.string.seekbar_highest_speed));
            valuetextView.setText(String.format("%.1f", num * progress_sudu) + " " + speed_unit);
        } else if (style.equals("2")) {
            ((TextView) dialog.findViewById(R.id.tv_speed_text)).setText(getText(R.string.seekbar_force));
            ((TextView) dialog.findViewById(R.id.tv_speed_value)).setText(String.valueOf(progress_force));
        } else {
            ((TextView) dialog.findViewById(R.id.tv_speed_text)).setText(getText(R.string.seekbar_sensivity));
            ((TextView) dialog.findViewById(R.id.tv_speed_value)).setText(String.valueOf(progress_sensivity));
        }

        dialog.findViewById(R.id.blt_set_ok_fix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LFBluetootService.getInstent().sendHexString(hexString);
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.blt_set_cancle_fix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * A blank or whitespace-only name shows a warning and sends nothing; any other name is sent
     * untrimmed after "SN+". The dialog closes in both cases, and the success toast appears
     * without waiting for a reply.
     */
    private void showReName() {
        final Dialog dialog = new Dialog(this, R.style.dialog_warn);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_rename, null);
        dialog.setContentView(view);
        dialog.findViewById(R.id.change_name_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String bluetoothName = ((EditText) dialog.findViewById(R.id.bluetooth_new_name)).getText().toString();
                if (bluetoothName.trim().isEmpty()) {
                    Toast.makeText(SettingActivity.this, R.string.empty_name, Toast.LENGTH_SHORT).show();
                } else {
                    LFBluetootService.getInstent().sendString("SN+" + bluetoothName);
                    Toast.makeText(SettingActivity.this, R.string.change_name_succeed, Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.change_name_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Every data payload reaches this method as text, binary frames included; each block acts only
     * when its key appears in the text.
     */
    private void handleTextReply(String resultValue) {
        if (resultValue.contains("+UNIT=")) {
            // Only the exact texts +UNIT=0 and +UNIT=1 change the unit; any other text containing
            // the key keeps mUnit and saves it again.
            if (resultValue.equals("+UNIT=0")) {
                selectKPH();
            } else if (resultValue.equals("+UNIT=1")) {
                selectMPH();
            }
            mEditor.putString(Constants.PREFERENCES_PREFERENCE_UNIT, mUnit).commit();
        }
        if (resultValue.contains("+ZSST=")) {
            // Any +ZSST= text other than exactly +ZSST=1, including one with extra trailing
            // characters, is treated as 0.
            if (resultValue.equals("+ZSST=1")) {
                startupMode = "1";
                startupZeroIb.setSelected(false);
                startupNonIb.setSelected(true);
            } else {
                startupMode = "0";
                startupZeroIb.setSelected(true);
                startupNonIb.setSelected(false);
            }
            mEditor.putString(Constants.PREFERENCES_STARTUP_MODE, startupMode).commit();
        }
        if (resultValue.contains("+CRZE=")) {
            // As with +ZSST=, only the exact text +CRZE=1 counts as on; anything else containing
            // the key sets walkMode to "0".
            if (resultValue.equals("+CRZE=1")) {
                walkMode = "1";
                walkModeBtn.setSelected(true);
            } else {
                walkMode = "0";
                walkModeBtn.setSelected(false);
            }
            mEditor.putString(Constants.PREFERENCES_WALK_MODE, walkMode).commit();
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update views
     * directly.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Bond state changes are only logged; the -1 default matches no case.
                final int state = intent.getIntExtra(EXTRA_BOND_STATE, -1); // 当前状态
                switch (state) {
                    case BluetoothDevice.BOND_BONDED:
                        if (D) Log.e(TAG, "BluetoothDevice bonded");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        if (D) Log.e(TAG, "BluetoothDevice bonding");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        if (D) Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                    default:
                        break;
                }
            } else if (ACTION_GATT_CONNECTED.equals(action)) {
                if (D) Log.d(TAG, ACTION_GATT_CONNECTED);
            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                if (D) Log.d(TAG, ACTION_GATT_DISCONNECTED);
                // With isConnect false, the gated actions show the disconnect dialog; the flag is
                // also saved under PREFERENCES_ISCONNECT.
                isConnect = false;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();
            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Service discovery also records the link as not connected; only arriving data
                // sets it true.
                isConnect = false;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();
                if (D) Log.d(TAG, ACTION_GATT_SERVICES_DISCOVERED);
            } else if (LFBluetootService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Any data broadcast marks the link as connected, whatever its content.
                isConnect = true;
                mEditor.putBoolean(Constants.PREFERENCES_ISCONNECT, isConnect);
                mEditor.commit();
                if (D) Log.d(TAG, ACTION_DATA_AVAILABLE);
                if (D) Log.d(TAG, ACTION_DATA_AVAILABLE);
                Log.d("LFBluetootService.DATA=", ACTION_DATA_AVAILABLE);
                final byte[] rawValue = intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA);
                Log.d("LFBluetooth_rawValue=", String.valueOf(rawValue));

                // Decoded with the platform default charset, so text replies such as +UNIT=1 can
                // be compared as strings.
                String resultValue = new String(rawValue);
                handleTextReply(resultValue);

                // Only a 10-byte frame is decoded here: it must start with 0xAA, end with 0xBB,
                // and byte 8 must equal YiHuoUtil.getXor of the frame. Any other payload skips
                // this block but has already gone through handleTextReply as text.
                if (rawValue.length == 10 && (rawValue[0] & 0xff) == 0xAA && (rawValue[9] & 0xff) == 0xBB && (YiHuoUtil.getXor(rawValue) & 0xff) == (rawValue[8] & 0xff)) {
                    int command = rawValue[1] & 0xFF;
                    // Byte 7 as two hex digits; the zero pad keeps substring(0, 1) on the high
                    // nibble. Example: 0x0F gives "0f", high digit "0", so cruising is off; 0x10
                    // gives "10", so it is on.
                    String cruisingV = Integer.toHexString(rawValue[7] & 0xFF);
                    if (cruisingV.length() < 2) {
                        cruisingV = "0" + cruisingV;
                    }
                    if (command == 0xA1 && !isClickCru) {
                        isClickCru = true;
                        //巡航模式
                        Log.i(TAG, "cruisingV==" + cruisingV);
                        if ((cruisingV.substring(0, 1).equals("0"))) {
                            cruisingModeOn = false;
                        } else {//巡航模式打开
                            cruisingModeOn = true;
                        }
                        findViewById(R.id.setting_cruising_mode_btn).setSelected(cruisingModeOn);
                    }
                }

                // A six-byte frame needs only its start and end bytes; no checksum is compared.
                // Byte 1 is the command and bytes 2 and 3 are the payload.
                if (rawValue.length == 6 && (rawValue[0] & 0xff) == 0xAA && (rawValue[5] & 0xff) == 0xBB) {
                    int command = rawValue[1] & 0xFF;
                    int valueA = rawValue[2] & 0xFF;
                    int valueB = rawValue[3] & 0xFF;
                    isConnect = true;
                    Log.d("value=", String.valueOf(((rawValue[2] & 0xFF) << 8) + (rawValue[3] & 0xFF)));
                    // Padding to two digits lets the nibble split below use substring(0, 1) and
                    // substring(1, 2); without it, 0x05 would give "5" and substring(1, 2) would
                    // throw.
                    String hexStringA = Integer.toHexString(valueA);
                    if (hexStringA.length() < 2) {
                        hexStringA = "0" + hexStringA;
                    }
                    Log.d("resultValueAi==", hexStringA);
                    String hexStringB = Integer.toHexString(valueB);
                    if (hexStringB.length() < 2) {
                        hexStringB = "0" + hexStringB;
                    }
                    Log.d("resultValueBi==", hexStringB);

                    switch (command) {
                        // The two payload bytes are split into four nibbles: the second goes to
                        // the force bar, the third, clamped to 1..10, to the sensitivity bar, and
                        // the fourth to the speed bar. Example: bytes 0x35 and 0x27 give 3, 5, 2
                        // and 7, so force 5 and sensitivity 2.
                        case 0xf6://功能命令
                            String indexOne = hexStringA.substring(0, 1);
                            String indexTwo = hexStringA.substring(1, 2);
                            String indexThree = hexStringB.substring(0, 1);
                            String indexFour = hexStringB.substring(1, 2);
                            int ia = Integer.parseInt(indexOne, 16);
                            Log.i("ia", ia + "");
                            int ib = Integer.parseInt(indexTwo, 16);
                            Log.i("ib", ib + "");
                            int ic = Integer.parseInt(indexThree, 16);
                            Log.i("ic", ic + "");
                            if (ic > 10) {
                                ic = 10;
                            } else {
                                if (ic < 1) {
                                    ic = 1;
                                }
                            }
                            int id = Integer.parseInt(indexFour, 16);
                            Log.i("id", "progress_sudu--------------" + ib + "------" + id + "-------" + ic);

                            //设置显示最大速度
                            seekBar_power.setProgress(ib);
                            // In km/h the fourth nibble maps to progress id - 1. In mph, ids below
                            // 5 map the same way, 5 and 6 share progress 3, 7 gives 4, 8 gives 5,
                            // and 9 or more give 6. Example: id 7 becomes progress 6 in km/h but 4
                            // in mph.
                            if (mUnit.equals("KPH")) {
                                seekBar_max.setProgress(id - 1);
                            } else {
                                if (id < 5) {
                                    seekBar_max.setProgress(id - 1);
                                } else if (id < 7) {
                                    seekBar_max.setProgress(3);
                                } else if (id < 8) {
                                    seekBar_max.setProgress(4);
                                } else if (id < 9) {
                                    seekBar_max.setProgress(5);
                                } else {
                                    seekBar_max.setProgress(6);
                                }
                            }
                            seekBar_sensitivity.setProgress(ic);
                            break;
                        case 0xFA://时间组
                            // Byte 2 divided by 30 and clamped to 0..4 becomes the preselected
                            // shutdown option. Example: 60 gives 2; 150 gives 5, which is clamped
                            // to 4.
                            min = valueA / 30;
                            if (min < 0) {
                                min = 0;
                            } else if (min > 4) {
                                min = 4;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

}
