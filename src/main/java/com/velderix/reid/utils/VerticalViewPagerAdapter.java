/*
 * Serves a fixed list of page views to a ViewPager and turns its first three pages into a six-way
 * choice. Each instantiateItem call attaches the requested page, re-reads twelve views from pages
 * 0 to 2, and sets click listeners only on the views of the page being built. Tapping a select
 * image runs the matching selectCarNN, which marks that image pressed and shows only its own next
 * text across all three pages. Tapping a visible next text records a two-digit code, then goHome
 * saves it to shared preferences and replaces the current activity with MainActivity.
 */
package com.velderix.reid.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velderix.reid.R;
import com.velderix.reid.ui.MainActivity;

import java.util.List;

public class VerticalViewPagerAdapter extends PagerAdapter {
    private Activity activity;
    /**
     * Last code chosen through a next text, "01" to "06"; it is written just before goHome is
     * called with the same value.
     */
    private String catStyle;
    /**
     * Pages in pager order. getCount, instantiateItem and destroyItem index it by position, and
     * instantiateItem reads indexes 0 to 2 on every call, so the list must hold at least three
     * pages carrying the ids looked up there.
     */
    private List<View> views;
    /**
     * Filled from MyApplication.preferences each time goHome runs, not in the constructor.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * These twelve view fields are looked up again on every instantiateItem call, each in the page
     * that carries it, whether or not that page is attached yet.
     */
    private ImageView mSelectCar01;
    private ImageView mSelectCar02;
    private ImageView mSelectCar03;
    private ImageView mSelectCar04;
    private ImageView mSelectCar05;
    private ImageView mSelectCar06;

    /**
     * One next text per choice; after any selectCarNN call exactly one of these six is VISIBLE,
     * and tapping it leaves this screen.
     */
    private TextView mCar01Next;
    private TextView mCar02Next;
    private TextView mCar03Next;
    private TextView mCar04Next;
    private TextView mCar05Next;
    private TextView mCar06Next;

    public VerticalViewPagerAdapter(List<View> views, Activity activity) {
        this.views = views;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager instead of failing.
        return views != null ? views.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    /**
     * commit() writes synchronously, so the chosen style is stored before the intent is sent;
     * finish() then closes this activity once MainActivity has been started.
     */
    private void goHome(String catstyle) {
        preferences = MyApplication.preferences;
        editor = preferences.edit();
        editor.putString(Constants.PREFERENCES_CAR_STYLE, catstyle);
        editor.commit();
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Removes the page at position from the list rather than the object passed in; both are the
     * same view because instantiateItem returns views.get(position).
     */
    @Override
    public void destroyItem(ViewGroup container, int position,
                            Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    /**
     * Adds the page as the first child of the pager and returns the page itself as its key.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        Log.i("position==", String.valueOf(position));

        // selectCarNN changes all six choices, so all twelve are taken from their own pages, not
        // from the container, which holds only the pages attached so far.
        mSelectCar01 = views.get(0).findViewById(R.id.select_car_01);
        mSelectCar02 = views.get(0).findViewById(R.id.select_car_02);
        mSelectCar03 = views.get(1).findViewById(R.id.select_car_03);
        mSelectCar04 = views.get(1).findViewById(R.id.select_car_04);
        mCar01Next = views.get(0).findViewById(R.id.car1_next);
        mCar02Next = views.get(0).findViewById(R.id.car2_next);
        mCar03Next = views.get(1).findViewById(R.id.car3_next);
        mCar04Next = views.get(1).findViewById(R.id.car4_next);
        mSelectCar05 = views.get(2).findViewById(R.id.select_car_05);
        mSelectCar06 = views.get(2).findViewById(R.id.select_car_06);
        mCar05Next = views.get(2).findViewById(R.id.car5_next);
        mCar06Next = views.get(2).findViewById(R.id.car6_next);

        // Listeners go only on views of the page being instantiated; if the pager builds a page
        // again, its listeners are replaced with equivalent ones.
        if(position == 0){
            mSelectCar01.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectCar01();
                }
            });
            mSelectCar02.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectCar02();
                }
            });
            mCar01Next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For example, tapping car1_next stores "01". The value also reaches goHome as
                    // its argument, so catStyle only keeps a copy of the last choice.
                    catStyle = "01";
                    goHome(catStyle);
                }
            });
            mCar02Next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    catStyle = "02";
                    goHome(catStyle);
                }
            });
        }
        // Page 1 holds choices 03 and 04.
        if(position == 1){
            mSelectCar03.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectCar03();
                }
            });
            mCar03Next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    catStyle = "03";
                    goHome(catStyle);
                }
            });
            mSelectCar04.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectCar04();
                }
            });
            mCar04Next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    catStyle = "04";
                    goHome(catStyle);
                }
            });

        }
        // Page 2 holds choices 05 and 06. A position beyond 2 still attaches its page but wires
        // nothing.
        if(position == 2){
            mSelectCar05.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectCar05();
                }
            });
            mCar05Next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    catStyle = "05";
                    goHome(catStyle);
                }
            });
            mSelectCar06.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectCar06();
                }
            });
            mCar06Next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    catStyle = "06";
                    goHome(catStyle);
                }
            });
        }

        // Returning the view as its own key matches isViewFromObject.
        return views.get(position);
    }

    /**
     * Sets select_car_press on choice 01 and select_car_normal on the other five, and shows only
     * car1_next; INVISIBLE keeps the hidden texts' layout space. Because these fields span three
     * pages, a choice here also clears a highlight left on page 2.
     */
    private void selectCar01(){
        mSelectCar01.setImageResource(R.mipmap.select_car_press);
        mSelectCar02.setImageResource(R.mipmap.select_car_normal);
        mSelectCar03.setImageResource(R.mipmap.select_car_normal);
        mSelectCar04.setImageResource(R.mipmap.select_car_normal);
        mSelectCar05.setImageResource(R.mipmap.select_car_normal);
        mSelectCar06.setImageResource(R.mipmap.select_car_normal);
        mCar01Next.setVisibility(View.VISIBLE);
        mCar02Next.setVisibility(View.INVISIBLE);
        mCar03Next.setVisibility(View.INVISIBLE);
        mCar04Next.setVisibility(View.INVISIBLE);
        mCar05Next.setVisibility(View.INVISIBLE);
        mCar06Next.setVisibility(View.INVISIBLE);
    }

    /**
     * Same pattern as selectCar01, with choice 02 pressed and car2_next shown.
     */
    private void selectCar02(){
        mSelectCar01.setImageResource(R.mipmap.select_car_normal);
        mSelectCar02.setImageResource(R.mipmap.select_car_press);
        mSelectCar03.setImageResource(R.mipmap.select_car_normal);
        mSelectCar04.setImageResource(R.mipmap.select_car_normal);
        mSelectCar05.setImageResource(R.mipmap.select_car_normal);
        mSelectCar06.setImageResource(R.mipmap.select_car_normal);
        mCar01Next.setVisibility(View.INVISIBLE);
        mCar02Next.setVisibility(View.VISIBLE);
        mCar03Next.setVisibility(View.INVISIBLE);
        mCar04Next.setVisibility(View.INVISIBLE);
        mCar05Next.setVisibility(View.INVISIBLE);
        mCar06Next.setVisibility(View.INVISIBLE);
    }

    /**
     * Same pattern for choice 03. For example, tapping select_car_03 on page 1 after select_car_01
     * on page 0 turns the page 0 image back to normal and hides car1_next.
     */
    private void selectCar03(){
        mSelectCar01.setImageResource(R.mipmap.select_car_normal);
        mSelectCar02.setImageResource(R.mipmap.select_car_normal);
        mSelectCar03.setImageResource(R.mipmap.select_car_press);
        mSelectCar04.setImageResource(R.mipmap.select_car_normal);
        mSelectCar05.setImageResource(R.mipmap.select_car_normal);
        mSelectCar06.setImageResource(R.mipmap.select_car_normal);
        mCar01Next.setVisibility(View.INVISIBLE);
        mCar02Next.setVisibility(View.INVISIBLE);
        mCar03Next.setVisibility(View.VISIBLE);
        mCar04Next.setVisibility(View.INVISIBLE);
        mCar05Next.setVisibility(View.INVISIBLE);
        mCar06Next.setVisibility(View.INVISIBLE);
    }
    /**
     * Same pattern for choice 04, on page 1.
     */
    private void selectCar04(){
        mSelectCar01.setImageResource(R.mipmap.select_car_normal);
        mSelectCar02.setImageResource(R.mipmap.select_car_normal);
        mSelectCar03.setImageResource(R.mipmap.select_car_normal);
        mSelectCar04.setImageResource(R.mipmap.select_car_press);
        mSelectCar05.setImageResource(R.mipmap.select_car_normal);
        mSelectCar06.setImageResource(R.mipmap.select_car_normal);
        mCar01Next.setVisibility(View.INVISIBLE);
        mCar02Next.setVisibility(View.INVISIBLE);
        mCar03Next.setVisibility(View.INVISIBLE);
        mCar04Next.setVisibility(View.VISIBLE);
        mCar05Next.setVisibility(View.INVISIBLE);
        mCar06Next.setVisibility(View.INVISIBLE);
    }
    /**
     * Same pattern for choice 05, on page 2.
     */
    private void selectCar05(){
        mSelectCar01.setImageResource(R.mipmap.select_car_normal);
        mSelectCar02.setImageResource(R.mipmap.select_car_normal);
        mSelectCar03.setImageResource(R.mipmap.select_car_normal);
        mSelectCar04.setImageResource(R.mipmap.select_car_normal);
        mSelectCar05.setImageResource(R.mipmap.select_car_press);
        mSelectCar06.setImageResource(R.mipmap.select_car_normal);
        mCar01Next.setVisibility(View.INVISIBLE);
        mCar02Next.setVisibility(View.INVISIBLE);
        mCar03Next.setVisibility(View.INVISIBLE);
        mCar04Next.setVisibility(View.INVISIBLE);
        mCar05Next.setVisibility(View.VISIBLE);
        mCar06Next.setVisibility(View.INVISIBLE);
    }
    /**
     * Same pattern for choice 06, on page 2.
     */
    private void selectCar06(){
        mSelectCar01.setImageResource(R.mipmap.select_car_normal);
        mSelectCar02.setImageResource(R.mipmap.select_car_normal);
        mSelectCar03.setImageResource(R.mipmap.select_car_normal);
        mSelectCar04.setImageResource(R.mipmap.select_car_normal);
        mSelectCar05.setImageResource(R.mipmap.select_car_normal);
        mSelectCar06.setImageResource(R.mipmap.select_car_press);
        mCar01Next.setVisibility(View.INVISIBLE);
        mCar02Next.setVisibility(View.INVISIBLE);
        mCar03Next.setVisibility(View.INVISIBLE);
        mCar04Next.setVisibility(View.INVISIBLE);
        mCar05Next.setVisibility(View.INVISIBLE);
        mCar06Next.setVisibility(View.VISIBLE);
    }
}
