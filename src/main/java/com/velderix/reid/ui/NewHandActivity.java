/*
 * Shows a three-page swipeable introduction with three dots beneath that track the current page.
 * onCreate keeps the screen on, requests fine location permission, builds the pages and adapter,
 * then marks the first dot. onPageSelected moves the pressed image from the previous dot to the
 * new one.
 */
package com.velderix.reid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.velderix.reid.R;
import com.velderix.reid.utils.SystemUtility;
import com.velderix.reid.utils.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class NewHandActivity extends Activity implements ViewPager.OnPageChangeListener{

    private List<View> views; //要展现的多个页面的View
    private ViewPager vp;
    private List<ImageView> dots; //底部小点的图片
    private ViewPagerAdapter vpAdapter;
    private int currentIndex;
    /**
     * Index of the dot shown as pressed; starts at 0 to match the dot initDots marks.
     */
    private int oldPosition = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_hand);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        SystemUtility.setWindowStatusBarColor(this, R.color.top_black);
        checkPermission();
        initViews();
        // 加载底部圆点
        initDots();
    }

    /**
     * 底部小点的图片
     */
    private void initDots() {
        // Dot count and order must match the pages, since onPageSelected indexes dots by page
        // position.
        dots = new ArrayList<>();
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
        dots.add((ImageView) findViewById(R.id.dot1));
        dots.add((ImageView) findViewById(R.id.dot2));
        dots.add((ImageView) findViewById(R.id.dot3));

        dots.get(0).setImageResource(R.mipmap.dot_start_press);  //设置第一个小点选中
    }

    /**
     *初始化各个页面
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        views = new ArrayList<>();
        views.add(inflater.inflate(R.layout.layout_pager1, null));
        views.add(inflater.inflate(R.layout.layout_pager2, null));
        views.add(inflater.inflate(R.layout.layout_pager3, null));
        vpAdapter = new ViewPagerAdapter(views,this);
        vp =  (ViewPager) findViewById(R.id.viewPager);
        vp.setAdapter(vpAdapter);
        vp.setOnPageChangeListener(this);
    }

    private void checkPermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},0x7B);
    }




    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Example: swiping from page 0 to page 2 resets dot 0 to normal, presses dot 2 and stores 2
     * for the next change.
     */
    @Override
    public void onPageSelected(int position) {
        dots.get(oldPosition).setImageResource(R.mipmap.dot_start_normal);
        dots.get(position).setImageResource(R.mipmap.dot_start_press);
        oldPosition = position;
        currentIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
