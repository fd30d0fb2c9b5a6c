/*
 * Shows a screen with two tabs that switch between a TimeLineFragment and a MapFragment inside the
 * photo_frame container, both built with the intent's MIME type string. The map tab also shows the
 * selected month and day. Tapping that label opens a bottom popup with year, month and day wheels,
 * whose change listeners write into selectYear, selectMonth and selectDay. Confirming sends the
 * chosen date to the map fragment and asks it to reload its album data. setYear, setMonth and
 * calDays share the month and day fields, which limit the wheels so the picker stops at today's
 * date.
 */
package com.pridero.dvr.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.adapter.CalendarTextAdapter;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.fragments.MapFragment;
import com.pridero.dvr.fragments.TimeLineFragment;
import com.pridero.dvr.wheelview.OnWheelChangedListener;
import com.pridero.dvr.wheelview.OnWheelScrollListener;
import com.pridero.dvr.wheelview.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeLineActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Both sizes are 14, so the wheel adapters get the same text size for the selected item and
     * the others.
     */
    private int maxTextSize = 14;
    private int minTextSize = 14;
    
    private ImageView backView;

    private TextView titleTv;

    /**
     * Tab indicators: v1 is shown under the timeline tab and v2 under the map tab, never both at
     * once.
     */
    private View v1;

    private View v2;

    private TextView timelineTv;

    private TextView mapTv;

    private TimeLineFragment timeLineFragment;

    private FragmentManager manager; 

    private MapFragment mapFragment;

    /**
     * Selected date parts as unpadded strings, e.g. "3" rather than "03". getTime seeds them with
     * today and the wheel listeners overwrite them.
     */
    private String selectYear;
    private String selectMonth;
    private String selectDay;

    private TextView timeView;

    private PopupWindow popupWindow;
    private WheelView wvYear;
    private WheelView wvMonth;
    private WheelView wvDay;

    private CalendarTextAdapter mYearAdapter;
    private CalendarTextAdapter mMonthAdapter;
    private CalendarTextAdapter mDaydapter;
    
    /**
     * Today's date at start. The year wheel listener then overwrites currentYear with the chosen
     * year; getYear keeps returning this year for setYear and calDays.
     */
    private int currentYear;
    private int currentMonth;
    private int currentDay;

    private ArrayList<String> arry_years = new ArrayList<String>();
    private ArrayList<String> arry_months = new ArrayList<String>();
    private ArrayList<String> arry_days = new ArrayList<String>();

    /**
     * Shared outputs: setYear writes month, the last selectable month, and calDays writes day, the
     * last selectable day. setMonth and initDays then read them.
     */
    private int month;
    private int day;

    private View mainView;
    private String type;

    /**
     * Static reference to the most recently created instance, set in onCreate and not cleared in
     * this class.
     */
    public static TimeLineActivity instance = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.activityList.add(this);

        instance  = this;
        setContentView(R.layout.activity_timeline);
        // The intent's MIME type string picks the title and is passed to both fragments.
        type = getIntent().getType();
        // getTime must run before initView, because initView writes selectMonth and selectDay into
        // the date label. In the other order the label would read "null-null".
        getTime();
        initView();
        
        // Both fragments are created here but only the timeline one is added. The map fragment is
        // added by switchContent the first time its tab is tapped. After a recreation (rotation)
        // the fragments the system restored give way to these two, at once, before they build
        // their views.
        timeLineFragment = new TimeLineFragment(type);
        mapFragment = new MapFragment(type);
        manager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = manager.beginTransaction();
        for (String tag : new String[] {"timelinefragment", "mapfragment"}) {
            if (manager.findFragmentByTag(tag) != null) {
                mFragmentTransaction.remove(manager.findFragmentByTag(tag));
            }
        }
        mFragmentTransaction.add(R.id.photo_frame, timeLineFragment,"timelinefragment");
        mFragmentTransaction.commit();
        manager.executePendingTransactions();
    }

    private void initView(){
        mainView = findViewById(R.id.time_pick_container);
        backView = (ImageView) findViewById(R.id.ret);
        titleTv = (TextView) findViewById(R.id.title);
        // Only the "xiangce" type sets a title here; any other type keeps the layout's text.
        if ("xiangce".equals(type)) {
            titleTv.setText(R.string.photo_title);
        }else if ("shipin".equals(type)) {

        }
        v1 = findViewById(R.id.v1);
        v2 = findViewById(R.id.v2);
        timeView = (TextView) findViewById(R.id.time_text);
        timeView.setText(selectMonth+"-"+selectDay);
        timeView.setOnClickListener(this);
        timelineTv = (TextView) findViewById(R.id.timeline_tv);
        mapTv = (TextView) findViewById(R.id.map_tv);
        mapTv.setOnClickListener(this);
        timelineTv.setOnClickListener(this);
        backView.setOnClickListener(this);
    }

    private void getTime(){
        // Calendar.MONTH is zero-based, hence the +1: on 5 March this gives currentMonth 3,
        // selectMonth "3" and selectDay "5".
        Calendar canlendar = Calendar.getInstance();
        currentYear = canlendar.get(Calendar.YEAR);
        currentMonth = canlendar.get(Calendar.MONTH)+1;
        currentDay = canlendar.get(Calendar.DAY_OF_MONTH);
        selectMonth = currentMonth+"";
        selectDay = currentDay +"";
        selectYear = currentYear +"";
        
    }

    /**
     * Always hides from. It then adds to with the tag "mapfragment" if to has never been added, or
     * shows it if it has. The timeline fragment is added in onCreate, so only the map fragment
     * goes through the add branch. Fragments are hidden rather than removed, so each keeps its
     * state across tab switches.
     */
    public void switchContent(Fragment from, Fragment to) {
        FragmentTransaction mFragmentTransaction = manager
                .beginTransaction();
        if (!to.isAdded()) {
            mFragmentTransaction.hide(from)
            .add(R.id.photo_frame, to,"mapfragment").commit();
        } else {
            mFragmentTransaction.hide(from).show(to).commit();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
        // Timeline tab: hides the date label and closes the picker if it is open, since the date
        // is used only by the map fragment.
        case R.id.timeline_tv:
            v1.setVisibility(View.VISIBLE);
            v2.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            if (popupWindow != null&&popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            mapTv.setTextColor(Color.parseColor("#808080"));
            timelineTv.setTextColor(Color.parseColor("#1c8fd8"));
            switchContent(mapFragment, timeLineFragment);
            break;
        case R.id.map_tv:
            v1.setVisibility(View.GONE);
            v2.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
            mapTv.setTextColor(Color.parseColor("#1c8fd8"));
            timelineTv.setTextColor(Color.parseColor("#808080"));
            switchContent(timeLineFragment,mapFragment);
            break;
        case R.id.ret:
            onBackPressed();
            break;
        // A new popup and new wheels are built on every tap, starting from currentYear,
        // currentMonth and currentDay.
        case R.id.time_text:
            initPopWindow();
            popupWindow.setAnimationStyle(R.style.popupwindow_animation);  //在底部显示
            popupWindow.showAtLocation(mainView,Gravity.BOTTOM, 0, 0);
            break;
        // The popup's cancel and confirm buttons are wired to this same listener in initPopWindow.
        case R.id.btn_myinfo_cancel:
            popupWindow.dismiss();
            break;
        case R.id.btn_myinfo_sure:
            // Formats the date unpadded: year 2016, month 3 and day 5 give the label "3-5" and the
            // string "2016-3-5" for the map fragment, which then reloads its album data.
            timeView.setText(selectMonth+"-"+selectDay);
            mapFragment.setDay(selectYear+"-"+selectMonth+"-"+selectDay);
            mapFragment.getAlbumData();
            popupWindow.dismiss();
            break;

        }
    }

    private void initPopWindow(){
        View timePickView = getLayoutInflater().inflate(R.layout.time_pick, null);

        popupWindow = new PopupWindow(timePickView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        // Focusable so the popup receives touch and key input while it is shown.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);

        TextView cancleView = (TextView) timePickView.findViewById(R.id.btn_myinfo_cancel);
        TextView sureView = (TextView) timePickView.findViewById(R.id.btn_myinfo_sure);
        cancleView.setOnClickListener(this);
        sureView.setOnClickListener(this);

        wvYear = (WheelView) timePickView.findViewById(R.id.wv_birth_year);
        wvMonth = (WheelView)timePickView.findViewById(R.id.wv_birth_month);
        wvDay = (WheelView) timePickView.findViewById(R.id.wv_birth_day);

        // The three wheel fields must be assigned before initWheelView, which configures them.
        initWheelView();
    }

    private void initWheelView() {
        initYears();
        // setYear returns the list index of currentYear within 1990 to this year, e.g. 2016 gives
        // 26. That index is used as both the adapter's current item and the wheel position.
        mYearAdapter = new CalendarTextAdapter(this, arry_years, setYear(currentYear), maxTextSize, minTextSize);
        wvYear.setVisibleItems(3);
        wvYear.setViewAdapter(mYearAdapter);
        wvYear.setCurrentItem(setYear(currentYear));

        initMonths(12);
        // setMonth(currentMonth) also runs calDays for today, which sets day to today's day of
        // month. So initDays(day) below fills the day wheel from 1 up to today.
        mMonthAdapter = new CalendarTextAdapter(this, arry_months, setMonth(currentMonth), maxTextSize, minTextSize);
        wvMonth.setVisibleItems(5);
        wvMonth.setViewAdapter(mMonthAdapter);
        // Wheel positions are zero-based, so month and day positions are the value minus one.
        wvMonth.setCurrentItem(currentMonth-1);

        initDays(day);
        mDaydapter = new CalendarTextAdapter(this, arry_days, currentDay -1, maxTextSize, minTextSize);
        wvDay.setVisibleItems(5);
        wvDay.setViewAdapter(mDaydapter);
        wvDay.setCurrentItem(currentDay -1);
        // The choice starts as the wheels show it, not as an earlier confirmed one.
        selectYear = currentYear +"";
        selectMonth = currentMonth+"";
        selectDay = currentDay +"";

        // Year change: stores the new year both as text and as currentYear, then calls setYear for
        // its effect on the month field; the returned index is not used. The day list is then
        // refilled for the wheel's month in that year, as a month change does.
        wvYear.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                String currentText = (String) mYearAdapter.getItemText(wheel.getCurrentItem());
                selectYear =currentText;
                currentYear = Integer.parseInt(currentText);
                setYear(currentYear);
                setMonth(wvMonth.getCurrentItem() + 1);
                initDays(day);
                wvDay.setCurrentItem(Math.min(wvDay.getCurrentItem(), day - 1));
            }
        });

        wvYear.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                String currentText = (String) mYearAdapter.getItemText(wheel.getCurrentItem());
            }
        });

        // Month change: setMonth reruns calDays for currentYear and the new month, which updates
        // day. initDays then refills arry_days in place; e.g. February 2016 gives 1 to 29. A day
        // past the new month's end moves back to its last day, e.g. 31 March to 30 April.
        wvMonth.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                String currentText = (String) mMonthAdapter.getItemText(wheel.getCurrentItem());
                selectMonth = currentText;
                setMonth(Integer.parseInt(currentText));
                initDays(day);
                wvDay.setCurrentItem(Math.min(wvDay.getCurrentItem(), day - 1));
            }
        });

        wvMonth.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
            }
        });

        // Day change only records the text, which is read when the confirm button is tapped.
        wvDay.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                String currentText = (String) mDaydapter.getItemText(wheel.getCurrentItem());
                selectDay =currentText;

            }
        });

        wvDay.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
            }
        });
    }

    /**
     * Clears and refills arry_years with the years 1990 to this year as strings.
     */
    public void initYears() {
        arry_years.clear();
        for (int i = 1990; i <= getYear(); i++) {
            arry_years.add(i + "");
        }
    }

    /**
     * Clears and refills the same list object that was passed to the month adapter.
     */
    public void initMonths(int m) {
        arry_months.clear();
        for (int i = 1; i <= m; i++) {
            arry_months.add(i + "");
        }
    }

    /**
     * Clears and refills the same list object that was passed to the day adapter.
     */
    public void initDays(int d) {
        arry_days.clear();
        for (int i = 1; i <= d; i++) {
            arry_days.add(i + "");
        }
    }

    public int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public int getMonth() {
        return currentMonth;
    }

    public int getDay() {
        return currentDay;
    }

    /**
     * Returns the index of year within 1990 to this year and also sets month: 12 for any year
     * other than getYear(), otherwise the current month. A year outside the range runs through the
     * whole loop and returns one past the last index.
     */
    public int setYear(int year) {
        int yearIndex = 0;
        if (year != getYear()) {
            month = 12;
        }else {
            month = getMonth();
        }
        for (int i = 1990; i <= getYear(); i++) {
            if (i == year) {
                return yearIndex;
            }
            yearIndex++;
        }
        return yearIndex;
    }

    /**
     * Runs calDays first so that day matches monthOfYear. It returns monthOfYear - 1 when monthOfYear is
     * below the month field; otherwise the loop runs out and returns month - 1. For example, with
     * month 12 and monthOfYear 12 the loop checks 1 to 11, finds no match and returns 11.
     */
    public int setMonth(int monthOfYear) {
        int monthIndex = 0;
        calDays(currentYear, monthOfYear);// 计算每月多少天
        for (int i = 1; i < month; i++) {
            if (monthOfYear == i) {
                return monthIndex;
            }
            monthIndex++;
        }
        return monthIndex;
    }

    /**
     * Stores the length of the given month in the day field, using the Gregorian leap rule: 2000
     * and 2016 are leap years and 1900 is not, so February gets 29 or 28. The parameter month
     * hides the field of the same name.
     */
    public void calDays(int year, int month) {
        boolean leayyear = false;
        if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
            leayyear = true;
        } else {
            leayyear = false;
        }
        for (int i = 1; i <= 12; i++) {
            switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                this.day = 31;
                break;
            case 2:
                if (leayyear) {
                    this.day = 29;
                } else {
                    this.day = 28;
                }
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                this.day = 30;
                break;
            }

        }

        // When year and month equal getYear() and getMonth(), day is replaced by getDay(). For
        // example, with those at 2016, 3 and 5, calDays(2016, 3) sets day to 5 instead of 31.
        if (year == getYear()&&month==getMonth()) {
            this.day = getDay();
        }
    }
}
