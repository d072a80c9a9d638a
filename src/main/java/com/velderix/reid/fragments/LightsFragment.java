/*
 * Drives a Bluetooth device's light settings from one fragment screen, choosing one of three
 * layouts from the car style saved in SharedPreferences. Taps, colour-wheel touches and seek-bar
 * releases become command strings, either plain text or hex frames of the form AA + mode + colour
 * + brightness + sum field + BB. These go out through LFBluetootService, often after a short delay
 * on mTimerHandler. Most choices are saved to preferences so that onResume and later commands can
 * read them back. A broadcast receiver updates connection, head-light and boost-light state from
 * device replies, and a background thread feeds random digits to the music icons through mHandler.
 */
package com.velderix.reid.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velderix.reid.R;
import com.velderix.reid.bluetooth.LFBluetootService;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.DensityUtil;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 控制灯光
 */

public class LightsFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    private static final boolean DEBUG = true;
    private static String TAG = "LightsFragment";
    private View rootView;
    private Context context;
    private TextView lightSolidTv;
    // 车型
    private String carStyle;
    // 是否连上设备
    private boolean isConnect;
    private LinearLayout llSolidSelect;
    private ImageView h_color, lightsColorOn;
    /**
     * Replaced on every setRotationValue call; only the newest animator is kept.
     */
    private ValueAnimator indicatorAnimator; // 渐变色转盘指针
    private SeekBar mSeekBar_bright, mSeekBar_beam, mSeekBar_beam_bright;
    private SharedPreferences preference;
    private SharedPreferences.Editor mEditor;
    String colorType;
    private String colorDateOld, lightStyle;
    private Bitmap bitmap;
    private int pixel, pixelRed, pixelGreen, pixelBlue;
    /**
     * Centre of the colour wheel in view pixels, set by getBGXY from half the measured size;
     * onTouch measures angles around this point.
     */
    private float yuan_x, yuan_y;
    /**
     * Scratch values that onTouch rewrites on every move or release, so only the last touch's
     * numbers remain.
     */
    private float centerX, centerY, eventX, eventY, absTouchX, absTouchY, deltaX, deltaY;
    /**
     * Two-digit hex parts used to build frames; in onTouch color_r is filled from the pixel's blue
     * byte and color_b from its red byte, so the picked colour string runs blue, green, red.
     */
    private String color_liangdu, color_r, color_g, color_b, color_rgb;
    private String color_rgb_beam;
    /**
     * isLightOn starts true and is reloaded in onResume for reid04; isMusic is set only by
     * showSelectView and is read by the music thread.
     */
    private boolean isLightOn = true, isMusic;
    /**
     * Holds sums of DensityUtil.getZeroOfTime over frame parts; each is turned into at least two
     * hex digits for the frame's sum field.
     */
    private int zeroSum, rgbZero, modeZero, zeroSum3, zeroSum2;
    /**
     * Debounce flag shared by the boost button and the four h_ colour buttons; while it is true,
     * taps on those buttons do nothing until a delayed runnable clears it.
     */
    private boolean isClick = false;
    private String myTime;
    private int mImage_bgwidth, mImage_bgheight;
    String btnColorStyle;
    /**
     * Colour part chosen by setLightColorBtn, in the same blue-green-red order that onTouch
     * builds.
     */
    private String btnColorStr;
    private String uid;
    /**
     * Form parameters for postGiftCount; a new map is made on each call, and the request's
     * getParams returns whatever this field holds when Volley asks.
     */
    private Map<String, String> mapGoodsCount;
    /**
     * Beam colour channels derived from the beam seek bar position in onStopTrackingTouch, each 0
     * to 255.
     */
    int beamRed, beamGreen, beamBlue;
    /**
     * Brightness bucket from 0 to 5 computed when the brightness bar is released and saved beside
     * the raw value.
     */
    private int liangduCount = 0;
    /**
     * Last command built; delayed runnables read this field when they run, not when they are
     * posted, so a command written in between is the one that gets sent.
     */
    private String result, musicDigits, musicDigitsCsv;
    // 头灯开关，远光灯开关状态
    private boolean headLightOn, beamLightOn;
    /**
     * The 15 music ImageViews in order; position i shows the icon picked by the i-th digit of
     * musicDigits.
     */
    private List<ImageView> resultList;
    /**
     * Scratch channel values written by getColorValue.
     */
    int colorIntR, colorIntG, colorIntB;
    /**
     * Created in initView on the main thread and used to delay sends and to clear isClick.
     */
    private Handler mTimerHandler;
    private ImageView boostLightIcon, boostLightBtn;
    // 加速灯
    private boolean boostLigntOn;
    private TimerTask challengeTimeTask;
    private Timer challengeTime;
    private Animation operatingAnim;
    // 音乐灯选项
    private int[] musicIconArray;
    private ImageView lightMusic01, lightMusic02, lightMusic03, lightMusic04,
            lightMusic05, lightMusic06, lightMusic07, lightMusic08, lightMusic09,
            lightMusic10, lightMusic11, lightMusic12, lightMusic13, lightMusic14,
            lightMusic15;
    private boolean moreDetail;
    private String zeroHexStr;
    private Random randomGift;
    // The running music thread; it stops once this no longer names it
    private volatile Thread musicThread;
    /**
     * Built with the looper of the thread that creates the fragment. The music thread posts
     * COLOR_CHANGE here so that icon changes run on that thread, and the icons change only while
     * AudioManager reports that music is playing.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COLOR_CHANGE:
                    if (am.isMusicActive()) {
                        showMusicIcon(musicDigits);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The only message code that mHandler acts on; any other code is ignored.
     */
    private final static int COLOR_CHANGE = 0x0001;
    private double current_time = 0;
    /**
     * Rotation in degrees last set on the wheel pointer; the preset colours use 0, 120, 235 and
     * 300, and onResume restores it from preferences.
     */
    private float jiaodu;
    /**
     * Set in initMusicView before the music thread starts, so mHandler can query it.
     */
    AudioManager am;
    private float ratio;
    /**
     * BLE 连接
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each broadcast that matches the filter built in
        // onViewCreated. Bond changes are only logged, GATT connect and disconnect set isConnect,
        // and data packets may update head-light and boost-light state.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A missing extra gives -1, which falls to the default case and does nothing.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                switch (state) {
                    case BluetoothDevice.BOND_BONDING:
                        if (DEBUG)
                            Log.e(TAG, "BluetoothDevice bonding");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        if (DEBUG)
                            Log.e(TAG, "BluetoothDevice bonded");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        if (DEBUG)
                            Log.e(TAG, "BluetoothDevice not bonded");
                        break;
                    default:
                        break;
                }
            } else if (LFBluetootService.ACTION_GATT_CONNECTED.equals(action)) {
                if (DEBUG)
                    Log.d(TAG, LFBluetootService.ACTION_GATT_CONNECTED);
                // Only the flag changes here; screens that need a connection check it on their
                // next tap.
                isConnect = true;
            } else if (LFBluetootService.ACTION_GATT_DISCONNECTED.equals(action)) {
                if (DEBUG)
                    Log.d(TAG, LFBluetootService.ACTION_GATT_DISCONNECTED);
                isConnect = false;
            } else if (LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                if (DEBUG)
                    Log.d(TAG, LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
            } else if (LFBluetootService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Raw reply bytes from the service; all parsing below works on text made from
                // them.
                byte[] buffer = intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA);
                // Any incoming data is taken as proof of a connection, even without an earlier
                // GATT_CONNECTED broadcast.
                isConnect = true;
                String dataStr = new String(buffer);
                try {
                    // The bytes were first decoded with the platform default charset; that text is
                    // re-encoded as UTF-8 and those bytes are read as GBK. If this throws, the
                    // first decoding is kept.
                    dataStr = new String(dataStr.getBytes("utf-8"), "gbk");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Only the reid01, reid02 and reid11 layouts react to HLGT replies. An exact
                // HLGT=0 or HLGT=1 sets headLightOn and the head button; any other text containing
                // HLGT leaves them unchanged, yet the current value is still saved.
                if ((carStyle.equals("reid01") || carStyle.equals("reid02") || carStyle.equals("reid11"))
                        && dataStr.contains("HLGT")) {
                    if (dataStr.equals("HLGT=0")) {
                        headLightOn = false;
                        rootView.findViewById(R.id.lianglun_head_lights_btn).setSelected(false);
                    }else if (dataStr.equals("HLGT=1")) {
                        headLightOn = true;
                        rootView.findViewById(R.id.lianglun_head_lights_btn).setSelected(true);
                    }
                    mEditor.putBoolean(Constants.PREFERENCES_HEAD_LIGHT_ON, headLightOn).commit();
                }
                // Any reply containing +EVLT= sets the boost state. Only an exact +EVLT=0 means
                // off; every other value, such as +EVLT=1 or +EVLT=1 followed by more text, counts
                // as on.
                if (dataStr.contains("+EVLT=")) {
                    if (dataStr.equals("+EVLT=0")) {
                        // 关
                        boostLigntOn = false;
                    } else {
                        // 开
                        boostLigntOn = true;
                    }
                    // Both boost views are updated, so the screen follows the device's answer even
                    // after the button's optimistic update.
                    setBoostLightView(boostLigntOn);
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView is kept in a field because every later method finds its views through it.
        rootView = inflater.inflate(R.layout.activity_light_qs, container, false);

        return rootView;
    }

    /**
     * initView must run before initEvent, because initEvent reads preference and attaches
     * listeners to the seek bars and the boost button that initView looks up. initMusicView fills
     * resultList before randomNumbers starts the thread whose messages lead to showMusicIcon.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();

        // 初始化ui
        initView();

        // 初始化声音灯路径
        initMusicView();

        // 创建随机数产生超炫幻觉
        randomNumbers();

        initEvent();
        /**
         * BLE 连接
         */
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(LFBluetootService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(LFBluetootService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(LFBluetootService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(LFBluetootService.ACTION_DATA_AVAILABLE);
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; the registration stays in place
        // until onDestroy unregisters it.
        context.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);


    }

    /**
     * 初始化ui
     */
    private void initView() {
        // One app-wide SharedPreferences object and a single editor that every save below reuses;
        // commit writes to disk synchronously on the calling thread.
        preference = MyApplication.preferences;
        mEditor = preference.edit();

        rootView.findViewById(R.id.top_back).setVisibility(View.GONE);
        rootView.findViewById(R.id.top_info_tv).setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.text_title)).setText(getText(R.string.main_lights));

        llSolidSelect = (LinearLayout) rootView.findViewById(R.id.ll_solid_select);

        lightSolidTv = (TextView) rootView.findViewById(R.id.light_solid_select_tv);

        lightsColorOn = (ImageView) rootView.findViewById(R.id.lights_color_on);

        h_color = (ImageView) rootView.findViewById(R.id.light_color);

        mSeekBar_bright = (SeekBar) rootView.findViewById(R.id.light_seekBar_bright);
        mSeekBar_beam = (SeekBar) rootView.findViewById(R.id.light_beam_seekBar);
        mSeekBar_beam_bright = (SeekBar) rootView.findViewById(R.id.light_beam_seekBar_bright);

        boostLightIcon = (ImageView) rootView.findViewById(R.id.boost_light_icon);
        boostLightBtn = (ImageView) rootView.findViewById(R.id.boost_light_btn);

        // A no-argument Handler binds to the current thread's looper, which here is the main
        // thread, so delayed sends and view changes run on the UI thread.
        mTimerHandler = new Handler();

        // The light-on button starts selected, matching the default isLightOn; onResume corrects
        // this for reid04 from the saved value.
        lightsColorOn.setSelected(true);

        // 获得屏幕分辨率
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Read from the default display and used here only for the log line.
        width = manager.getDefaultDisplay().getWidth();
        height = manager.getDefaultDisplay().getHeight();
        Log.i("width==", width + "--height--" + height + "--demp--"
                + getResources().getDimension(R.dimen.x1));
    }

    private int width, height;

    /**
     * 初始化事件
     */
    private void initEvent() {
        // Defaults to "0" when no user id is saved; postGiftCount sends it as the uid field.
        uid = preference.getString(Constants.PREFERENCES_USERID, "0");

        moreDetail = preference.getBoolean(Constants.PREFERENCES_MORE_DETAIL, false);

        // A tap on the main area hides the mode selector, the same as choosing a mode in
        // showSelectView.
        rootView.findViewById(R.id.light_main).setOnClickListener(this);

        rootView.findViewById(R.id.light_solid_select).setOnClickListener(this);

        rootView.findViewById(R.id.lights_solid).setOnClickListener(this);
        rootView.findViewById(R.id.lights_random).setOnClickListener(this);
        rootView.findViewById(R.id.lights_stealth).setOnClickListener(this);
        rootView.findViewById(R.id.lights_music).setOnClickListener(this);
        rootView.findViewById(R.id.lights_color_on).setOnClickListener(this);

        rootView.findViewById(R.id.h_green).setOnClickListener(this);
        rootView.findViewById(R.id.h_blue).setOnClickListener(this);
        rootView.findViewById(R.id.h_red).setOnClickListener(this);
        rootView.findViewById(R.id.h_yellow).setOnClickListener(this);

        rootView.findViewById(R.id.no_lights_ll).setOnClickListener(this);

        rootView.findViewById(R.id.lianglun_head_lights_btn).setOnClickListener(this);
        rootView.findViewById(R.id.lianglun_beam_lights_btn).setOnClickListener(this);
        rootView.findViewById(R.id.lianglun_h_red).setOnClickListener(this);
        rootView.findViewById(R.id.lianglun_h_green).setOnClickListener(this);
        rootView.findViewById(R.id.lianglun_h_blue).setOnClickListener(this);
        rootView.findViewById(R.id.lianglun_h_yellow).setOnClickListener(this);
        rootView.findViewById(R.id.light_lianglun).setOnClickListener(this);

        boostLightBtn.setOnClickListener(this);

        mSeekBar_bright.setOnSeekBarChangeListener(this);
        mSeekBar_beam.setOnSeekBarChangeListener(this);
        mSeekBar_beam_bright.setOnSeekBarChangeListener(this);

        // Only the colour wheel gets touch handling; onTouch still checks the id.
        h_color.setOnTouchListener(this);

        lightStyle = preference.getString(Constants.PREFENCES_LIGHT_TEXT_MODE, "Solid");
        colorDateOld = preference.getString(Constants.PREFERENCES_COLOR_DATA_QS, "33A105");
        // This saved value only seeds isConnect; the receiver updates it as GATT and data
        // broadcasts arrive.
        isConnect = preference.getBoolean(Constants.PREFERENCES_ISCONNECT, false);

    }

    /**
     * 初始化音乐灯ui
     */
    private void initMusicView() {

        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Ten icons; the music thread draws digits 0 to 8, so each digit indexes one of the first
        // nine entries.
        musicIconArray = new int[]{
                R.mipmap.light_music01, R.mipmap.light_music02,
                R.mipmap.light_music03, R.mipmap.light_music04,
                R.mipmap.light_music05, R.mipmap.light_music06,
                R.mipmap.light_music07, R.mipmap.light_music08,
                R.mipmap.light_music09, R.mipmap.light_music10
        };

        lightMusic01 = (ImageView) rootView.findViewById(R.id.light_music01);
        lightMusic02 = (ImageView) rootView.findViewById(R.id.light_music02);
        lightMusic03 = (ImageView) rootView.findViewById(R.id.light_music03);
        lightMusic04 = (ImageView) rootView.findViewById(R.id.light_music04);
        lightMusic05 = (ImageView) rootView.findViewById(R.id.light_music05);
        lightMusic06 = (ImageView) rootView.findViewById(R.id.light_music06);
        lightMusic07 = (ImageView) rootView.findViewById(R.id.light_music07);
        lightMusic08 = (ImageView) rootView.findViewById(R.id.light_music08);
        lightMusic09 = (ImageView) rootView.findViewById(R.id.light_music09);
        lightMusic10 = (ImageView) rootView.findViewById(R.id.light_music10);
        lightMusic11 = (ImageView) rootView.findViewById(R.id.light_music11);
        lightMusic12 = (ImageView) rootView.findViewById(R.id.light_music12);
        lightMusic13 = (ImageView) rootView.findViewById(R.id.light_music13);
        lightMusic14 = (ImageView) rootView.findViewById(R.id.light_music14);
        lightMusic15 = (ImageView) rootView.findViewById(R.id.light_music15);

        // The order of these adds fixes which digit drives which ImageView in showMusicIcon.
        resultList = new ArrayList<>();
        resultList.add(lightMusic01);
        resultList.add(lightMusic02);
        resultList.add(lightMusic03);
        resultList.add(lightMusic04);
        resultList.add(lightMusic05);
        resultList.add(lightMusic06);
        resultList.add(lightMusic07);
        resultList.add(lightMusic08);
        resultList.add(lightMusic09);
        resultList.add(lightMusic10);
        resultList.add(lightMusic11);
        resultList.add(lightMusic12);
        resultList.add(lightMusic13);
        resultList.add(lightMusic14);
        resultList.add(lightMusic15);
    }

    /**
     * Runs on every resume, so the visible layout always follows the currently saved car style.
     * reid04 shows the colour wheel and restores pointer, brightness and on state; reid07 and
     * reid08 show the boost light and query it; every other style shows the beam and head light
     * controls and queries the head light.
     */
    @Override
    public void onResume() {
        super.onResume();

        // With no saved style, reid01 is used, which leads to the beam and head light branch.
        carStyle = preference.getString(Constants.PREFERENCES_CAR_STYLE, "reid01");
        if (carStyle.equals("reid04")) {
            rootView.findViewById(R.id.light_color_ll).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.light_lianglun).setVisibility(View.GONE);
            rootView.findViewById(R.id.boost_light_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.lights_music).setVisibility(View.VISIBLE);

            // The wheel is measured here, so onTouch has a centre to work with once this layout is
            // shown.
            getBGXY();

            float rotationAngle = preference.getFloat(Constants.PREFERENCES_COLOR_JIAODU, 0);
            this.jiaodu = rotationAngle;
            setRotationValue(rotationAngle);

            int lianduValue = preference.getInt(Constants.PREFERENCES_COLOR_LIANGDU, 255);
            // A setProgress call from code does not trigger onStopTrackingTouch, so restoring the
            // bar sends no command.
            mSeekBar_bright.setProgress(lianduValue);

            isLightOn = preference.getBoolean(Constants.PREFERENCE_IS_LIGHT_ON, true);
            if (isLightOn) {
                lightsColorOn.setSelected(true);
            } else {
                lightsColorOn.setSelected(false);
            }
        } else if (carStyle.equals("reid07") || carStyle.equals("reid08")) {
            rootView.findViewById(R.id.light_color_ll).setVisibility(View.GONE);
            rootView.findViewById(R.id.light_lianglun).setVisibility(View.GONE);
            rootView.findViewById(R.id.boost_light_layout).setVisibility(View.VISIBLE);

            // The reply reaches mReceiver, which calls setBoostLightView, so the boost views show
            // the device's state rather than a saved one.
            LFBluetootService.getInstent().sendString("+EVLT=?");
        } else {
            rootView.findViewById(R.id.light_color_ll).setVisibility(View.GONE);
            rootView.findViewById(R.id.light_lianglun).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.boost_light_layout).setVisibility(View.GONE);

            // With nothing saved, the head light starts off and the beam light starts on.
            headLightOn = preference.getBoolean(Constants.PREFERENCES_HEAD_LIGHT_ON, false);
            beamLightOn = preference.getBoolean(Constants.PREFERENCES_BEAM_LIGHT_ON, true);

            rootView.findViewById(R.id.lianglun_beam_lights_btn).setSelected(beamLightOn);
            rootView.findViewById(R.id.lianglun_head_lights_btn).setSelected(headLightOn);

            int progressBeam = preference.getInt(Constants.PREFERENCES_SEEKBAR_BEAM, 0);
            mSeekBar_beam.setProgress(progressBeam);

            int lianduBeam = preference.getInt(Constants.PREFERENCES_LIANGDU_BEAM, 255);
            mSeekBar_beam_bright.setProgress(lianduBeam);

            Log.w("Lights_carStyle==", carStyle + "--isLightOn--" + isLightOn);

            if (LFBluetootService.getInstent() != null) {
                // The HLGT reply is handled by mReceiver, which sets the head button and saves the
                // state for reid01, reid02 and reid11.
                LFBluetootService.getInstent().sendString("HLGT=?");
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in onViewCreated is released here.
        context.unregisterReceiver(mReceiver);
        // Clearing the field ends the music loop after its current 800 ms sleep, because the loop
        // runs only while this field names it.
        musicThread = null;
    }

    /**
     * 获取选色器的宽、高、坐标
     */
    public void getBGXY() {

        // An UNSPECIFIED spec lets the ImageView report the size it asks for with no limit from
        // its parent, not the size it is given in layout.
        int view_width = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int view_height = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        Log.d(TAG, "view_width=" + view_width + "view_height=" + view_height);
        h_color.measure(view_width, view_height);
        mImage_bgheight = h_color.getMeasuredHeight();
        mImage_bgwidth = h_color.getMeasuredWidth();
        // The division is done in int before the float store, so a width of 301 gives a centre of
        // 150.0.
        yuan_x = mImage_bgwidth / 2;
        yuan_y = mImage_bgheight / 2;
        Log.d(TAG, "yuan_x=" + yuan_x + "yuan_y=" + yuan_y);

    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; taps on other views registered in initEvent fall to the default
        // case.
        switch (v.getId()) {

            case R.id.light_main:

                llSolidSelect.setVisibility(View.GONE);

                break;

            case R.id.light_solid_select:

                // The mode selector opens only while connected; otherwise the shared disconnect
                // dialog is shown.
                if (isConnect) {

                    // 选择显示
                    llSolidSelect.setVisibility(View.VISIBLE);

                } else {
                    SystemUtility.disconnectDialog(getActivity());
                }

                break;
            case R.id.lights_color_on:
                // Toggles the light. reid04 uses plain text commands; other styles turn off with a
                // fixed hex frame and turn on with a frame built from the saved colour and
                // brightness.
                if (isConnect) {
                    if (isLightOn) {
                        // 关灯
                        if (carStyle.equals("reid04")) {
                            result = "RDA+V9";
                            LFBluetootService.getInstent().sendString(result);
                        } else {
                            result = "AA33FFFF0000000024BB";
                            LFBluetootService.getInstent().sendHexString(result);
                        }
                        isLightOn = false;
                        lightsColorOn.setSelected(false);
                    } else {
                        // 显示纯色
                        lightSolidTv.setText(getText(R.string.lights_solid));
                        // 开灯
                        isLightOn = true;
                        lightsColorOn.setSelected(true);

                        if (carStyle.equals("reid04")) {
                            result = "RDA+V8";
                            LFBluetootService.getInstent().sendString(result);
                        } else {
                            // Example: with a saved colour of FF0000 and brightness 255 (hex ff),
                            // the frame becomes AA33FFFFFF0000ff, then the sum field, then BB.
                            color_rgb = preference.getString(Constants.PREFERENCES_COLOR_RGB,
                                    "FF0000");
                            color_liangdu = preference.getInt(Constants.PREFERENCES_COLOR_LIANGDU,
                                    255) + "";
                            // The saved int is turned into hex and padded to two digits, so a
                            // brightness of 10 becomes 0a.
                            color_liangdu = Integer.toHexString(Integer.parseInt(color_liangdu));
                            if (color_liangdu.length() < 2) {
                                color_liangdu = "0" + color_liangdu;
                            }
                            int i1 = DensityUtil.getZeroOfTime(color_liangdu);
                            int i2 = DensityUtil.getZeroOfTime("33FFFF");
                            int i3 = DensityUtil.getZeroOfTime(color_rgb);
                            // The sum field adds the getZeroOfTime results of brightness, mode and
                            // colour and is written as hex, padded to at least two digits.
                            zeroSum = i1 + i2 + i3;
                            String zeroStr = Integer.toHexString(zeroSum);
                            if (zeroStr.length() < 2) {
                                zeroStr = "0" + zeroStr;
                            }
                            result = "AA" + "33FFFF" + color_rgb + color_liangdu + zeroStr + "BB";

                            // The 200 ms delay lets the view update first; the runnable reads
                            // result when it runs.
                            mTimerHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // 蓝牙发送数据
                                    LFBluetootService.getInstent().sendHexString(result);
                                }
                            }, 200);
                        }
                    }
                    // Saved on both the on path and the off path, so onResume restores the last
                    // toggle for reid04.
                    mEditor.putBoolean(Constants.PREFERENCE_IS_LIGHT_ON, isLightOn).commit();
                } else {
                    SystemUtility.disconnectDialog(getActivity());
                }

                break;

            case R.id.lights_solid:

                // 纯色
                if (carStyle.equals("reid04")) {
                    showSelectView("Solid", "33A105");
                } else {
                    showSelectView("Solid", "330005");
                }

                break;
            case R.id.lights_random:
                // 随机
                showSelectView("Random", "33A205");
                break;
            case R.id.lights_stealth:
                // 隐身
                if (carStyle.equals("reid04")) {
                    showSelectView("Stealth", "33A405");
                } else {
                    showSelectView("Stealth", "33A305");
                }

                break;
            case R.id.lights_music:
                // 声控
                showSelectView("Music", "33A505");
                break;
            // The boost views are updated at once, then the device is queried 200 ms later so that
            // mReceiver can correct them from the reply. isClick blocks repeat taps in between.
            case R.id.boost_light_btn:

                if (!isClick) {
                    isClick = true;
                    if (boostLigntOn) {
                        LFBluetootService.getInstent().sendString("+EVLT=0");
                        setBoostLightView(false);
                    } else {
                        LFBluetootService.getInstent().sendString("+EVLT=1");
                        setBoostLightView(true);
                    }
                    mTimerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LFBluetootService.getInstent().sendString("+EVLT=?");
                            isClick = false;
                        }
                    }, 200);
                }
                break;

            // Off sends a fixed string. On rebuilds the command from the saved beam colour and
            // beam brightness through getColorValue, so the light comes back with its last colour.
            case R.id.lianglun_beam_lights_btn:

                // 远光灯同步颜色
                if (beamLightOn) {

                    beamLightOn = false;
                    rootView.findViewById(R.id.lianglun_beam_lights_btn).setSelected(false);
                    LFBluetootService.getInstent().sendString("LGHT+FF00000000");
                } else {

                    // The shared color_rgb field is overwritten here with the beam colour.
                    color_rgb = preference.getString(Constants.PREFERENCES_COLOR_RGB_BEAM,
                            "FF0000");

                    int lianduBeam = preference.getInt(Constants.PREFERENCES_LIANGDU_BEAM, 255);
                    // 远光灯
                    String rgbBeam = getColorValue(color_rgb, lianduBeam);
                    beamLightOn = true;
                    rootView.findViewById(R.id.lianglun_beam_lights_btn).setSelected(true);
                    LFBluetootService.getInstent().sendString(rgbBeam);
                }
                mEditor.putBoolean(Constants.PREFERENCES_BEAM_LIGHT_ON, beamLightOn).commit();
                break;
            // headLightOn is not changed here; the follow-up HLGT=? query 200 ms later gets a
            // reply that mReceiver uses to set the state and the button.
            case R.id.lianglun_head_lights_btn:

                if (headLightOn) {
                    LFBluetootService.getInstent().sendString("HLGT=0");
                    mTimerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LFBluetootService.getInstent().sendString("HLGT=?");

                        }
                    }, 200);

                } else {
                    LFBluetootService.getInstent().sendString("HLGT=1");
                    mTimerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LFBluetootService.getInstent().sendString("HLGT=?");

                        }
                    }, 200);
                }
                break;
            // The colour presets do nothing while the beam light is off. Setting the bar from code
            // does not call onStopTrackingTouch, so sendColorBeamStyle saves the new position and
            // colour itself; 0, 255 and 510 are the bar positions that map to pure red, blue and
            // green.
            case R.id.lianglun_h_red:
                // 选择红色
                if (beamLightOn) {
                    mSeekBar_beam.setProgress(0);
                    sendColorBeamStyle("red", "FF0000", 0);
                }
                break;
            case R.id.lianglun_h_green:
                // 选择绿色
                if (beamLightOn) {
                    mSeekBar_beam.setProgress(510);
                    sendColorBeamStyle("green", "00FF00", 510);

                }
                break;
            case R.id.lianglun_h_blue:
                // 选择蓝色
                if (beamLightOn) {
                    mSeekBar_beam.setProgress(255);
                    sendColorBeamStyle("blue", "0000FF", 255);

                }
                break;
            case R.id.lianglun_h_yellow:
                // 选择黄色
                if (beamLightOn) {
                    mSeekBar_beam.setProgress(637);
                    sendColorBeamStyle("yellow", "FFFF00", 637);
                }

                break;

            // Checks run in order: when disconnected a dialog is shown, when the light is off the
            // tap is ignored, and while isClick is set the tap is ignored. Only then is the flag
            // set and the preset sent.
            case R.id.h_red:

                if (!isConnect) {
                    SystemUtility.disconnectDialog(getActivity());
                    break;
                }

                if (!isLightOn) {
                    break;
                }

                if (isClick) {
                    break;
                }
                isClick = true;
                // 选择红色
                setLightColorBtn("red");

                break;
            case R.id.h_green:

                if (!isConnect) {
                    SystemUtility.disconnectDialog(getActivity());
                    break;
                }

                if (!isLightOn) {
                    break;
                }

                if (isClick) {
                    break;
                }
                isClick = true;
                // 选择绿色
                setLightColorBtn("green");

                break;
            case R.id.h_blue:

                if (!isConnect) {
                    SystemUtility.disconnectDialog(getActivity());
                    break;
                }

                if (!isLightOn) {
                    break;
                }

                if (isClick) {
                    break;
                }
                isClick = true;
                // 选择蓝色
                setLightColorBtn("blue");

                break;
            case R.id.h_yellow:

                if (!isConnect) {
                    SystemUtility.disconnectDialog(getActivity());
                    break;
                }

                if (!isLightOn) {
                    break;
                }

                if (isClick) {
                    break;
                }
                isClick = true;
                // 选择黄色
                setLightColorBtn("yellow");

                break;

            default:
                break;
        }
    }

    /**
     * Saves the beam colour and the bar position, then sends the colour scaled by the saved beam
     * brightness if the beam light is on. Example: green at brightness 255 gives 00FF00 unchanged,
     * which is sent with red and green swapped for styles other than reid01 and reid11.
     */
    private void sendColorBeamStyle(String color, String rgb, int seekBarLen) {

        int lianduBeam = preference.getInt(Constants.PREFERENCES_LIANGDU_BEAM, 255);

        // 远光灯
        String rgbBeam = getColorValue(rgb, lianduBeam);
        Log.i(TAG, "seekBarLen==" + lianduBeam + "--colorRgb--" + rgbBeam);
        // All three values are committed in a single write.
        mEditor.putString(Constants.PREFERENCES_COLOR_RGB_BEAM, rgb);
        mEditor.putInt(Constants.PREFERENCES_SEEKBAR_BEAM, seekBarLen);
        mEditor.commit();

        if (beamLightOn) {
            LFBluetootService.getInstent().sendString(rgbBeam);
        }

    }

    /**
     * 设置预设颜色
     *
     * @param color
     */
    private void setLightColorBtn(String color) {

        // reid04 always uses full brightness (ff) and its own mode code; other styles use the
        // saved brightness with mode 33FFFF.
        if (carStyle.equals("reid04")) {
            color_liangdu = Integer.toHexString(255);
            btnColorStyle = "33A105";
        } else {
            btnColorStyle = "33FFFF";
            color_liangdu = preference.getInt(Constants.PREFERENCES_COLOR_LIANGDU, 255) + "";
            color_liangdu = Integer.toHexString(Integer.parseInt(color_liangdu));
        }

        if (color_liangdu.length() < 2) {
            color_liangdu = "0" + color_liangdu;
        }

        // The colour strings use the blue-green-red order that onTouch also builds, so red is
        // 0000FF and blue is FF0000. A colour name outside these four keeps the previous
        // btnColorStr and jiaodu.
        if (color.equals("red")) {
            jiaodu = 0;
            btnColorStr = "0000FF";
        } else if (color.equals("green")) {
            jiaodu = 235;
            btnColorStr = "00FF00";
        } else if (color.equals("blue")) {
            jiaodu = 120;
            btnColorStr = "FF0000";
        } else if (color.equals("yellow")) {
            jiaodu = 300;
            btnColorStr = "00FFFF";
        }

        // The pointer moves to the preset's place on the wheel before the frame is sent.
        setRotationValue(jiaodu);

        int i1 = DensityUtil.getZeroOfTime(color_liangdu);
        int i2 = DensityUtil.getZeroOfTime(btnColorStyle);
        int i3 = DensityUtil.getZeroOfTime(btnColorStr);
        zeroSum = i1 + i2 + i3;
        String zeroStr = Integer.toHexString(zeroSum);
        if (zeroStr.length() < 2) {
            zeroStr = "0" + zeroStr;
        }

        // Example for red on a non-reid04 style at brightness 255: AA33FFFF0000FFff, then the sum
        // field, then BB.
        result = "AA" + btnColorStyle + btnColorStr + color_liangdu + zeroStr + "BB";
        Log.w(TAG, "btnColor_result==" + result + "--btnColorStr--" + btnColorStr + "--jiaodu--"
                + jiaodu + "--zero--" + zeroSum);
        if (isLightOn) {
            lightSolidTv.setText(getText(R.string.lights_solid));

            // Saving the colour and angle lets onTouch fall back to this colour and lets onResume
            // restore the pointer.
            mEditor.putString(Constants.PREFERENCES_COLOR_RGB, btnColorStr);
            mEditor.putFloat(Constants.PREFERENCES_COLOR_JIAODU, jiaodu);
            // The mode code is saved under a different key for reid04 than for the other styles,
            // as in showSelectView.
            if (carStyle.equals("reid04")) {
                mEditor.putString(Constants.PREFERENCES_COLOR_DATA_QS, btnColorStyle);
            } else {
                mEditor.putString(Constants.PREFERENCES_COLOR_DATA, btnColorStyle);
            }

            mEditor.commit();

            LFBluetootService.getInstent().sendHexString(result);
            // isClick is cleared 600 ms after the send, and only here, so preset taps stay blocked
            // for that long.
            mTimerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isClick = false;
                }
            }, 600);

        }

    }

    /**
     * Last angle computed by onTouch, in degrees.
     */
    private double atan = 0;

    /**
     * On the wheel, a move only turns the pointer, while a release also samples the colour under
     * the finger, saves it with the angle, and sends it if the light is on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v.getId() == R.id.light_color) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_MOVE:
                    atan = 0;
                    ratio = 0;
                    this.eventX = event.getX();
                    this.eventY = event.getY();
                    this.absTouchY = Math.abs(eventY);
                    absTouchX = Math.abs(eventX);
                    // The angle is measured clockwise from straight up: 0 above the centre, 90 to
                    // the right, 180 below and 270 to the left, since screen y grows downward.
                    centerX = Math.abs(yuan_x);
                    centerY = Math.abs(yuan_y);

                    deltaX = Math.abs(absTouchX - centerX);
                    deltaY = Math.abs(absTouchY - centerY);

                    Log.d(TAG, "eventX=" + eventX + "eventY=" + eventY);
                    // Example with the centre at (100,100): a touch at (150,50) takes this branch
                    // with deltaX 50 and deltaY 50, so the ratio is 1 and the angle is 45.
                    if (absTouchY <= centerY && absTouchX >= centerX) {
                        // 第一象限
                        ratio = deltaX / deltaY;
                        atan = (Math.atan(ratio) * 180) / Math.PI;
                    } else if (absTouchY > centerY && absTouchX > centerX) {
                        // 第二象限
                        ratio = deltaY / deltaX;
                        atan = (Math.atan(ratio) * 180) / Math.PI + 90;
                    } else if (absTouchY > centerY && absTouchX < centerX) {
                        // 第三象限
                        ratio = deltaX / deltaY;
                        atan = (Math.atan(ratio) * 180) / Math.PI + 180;
                    } else if (absTouchY <= centerY && absTouchX <= centerX) {
                        // 第四象限
                        ratio = deltaY / deltaX;
                        atan = (Math.atan(ratio) * 180) / Math.PI + 270;
                    }

                    Log.d(TAG, "v1==" + ratio + " ey==" + absTouchY + " yy==" + centerY + " ex=="
                            + absTouchX + " yx==" + centerX + " atan111==" + atan);
                    // A move only rotates the pointer; nothing is saved or sent until the finger
                    // lifts.
                    setRotationValue((float) atan);
                    break;
                case MotionEvent.ACTION_UP:

                    atan = 0;
                    ratio = 0;
                    this.eventX = event.getX();
                    this.eventY = event.getY();
                    this.absTouchY = Math.abs(eventY);
                    absTouchX = Math.abs(eventX);
                    centerX = Math.abs(yuan_x);
                    centerY = Math.abs(yuan_y);

                    deltaX = Math.abs(absTouchX - centerX);
                    deltaY = Math.abs(absTouchY - centerY);

                    Log.d(TAG, "eventX=" + eventX + "eventY=" + eventY);
                    // 第一象限
                    if (absTouchY <= centerY && absTouchX >= centerX) {
                        ratio = deltaX / deltaY;
                        atan = (Math.atan(ratio) * 180) / Math.PI;
                    }// 第二象限
                    else if (absTouchY > centerY && absTouchX > centerX) {
                        ratio = deltaY / deltaX;
                        atan = (Math.atan(ratio) * 180) / Math.PI + 90;
                    }// 第三象限
                    else if (absTouchY > centerY && absTouchX < centerX) {
                        ratio = deltaX / deltaY;
                        atan = (Math.atan(ratio) * 180) / Math.PI + 180;
                    }// 第四象限
                    else if (absTouchY <= centerY && absTouchX <= centerX) {
                        ratio = deltaY / deltaX;
                        atan = (Math.atan(ratio) * 180) / Math.PI + 270;
                    }

                    Log.d(TAG,
                            "v1==" + ratio + " ey==" + absTouchY + " yy==" + centerY + " ex=="
                                    + absTouchX + " yx==" + centerX + " atan==" + atan);
                    // The pointer is rotated before the bounds check, so a release outside the
                    // image still moves it but saves and sends nothing.
                    setRotationValue((float) (atan));

                    // Assumes the wheel's drawable is a BitmapDrawable; the touch point is used
                    // directly as a pixel coordinate in that bitmap.
                    bitmap = ((BitmapDrawable) h_color.getDrawable()).getBitmap();
                    // A touch at 0 or below, or past the measured size, returns before getPixel is
                    // called.
                    if (eventX > mImage_bgwidth || eventX <= 0
                            || eventY > mImage_bgheight || eventY <= 0) {
                        return true;
                    }
                    pixel = bitmap.getPixel((int) eventX, (int) eventY);
                    pixelRed = Color.red(pixel);
                    pixelGreen = Color.green(pixel);
                    pixelBlue = Color.blue(pixel);
                    // The blue byte goes into color_r and the red byte into color_b, so a pixel
                    // with red 255, green 0 and blue 0 becomes 0000ff.
                    color_r = Integer.toHexString(pixelBlue);
                    if (color_r.length() < 2) {
                        color_r = "0" + color_r;
                    }
                    color_g = Integer.toHexString(pixelGreen);
                    if (color_g.length() < 2) {
                        color_g = "0" + color_g;
                    }
                    color_b = Integer.toHexString(pixelRed);
                    if (color_b.length() < 2) {
                        color_b = "0" + color_b;
                    }

                    // reid04 uses its own mode code and full brightness; other styles use 33FFFF
                    // and the saved brightness.
                    if (carStyle.equals("reid04")) {
                        colorType = "33A105";
                        color_liangdu = Integer.toHexString(255);
                    } else {
                        colorType = "33FFFF";
                        color_liangdu = Integer.toHexString(preference.getInt(Constants.PREFERENCES_COLOR_LIANGDU, 255));
                    }
                    if (color_liangdu.length() < 2) {
                        color_liangdu = "0" + color_liangdu;
                    }

                    String color_old = color_r + color_g + color_b;
                    // A black pixel, such as an area outside the colour ring, falls back to the
                    // last saved colour rather than sending 000000.
                    if (color_old.equals("000000")) {
                        color_old = preference.getString(Constants.PREFERENCES_COLOR_RGB, "FF0000");
                    }

                    int i1 = DensityUtil.getZeroOfTime(colorType);
                    int i2 = DensityUtil.getZeroOfTime(color_old);
                    int i3 = DensityUtil.getZeroOfTime(color_liangdu);
                    zeroSum = i1 + i2 + i3;
                    String zeroStr = Integer.toHexString(zeroSum);
                    if (zeroStr.length() < 2) {
                        zeroStr = "0" + zeroStr;
                    }
                    Log.d(TAG, "pixel=" + pixel + "--" + pixelRed + "--" + pixelGreen + "--"
                            + pixelBlue);
                    // Example for a non-reid04 style at brightness 255 with a picked colour of
                    // 00ff00: AA33FFFF00ff00ff, then the sum field, then BB.
                    result = "AA" + colorType + color_old + color_liangdu + zeroStr + "BB";
                    Log.d(TAG, "result=" + result + "color_liangdu=" + color_liangdu + "zeroStr="
                            + zeroStr);

                    // Colour and angle are saved even when the light is off, so turning it on
                    // later uses the picked colour.
                    mEditor.putString(Constants.PREFERENCES_COLOR_RGB, color_old);
                    mEditor.putFloat(Constants.PREFERENCES_COLOR_JIAODU, (float) (atan));
                    mEditor.commit();
                    if (isLightOn) {
                        lightSolidTv.setText(getText(R.string.lights_solid));

                        // The 600 ms delay lets the pointer animation start before the write;
                        // result is read when the runnable runs.
                        mTimerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LFBluetootService.getInstent().sendHexString(result);

                            }
                        }, 600);
                    }

                    break;
            }
            // Returning true consumes the whole gesture, which is needed to keep receiving
            // ACTION_MOVE and ACTION_UP after ACTION_DOWN.
            return true;
        }

        return true;
    }

    /**
     * An ObjectAnimator given one value animates from the current rotation to that absolute angle,
     * over the default duration. Going from 350 to 10 therefore turns back through 340 degrees
     * rather than forward 20.
     */
    public void setRotationValue(float value) {
        indicatorAnimator = ObjectAnimator.ofFloat((ImageView) rootView.findViewById(R.id.light_pin), "rotation", value);
        indicatorAnimator.start();
    }

    /**
     * Left empty, so dragging sends nothing; commands go out only in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * 声音灯、随机灯、普通灯 颜色
     *
     * @param light_type
     * @param style
     */
    private void showSelectView(String light_type, String style) {
        // Closes the mode selector, switches the panels, builds a mode frame from the saved
        // colour, saves the mode, and sends the frame only if the light is on and connected.
        llSolidSelect.setVisibility(View.GONE);
        // The music panel is shown only for reid04. For other styles Music takes the normal-panel
        // path and the label text is left unchanged, but its mode code is still sent and saved.
        if (light_type.equals("Music") && carStyle.equals("reid04")) {
            // Setting isMusic makes the background thread begin producing digits for the icons.
            isMusic = true;
            lightSolidTv.setText(getText(R.string.lights_music));
            rootView.findViewById(R.id.ll_light_music).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.light_music_logo).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.light_color_ll).setVisibility(View.GONE);
            rootView.findViewById(R.id.red_select_ll).setVisibility(View.GONE);
        } else {
            isMusic = false;
            rootView.findViewById(R.id.light_color_ll).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.red_select_ll).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ll_light_music).setVisibility(View.GONE);
            rootView.findViewById(R.id.light_music_logo).setVisibility(View.GONE);

            if (light_type.equals("Solid")) {
                lightSolidTv.setText(getText(R.string.lights_solid));
            } else if (light_type.equals("Random")) {
                lightSolidTv.setText(getText(R.string.lights_random));
            } else if (light_type.equals("Stealth")) {
                lightSolidTv.setText(getText(R.string.lights_stealth));
            }
        }
        color_rgb = preference.getString(Constants.PREFERENCES_COLOR_RGB, "FF0000");
        rgbZero = DensityUtil.getZeroOfTime(color_rgb);
        modeZero = DensityUtil.getZeroOfTime(style);
        // This sum covers only colour and mode, unlike the other frames, which also add the
        // brightness part.
        zeroSum = rgbZero + modeZero;
        zeroHexStr = Integer.toHexString(zeroSum);
        if (zeroHexStr.length() < 2) {
            zeroHexStr = "0" + zeroHexStr;
        }

        // Example: Random with a saved colour of FF0000 gives AA33A205FF0000FF, then the sum
        // field, then BB, with brightness fixed at FF.
        result = "AA" + style + color_rgb + "FF" + zeroHexStr + "BB";
        Log.i("music_send==", result);
        if (carStyle.equals("reid04")) {
            mEditor.putString(Constants.PREFERENCES_COLOR_DATA_QS, style);
        } else {
            mEditor.putString(Constants.PREFERENCES_COLOR_DATA, style);
        }
        // The chosen mode name is saved under the text-mode key that initEvent reads back as
        // lightStyle.
        mEditor.putString(Constants.PREFENCES_LIGHT_TEXT_MODE, light_type);
        mEditor.commit();

        // The preference changes above are saved even when nothing is sent.
        if (isLightOn && isConnect) {
            mTimerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 蓝牙发送数据
                    LFBluetootService.getInstent().sendHexString(result);
                }
            }, 100);
        }

    }

    @SuppressLint("InflateParams")
    private void showGiftDialog() {
        final Dialog dialog = new Dialog(context, R.style.dialog_warn);
        // 设置布局
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_gift, null);
        dialog.setContentView(rootView);

        dialog.findViewById(R.id.gift_dialog_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mEditor.putBoolean(Constants.PREFERENCES_MORE_DETAIL, true).commit();
                postGiftCount("Y");
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.gift_dialog_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mEditor.putBoolean(Constants.PREFERENCES_MORE_DETAIL, false).commit();
                postGiftCount("N");
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * POSTs uid, choose and method=receivePrize as form fields to Constants.USER_URL through the
     * shared Volley queue. The response is parsed for a status field, and errors are only logged.
     */
    private void postGiftCount(String choose) {
        mapGoodsCount = new HashMap<>();
        mapGoodsCount.put("uid", uid);
        mapGoodsCount.put("choose", choose);
        mapGoodsCount.put("method", "receivePrize");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.USER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("receivePrize_s====", response);
                        try {
                            // A body that is not JSON or has no status field raises JSONException,
                            // which is caught and printed.
                            JSONObject json_achieve = new JSONObject(response);
                            String status = json_achieve.getString("status");
                            if (status.equals("0")) {
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("volleyerror", "erro2");
            }
        })

        {
            // Volley calls this to build the form-encoded POST body, so the body holds the
            // mapGoodsCount contents at send time.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return mapGoodsCount;
            }
        };
        VolleySingleton.getVolleySingleton(context).addToRequestQueue(stringRequest);
    }

    /**
     * 创建随机数（声音灯全幻觉）
     */
    private void randomNumbers() {

        // The thread checks isConnect and isMusic every 800 ms and, when both are true, produces a
        // new 15-digit string and asks mHandler to redraw the icons.
        final Random random = new Random();
        musicThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs until onDestroy or a newer view's thread replaces musicThread.
                // While not connected or not in music mode it waits 800 ms between checks.
                while (musicThread == Thread.currentThread()) {
                    if (isConnect && isMusic) {
                        try {
                            // musicDigits is written here on the background thread and read on the
                            // main thread by the handler; it holds the last full 15-character
                            // string once the message is sent.
                            musicDigits = "";
                            for (int i = 0; i < 15; i++) {
                                // nextInt(9) returns 0 to 8, so each digit is a valid index into
                                // musicIconArray.
                                int r = random.nextInt(9);
                                musicDigits += String.valueOf(r);
                            }
                            mHandler.sendEmptyMessage(COLOR_CHANGE);
                            // Sleeping after the send spaces the icon updates about 800 ms apart.
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        musicThread.start();
    }

    /**
     * 显示随机数（声音灯全幻觉）
     *
     * @param musicDigits_random
     */
    private void showMusicIcon(String musicDigits_random) {
        // The input must have at least 15 characters, each a digit that is a valid index into
        // musicIconArray, or charAt, parseInt or the array lookup throws. Each character is joined
        // with commas and split again, so resultRandom[i] is the i-th digit.
        musicDigitsCsv = "";
        // 将String切割成单个字符
        for (int i = 0; i < 15; i++) {
            char s = musicDigits_random.charAt(i);
            musicDigitsCsv = musicDigitsCsv + s + ",";
        }
        // 由逗号分割成字符串数组
        String[] resultRandom = musicDigitsCsv.split(",");

        for (int i = 0; i < 15; i++) {
            ImageView imageView = resultList.get(i);
            // 通过数组下表找到对应图片
            int mResId = musicIconArray[Integer.parseInt(resultRandom[i])];
            // 设置给ImageView
            imageView.setImageResource(mResId);
        }

    }

    /**
     * Keeps the icon and the button in the same selected state.
     */
    private void setBoostLightView(boolean b) {
        boostLightIcon.setSelected(b);
        boostLightBtn.setSelected(b);
    }


    /**
     * Each bar sends only when the finger lifts. Brightness is handled 200 ms later on
     * mTimerHandler; beam colour and beam brightness are handled at once and sent only while the
     * beam light is on.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.light_seekBar_bright:
                mTimerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        color_rgb = preference
                                .getString(Constants.PREFERENCES_COLOR_RGB, "FF0000");
                        // Buckets of about 51 steps: for example, progress 120 falls at or below
                        // 152, giving liangduCount 2, and 255 or more gives 5.
                        if (mSeekBar_bright.getProgress() <= 50) {
                            liangduCount = 0;
                        } else if (mSeekBar_bright.getProgress() <= 101) {
                            liangduCount = 1;
                        } else if (mSeekBar_bright.getProgress() <= 152) {
                            liangduCount = 2;
                        } else if (mSeekBar_bright.getProgress() <= 203) {
                            liangduCount = 3;
                        } else if (mSeekBar_bright.getProgress() <= 254) {
                            liangduCount = 4;
                        } else if (mSeekBar_bright.getProgress() >= 255) {
                            liangduCount = 5;
                        }
                        // Progress 120 becomes hex 78; values below 16 get a leading zero.
                        color_liangdu = Integer.toHexString(mSeekBar_bright
                                .getProgress());
                        Log.d(TAG, "progress" + mSeekBar_bright.getProgress()
                                + "color_liangdu" + color_liangdu);
                        if (color_liangdu.length() < 2) {
                            color_liangdu = "0" + color_liangdu;
                        }
                        String colorStr = preference.getString(Constants.PREFERENCES_COLOR_DATA, "33FFFF");
                        int i1 = DensityUtil.getZeroOfTime(color_liangdu);
                        int i2 = DensityUtil.getZeroOfTime(color_rgb);
                        // This path always uses mode 33FFFF, whatever style is saved.
                        int i3 = DensityUtil.getZeroOfTime("33FFFF");
                        zeroSum = i1 + i2 + i3;

                        String zeroStr = Integer.toHexString(zeroSum);
                        if (zeroStr.length() < 2) {
                            zeroStr = "0" + zeroStr;
                        }
                        result = "AA" + "33FFFF" + color_rgb + color_liangdu
                                + zeroStr + "BB";

                        // Saved even when the light is off, so the next turn-on in onClick uses
                        // this brightness.
                        mEditor.putInt(Constants.PREFERENCES_COLOR_LIANGDU, mSeekBar_bright.getProgress());
                        mEditor.putInt(Constants.PREFERENCES_LIANGDU_COUNT, liangduCount);
                        mEditor.commit();

                        if (isLightOn) {
                            Log.d(TAG, "result2=" + result);
                            // 蓝牙发送数据
                            LFBluetootService.getInstent().sendHexString(result);
                        }

                    }
                }, 200);
                break;
            // Maps the bar across three 255-step ranges: red fades to blue, blue to green, then
            // green to red.
            case R.id.light_beam_seekBar:
                int beamSeekLen = mSeekBar_beam.getProgress();
                String beamSeekRgb;
                // 0~255
                if (beamSeekLen <= 255) {
                    beamRed = 255 - beamSeekLen;
                    beamGreen = 0;
                    beamBlue = beamSeekLen;
                } else if (beamSeekLen <= 510) {
                    // 255~510
                    beamRed = 0;
                    beamGreen = beamSeekLen - 255;
                    beamBlue = 255 * 2 - beamSeekLen;
                } else {
                    // 510~765
                    beamRed = beamSeekLen - 510;
                    beamGreen = 255 * 3 - beamSeekLen;
                    beamBlue = 0;
                }
                // Each channel is padded to two hex digits, so the colour string is always six
                // characters long, as getColorValue's substring calls require.
                String colorRed = Integer.toHexString(beamRed);
                String colorGreen = Integer.toHexString(beamGreen);
                String colorBlue = Integer.toHexString(beamBlue);
                if (colorRed.length() < 2) {
                    colorRed = "0" + colorRed;
                }
                if (colorGreen.length() < 2) {
                    colorGreen = "0" + colorGreen;
                }
                if (colorBlue.length() < 2) {
                    colorBlue = "0" + colorBlue;
                }
                beamSeekRgb = colorRed + colorGreen + colorBlue;
                int lianduBeamSeek = preference.getInt(Constants.PREFERENCES_LIANGDU_BEAM, 255);
                // The command is built even when the beam light is off, so the saved colour and
                // position stay current for later use.
                String longRgbSend = getColorValue(beamSeekRgb, lianduBeamSeek);
                mEditor.putInt(Constants.PREFERENCES_SEEKBAR_BEAM, mSeekBar_beam.getProgress());

                mEditor.putString(Constants.PREFERENCES_COLOR_RGB_BEAM, beamSeekRgb);
                mEditor.commit();
                Log.i(TAG, "beamSeekRgb==--beamSeekRgb--" + beamSeekRgb + "--rgbBeamSeekSend--" + longRgbSend);
                if (beamLightOn) {
                    LFBluetootService.getInstent().sendString(longRgbSend);
                }

                break;
            case R.id.light_beam_seekBar_bright:
                int progress = mSeekBar_beam_bright.getProgress();
                // The bar is clamped to at least 2 before use and saving; for example, 0 becomes
                // 2, and FF0000 then scales to red 2, which getColorValue raises to 8.
                if (progress<2){
                    progress = 2;
                }
                color_rgb_beam = preference.getString(Constants.PREFERENCES_COLOR_RGB_BEAM, "FF0000");
                String rgbBeam = getColorValue(color_rgb_beam, progress);

                mEditor.putInt(Constants.PREFERENCES_LIANGDU_BEAM, progress).commit();
                Log.i(TAG, "beam_seekBar_bright==" + progress + "--rgbBeam--" + rgbBeam);
                if (beamLightOn) {
                    LFBluetootService.getInstent().sendString(rgbBeam);
                }
                break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * 按亮度换算灯光颜色指令
     *
     * @param colorRGB
     * @param lianduSeek
     * @return
     */
    private String getColorValue(String colorRGB, int lianduSeek) {

        // colorRGB must be a hex string of at least six characters, or substring or parseInt
        // throws.
        colorIntR = Integer.parseInt(colorRGB.substring(0, 2), 16);
        colorIntG = Integer.parseInt(colorRGB.substring(2, 4), 16);
        colorIntB = Integer.parseInt(colorRGB.substring(4, 6), 16);

        // Each channel is scaled linearly with integer division: FF at brightness 128 gives
        // 255*128/255 = 128.
        colorIntR = colorIntR * lianduSeek / 255;
        colorIntG = colorIntG * lianduSeek / 255;
        colorIntB = colorIntB * lianduSeek / 255;

        Log.w("beamSeekRgb00==", colorIntR + "--" + colorIntG + "--" + colorIntB);

        // 过暗时按比例放大到最小可见亮度 8
        if (colorIntR <= 8 && colorIntG <= 8 && colorIntB <= 8) {
            // When two channels are non-zero and both are at or below 8, the smaller one is raised
            // to 8 and the other is scaled by the same factor. Example: FF8000 at brightness 4
            // gives red 4 and green 2, which become red 16 and green 8.
            if (colorIntR != 0 && colorIntG != 0 && colorIntB == 0) {
                if (colorIntR <= colorIntG) {
                    colorIntG = colorIntG * 8 / colorIntR;
                    colorIntR = 8;
                } else {
                    colorIntR = colorIntR * 8 / colorIntG;
                    colorIntG = 8;
                }
            } else if (colorIntR != 0 && colorIntG == 0 && colorIntB != 0) {
                if (colorIntR <= colorIntB) {
                    colorIntB = colorIntB * 8 / colorIntR;
                    colorIntR = 8;
                } else {
                    colorIntR = colorIntR * 8 / colorIntB;
                    colorIntB = 8;
                }
            } else if (colorIntR == 0 && colorIntG != 0 && colorIntB != 0) {
                if (colorIntB <= colorIntG) {
                    colorIntG = colorIntG * 8 / colorIntB;
                    colorIntB = 8;
                } else {
                    colorIntB = colorIntB * 8 / colorIntG;
                    colorIntG = 8;
                }
            }
            // A single non-zero dim channel is simply set to 8. Example: FF0000 at brightness 2
            // gives red 2, which becomes 8, so the command ends in 080000.
            if (colorIntR != 0 && colorIntG == 0 && colorIntB == 0) {
                colorIntR = 8;
            } else if (colorIntR == 0 && colorIntG != 0 && colorIntB == 0) {
                colorIntG = 8;
            } else if (colorIntR == 0 && colorIntG == 0 && colorIntB != 0) {
                colorIntB = 8;
            }

        }

        // Each channel is padded to two hex digits for the command string.
        String beamSeekR = Integer.toHexString(colorIntR);
        if (beamSeekR.length() < 2) {
            beamSeekR = "0" + beamSeekR;
        }
        String beamSeekG = Integer.toHexString(colorIntG);
        if (beamSeekG.length() < 2) {
            beamSeekG = "0" + beamSeekG;
        }
        String beamSeekB = Integer.toHexString(colorIntB);
        if (beamSeekB.length() < 2) {
            beamSeekB = "0" + beamSeekB;
        }
        // reid01 and reid11 take the channels in red, green, blue order; every other style gets
        // green, red, blue after the same LGHT+FF05 prefix.
        if (carStyle.equals("reid01") || carStyle.equals("reid11")) {

            return "LGHT+FF05" + beamSeekR + beamSeekG + beamSeekB;
        } else {

            return "LGHT+FF05" + beamSeekG + beamSeekR + beamSeekB;
        }

    }
}
