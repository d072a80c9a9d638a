/*
 * Presents model rows grouped under four collapsible headers and lets the user mark one row. On
 * confirm, it saves that row's style code to shared preferences and moves on to NewHandActivity.
 * onCreate sets up the window, then initView looks up the title, scroll view and preferences
 * editor, and initEvent wires every tap to onClick and a touch listener to the scroll view. In
 * onClick a header tap flips one of four open flags, swaps its arrow icon and shows or hides its
 * group, while a row tap stores a code in catStyle and calls the matching selectCarNN method to
 * highlight only that row. The confirm tap reads catStyle: null brings up a reminder dialog,
 * otherwise goHome commits the code and closes this screen.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

/**
 * The activity is its own click listener for all 23 clickable views (confirm, four headers, 18
 * rows), so onClick tells taps apart by view id alone.
 */
public class SelectCar01Activity extends Activity implements View.OnClickListener {
    /**
     * Title view at the top, given the select_car_title string once in initView.
     */
    private TextView mTitle;
    /**
     * Scrolling container for the model list; the touch listener reads its height and scroll
     * offset to decide whether the select_car_more hint shows.
     */
    private ScrollView mScrollView;
    /**
     * Shared preferences instance taken from MyApplication rather than opened here; the chosen
     * style code is written into it.
     */
    private SharedPreferences preferences;
    /**
     * Editor created once in initView and reused by goHome; nothing is written unless goHome runs.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Style code of the last tapped model row. It stays null until a row is tapped.
     */
    private String catStyle;

    /**
     * Open flags for the four groups (q, k, v and electric). Each starts false, so the first tap
     * on a header takes the opening branch: flag true, up arrow, group VISIBLE. A flag matches
     * what is on screen only if that group's layout also starts hidden.
     */
    private boolean qOpen = false;
    private boolean kOpen = false;
    private boolean vOpen = false;
    private boolean eOpen = false;

    /**
     * Content view is set first so every findViewById call in the later setup steps can find the
     * layout's views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_car01);
        // Keeps the display awake while this activity's window is shown; the flag belongs to this
        // window only.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Tints the status bar with top_bg_color through the app's SystemUtility helper.
        SystemUtility.setWindowStatusBarColor(this, R.color.top_bg_color);
        // initView must run before initEvent, because initEvent calls setOnTouchListener on
        // mScrollView, which stays null until initView assigns it; swapping the two calls throws a
        // NullPointerException.
        initView();

        initEvent();
    }

    /**
     * Registers listeners and makes the confirm bar visible, nothing else. Every id given this as
     * listener needs a case in onClick, or the switch ignores its taps without any error.
     */
    private void initEvent() {
        // The confirm bar is made visible in code here, so it appears only once initEvent has run.
        findViewById(R.id.confirm_ll).setVisibility(View.VISIBLE);
        findViewById(R.id.confirm_ll).setOnClickListener(this);

        // Group headers; each one toggles the group of rows below it in onClick.
        findViewById(R.id.select_car_hoverboard_q_ll).setOnClickListener(this);
        findViewById(R.id.select_car_hoverboard_k_ll).setOnClickListener(this);
        findViewById(R.id.select_car_hoverboard_v_ll).setOnClickListener(this);
        findViewById(R.id.select_car_electric_ll).setOnClickListener(this);

        // The 18 model rows. Adding a row takes four changes kept in step: a listener line here, a
        // case in onClick with its code, its own selectCarNN method, and a clearing line in every
        // other selectCarNN.
        findViewById(R.id.selector_car_q1_c_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_q1_x_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_q1_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_q2_c_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_q2_x_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_q2_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_q3_c_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_q3_x_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_q3_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_k1_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_k2_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_k3_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_v1_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_v2_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_v3_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_h1_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_h3_ll).setOnClickListener(this);
        findViewById(R.id.selector_car_l1_ll).setOnClickListener(this);

        // Hide the "more" hint once the list is scrolled to the bottom
        mScrollView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_MOVE events update the hint, so it changes while a finger drags;
                // scrolling that goes on after the finger lifts, such as a fling, is not checked
                // again until the next drag.
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    // The bottom is reached when content height is no more than scroll offset plus
                    // visible height. Example: content 2000 px, view 800 px; at scrollY 1200 the
                    // sum is 2000, so 2000 <= 2000 hides the hint; at scrollY 1100 the sum is 1900
                    // and the hint shows again. getChildAt(0) is the ScrollView's single direct
                    // child.
                    if (mScrollView.getChildAt(0).getMeasuredHeight() <= mScrollView.getScrollY() + mScrollView.getHeight()) {
                        findViewById(R.id.select_car_more).setVisibility(View.INVISIBLE);
                    }else {
                        findViewById(R.id.select_car_more).setVisibility(View.VISIBLE);
                    }
                }
                // Returning false leaves the event unconsumed so the ScrollView still scrolls;
                // returning true would stop scrolling by touch.
                return false;
            }
        });
    }

    /**
     * Looks up the views and editor that later steps rely on; it runs once per onCreate.
     */
    private void initView() {
        mTitle = findViewById(R.id.text_title);
        mTitle.setText(getText(R.string.select_car_title));

        // MyApplication.preferences is a static field read here; if it is still null when this
        // screen opens, the edit() call below throws a NullPointerException.
        preferences = MyApplication.preferences;
        // One editor is kept for the activity's life; goHome writes and commits through it.
        mEditor = preferences.edit();

        mScrollView = findViewById(R.id.select_car_scroll);
    }

    /**
     * Dispatches on the tapped view's id. The cases fall into three kinds: confirm, the four
     * header toggles, and the 18 row picks. An id with no case does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_ll:
                // The code of the item tapped last is saved. Before any tap the user is asked to
                // choose one.
                if (catStyle == null) {
                    showDialogInfo();
                } else {
                    goHome(catStyle);
                }
                break;
            // Each header case flips its flag and sets both icon and visibility from the new
            // value, so flag, icon and group stay in step. GONE rather than INVISIBLE takes the
            // group out of layout, so the headers below move up and the scroll height shrinks.
            case R.id.select_car_hoverboard_q_ll:
                if (qOpen){
                    qOpen = false;
                    ((ImageView)findViewById(R.id.select_car_hoverboard_q)).setImageResource(R.mipmap.shecect_car_down);
                    findViewById(R.id.select_car_q_ll).setVisibility(View.GONE);
                }else {
                    qOpen = true;
                    ((ImageView)findViewById(R.id.select_car_hoverboard_q)).setImageResource(R.mipmap.shecect_car_up);
                    findViewById(R.id.select_car_q_ll).setVisibility(View.VISIBLE);
                }
                break;
            // Same toggle as the q header, using flag kOpen, icon select_car_hoverboard_k and
            // group select_car_k_ll.
            case R.id.select_car_hoverboard_k_ll:
                if (kOpen){
                    kOpen = false;
                    ((ImageView)findViewById(R.id.select_car_hoverboard_k)).setImageResource(R.mipmap.shecect_car_down);
                    findViewById(R.id.select_car_k_ll).setVisibility(View.GONE);
                }else {
                    kOpen = true;
                    ((ImageView)findViewById(R.id.select_car_hoverboard_k)).setImageResource(R.mipmap.shecect_car_up);
                    findViewById(R.id.select_car_k_ll).setVisibility(View.VISIBLE);
                }
                break;
            // Same toggle again, using flag vOpen, icon select_car_hoverboard_v and group
            // select_car_v_ll.
            case R.id.select_car_hoverboard_v_ll:
                if (vOpen){
                    vOpen = false;
                    ((ImageView)findViewById(R.id.select_car_hoverboard_v)).setImageResource(R.mipmap.shecect_car_down);
                    findViewById(R.id.select_car_v_ll).setVisibility(View.GONE);
                }else {
                    vOpen = true;
                    ((ImageView)findViewById(R.id.select_car_hoverboard_v)).setImageResource(R.mipmap.shecect_car_up);
                    findViewById(R.id.select_car_v_ll).setVisibility(View.VISIBLE);
                }
                break;
            // Same toggle for eOpen; here the icon id is select_car_electric and the group id
            // select_car_e_ll, which do not follow the hoverboard naming.
            case R.id.select_car_electric_ll:
                if (eOpen){
                    eOpen = false;
                    ((ImageView)findViewById(R.id.select_car_electric)).setImageResource(R.mipmap.shecect_car_down);
                    findViewById(R.id.select_car_e_ll).setVisibility(View.GONE);
                }else {
                    eOpen = true;
                    ((ImageView)findViewById(R.id.select_car_electric)).setImageResource(R.mipmap.shecect_car_up);
                    findViewById(R.id.select_car_e_ll).setVisibility(View.VISIBLE);
                }
                break;
            // Row cases set catStyle first, then highlight the row. Codes run "01" to "16" in
            // listing order, then "toml03" for the h3 row and "18" for the l1 row. Tapping the
            // same row twice rewrites the same code; tapping another row replaces it, so only the
            // last tap counts at confirm.
            case R.id.selector_car_q1_c_ll:
                catStyle = "01";
                selectCar01();
                break;
            case R.id.selector_car_q1_x_ll:
                catStyle = "02";
                selectCar02();
                break;
            case R.id.selector_car_q1_ll:
                catStyle = "03";
                selectCar03();
                break;
            case R.id.selector_car_q2_c_ll:
                catStyle = "04";
                selectCar04();
                break;
            case R.id.selector_car_q2_x_ll:
                catStyle = "05";
                selectCar05();
                break;
            case R.id.selector_car_q2_ll:
                catStyle = "06";
                selectCar06();
                break;
            case R.id.selector_car_q3_c_ll:
                catStyle = "07";
                selectCar07();
                break;
            case R.id.selector_car_q3_x_ll:
                catStyle = "08";
                selectCar08();
                break;
            case R.id.selector_car_q3_ll:
                catStyle = "09";
                selectCar09();
                break;
            case R.id.selector_car_k1_ll:
                catStyle = "10";
                selectCar10();
                break;
            case R.id.selector_car_k2_ll:
                catStyle = "11";
                selectCar11();
                break;
            case R.id.selector_car_k3_ll:
                catStyle = "12";
                selectCar12();
                break;
            case R.id.selector_car_v1_ll:
                catStyle = "13";
                selectCar13();
                break;
            case R.id.selector_car_v2_ll:
                catStyle = "14";
                selectCar14();
                break;
            case R.id.selector_car_v3_ll:
                catStyle = "15";
                selectCar15();
                break;
            case R.id.selector_car_h1_ll:
                catStyle = "16";
                selectCar16();
                break;
            case R.id.selector_car_h3_ll:
                // This row stores the string "toml03" as it stands, and goHome saves it unchanged.
                catStyle = "toml03";
                selectCar17();
                break;
            case R.id.selector_car_l1_ll:
                catStyle = "18";
                selectCar18();
                break;
        }
    }

    /**
     * Builds a modal reminder from the dialog_no_login layout, with its text replaced by
     * select_car_info01. A new Dialog object is built on each call.
     */
    private void showDialogInfo() {
        final Dialog dialog = new Dialog(this, R.style.dialog_warn);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_no_login, null);
        dialog.setContentView(view);
        ((TextView) dialog.findViewById(R.id.tv_no_data)).setText(getText(R.string.select_car_info01));
        // The OK button only dismisses; catStyle is left null, so the user stays on this screen to
        // pick a row.
        dialog.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Taps outside the dialog do not close it; the back key still can, because setCancelable
        // is not called and a Dialog is cancelable by default.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Saves type and leaves the screen; it is called only from the confirm case, and only when
     * catStyle is non-null.
     */
    private void goHome(String type){
        // The value goes under Constants.PREFERENCES_CAR_STYLE, replacing any earlier choice
        // stored under that key.
        mEditor.putString(Constants.PREFERENCES_CAR_STYLE, type);
        // commit writes synchronously on this thread, so the value is stored before
        // NewHandActivity is started.
        mEditor.commit();
        startActivity(new Intent(this, NewHandActivity.class));
        // finish removes this screen from the back stack, so pressing back in NewHandActivity does
        // not return here.
        finish();
    }

    /**
     * Highlights the q1_c row (code "01") and clears the selected state on the other 17 rows, so
     * exactly one row looks chosen. setSelected only changes the view's selected state, which a
     * state-list drawable in the layout can render; catStyle was already set by onClick.
     */
    private void selectCar01() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(true);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the q1_x row (code "02") and clears the other 17, listing the rows in the same
     * fixed order as selectCar01 so the methods differ only in which line passes true.
     */
    private void selectCar02() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(true);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the q1 row (code "03"); the other 17 rows are set false.
     */
    private void selectCar03() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(true);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the q2_c row (code "04"), the first row of the second q trio; all other rows are
     * cleared.
     */
    private void selectCar04() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(true);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the q2_x row (code "05") and clears the remaining 17.
     */
    private void selectCar05() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(true);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the q2 row (code "06"); every other row, including those in closed groups, is set
     * false.
     */
    private void selectCar06() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(true);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the q3_c row (code "07"); the other 17 rows are cleared.
     */
    private void selectCar07() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(true);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the q3_x row (code "08") and clears the other 17.
     */
    private void selectCar08() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(true);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the q3 row (code "09"), the last row of the q group; all others are set false.
     */
    private void selectCar09() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(true);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the k1 row (code "10"), the first row of the k group, and clears the q rows and
     * every other row.
     */
    private void selectCar10() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(true);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the k2 row (code "11"); the other 17 rows are cleared.
     */
    private void selectCar11() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(true);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the k3 row (code "12") and clears the other 17.
     */
    private void selectCar12() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(true);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the v1 row (code "13"), the first row of the v group; all other rows are set
     * false.
     */
    private void selectCar13() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(true);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the v2 row (code "14") and clears the other 17.
     */
    private void selectCar14() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(true);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the v3 row (code "15"); every other row is set false.
     */
    private void selectCar15() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(true);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the h1 row (code "16") and clears the other 17.
     */
    private void selectCar16() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(true);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the h3 row, whose code in onClick is "toml03"; the other 17 rows are cleared.
     */
    private void selectCar17() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(true);
        findViewById(R.id.selector_car_l1_ll).setSelected(false);
    }
    /**
     * Highlights the l1 row (code "18"), the last row in the list, and clears the other 17.
     */
    private void selectCar18() {
        findViewById(R.id.selector_car_q1_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q1_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q2_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_c_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_x_ll).setSelected(false);
        findViewById(R.id.selector_car_q3_ll).setSelected(false);
        findViewById(R.id.selector_car_k1_ll).setSelected(false);
        findViewById(R.id.selector_car_k2_ll).setSelected(false);
        findViewById(R.id.selector_car_k3_ll).setSelected(false);
        findViewById(R.id.selector_car_v1_ll).setSelected(false);
        findViewById(R.id.selector_car_v2_ll).setSelected(false);
        findViewById(R.id.selector_car_v3_ll).setSelected(false);
        findViewById(R.id.selector_car_h1_ll).setSelected(false);
        findViewById(R.id.selector_car_h3_ll).setSelected(false);
        findViewById(R.id.selector_car_l1_ll).setSelected(true);
    }
}
