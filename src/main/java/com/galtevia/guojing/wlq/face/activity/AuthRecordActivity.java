/*
 * Shows a person's authentication records for one calendar year, starting with the current year.
 * Each time the screen resumes, or the year changes through the previous/next buttons or a
 * year-only picker dialog, a loading dialog appears and a background thread fetches the records
 * for IDCard and year. Handler message 1 then shows either the list or a no-data text and closes
 * the dialog. The year and recordList fields are shared between the UI and the fetching thread.
 */
package com.galtevia.guojing.wlq.face.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevia.guojing.wlq.face.R;
import com.galtevia.guojing.wlq.face.adapter.AuthRecordAdapter;
import com.galtevia.guojing.wlq.face.bean.AuthRecord;
import com.galtevia.guojing.wlq.face.util.CommonUtil;
import com.galtevia.guojing.wlq.face.util.DialogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AuthRecordActivity extends Activity implements View.OnClickListener {

    private TextView tvBack;
    private TextView tvTitle;
    private TextView tvMonthText;
    private TextView tvYear;

    private ImageButton btnPre;
    private ImageButton btnNext;
    private ListView lvAuthRecordList;
    private TextView tvNoData;

    /**
     * Replaced as a whole by each fetch, and the result may be null; initRecordView handles both
     * null and empty.
     */
    private List<AuthRecord> recordList = new ArrayList<AuthRecord>();
    private String IDCard = "";
    /**
     * The queried year, zero until InitControl sets it to the current year; the fetch thread reads
     * it when it runs.
     */
    private int year = 0;
    /**
     * The most recent loading dialog; each query trigger creates one and initRecordView dismisses
     * it.
     */
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_record);

        Intent intent = getIntent();
        IDCard = intent.getStringExtra("IDCard");

        InitControl();
        InitControlEvent();
    }

    /**
     * The list is fetched here, not in onCreate, so it reloads both on first display and whenever
     * the user returns to this screen.
     */
    public void onResume() {
        super.onResume();
        mDialog = DialogUtils.createLoadingDialog(this, "加载中...");
        getAuthRecordList();
    }

    private void InitControl() {
        tvBack = findViewById(R.id.tvBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("认证记录");

        tvMonthText = findViewById(R.id.tvMonthText);
        tvMonthText.setText("季度");
        tvYear = findViewById(R.id.tvYear);
        btnPre = findViewById(R.id.btnPre);
        btnNext = findViewById(R.id.btnNext);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);

        tvYear.setText(year + " 年");

        lvAuthRecordList = findViewById(R.id.lv_auth_record);
        tvNoData = findViewById(R.id.tvNoData);
    }

    private void InitControlEvent() {
        tvBack.setOnClickListener(this);
        // These method references forward to the same onClick as passing this, so all four views
        // share one dispatcher.
        tvYear.setOnClickListener(this::onClick);
        btnPre.setOnClickListener(this::onClick);
        btnNext.setOnClickListener(this::onClick);
    }

    private void getAuthRecordList() {
        new Thread() {
            @Override
            public void run() {
                // A whole new list is assigned here, and message 1 makes the main thread render
                // it; views are never touched from this thread.
                recordList = CommonUtil.getAuthHistory(IDCard, year);
                handler.sendEmptyMessage(1);
            }
        }.start();
    }


    /**
     * An empty or null result hides the list and shows tvNoData, otherwise the reverse, and a new
     * adapter is built for each result.
     */
    private void initRecordView() {
        if (recordList == null || recordList.size() == 0) {
            tvNoData.setVisibility(View.VISIBLE);
            lvAuthRecordList.setVisibility(View.GONE);
        } else {
            tvNoData.setVisibility(View.GONE);
            lvAuthRecordList.setVisibility(View.VISIBLE);
            AuthRecordAdapter adapter = new AuthRecordAdapter(recordList, this);
            lvAuthRecordList.setAdapter(adapter);
            // Called after setAdapter because the height it sets is worked out from the adapter's
            // rows.
            CommonUtil.setListViewHeightBasedOnChildren(lvAuthRecordList);
        }
        // Closes the dialog from whichever trigger started this fetch, whether the data was empty
        // or not.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvBack:
                this.finish();
                break;
            case R.id.tvYear:
                alertYearSelectDialog();
                break;
            case R.id.btnPre:
                // Moves back exactly one year with no lower bound, so year N becomes N-1, then
                // updates the label and queries again; btnNext mirrors this upward.
                --year;
                tvYear.setText(year + " 年");
                mDialog = DialogUtils.createLoadingDialog(this, "查询中...");
                getAuthRecordList();
                break;
            case R.id.btnNext:
                ++year;
                tvYear.setText(year + " 年");
                mDialog = DialogUtils.createLoadingDialog(this, "查询中...");
                getAuthRecordList();
                break;
        }
    }

    @SuppressLint("NewApi")
    private void alertYearSelectDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.date_dialog, null);
        final DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
        datePicker.setCalendarViewShown(false);
        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setTitle("选择年份");
        alertDialogBuilder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the year is read; the picker's month and day values are ignored.
                year = datePicker.getYear();

                tvYear.setText(year + " 年");

                dialog.cancel();
                mDialog = DialogUtils.createLoadingDialog(AuthRecordActivity.this, "查询中...");
                getAuthRecordList();
            }
        });

        alertDialogBuilder.setNegativeButton("取 消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        boolean showMonth = false;
        // Runs before show, on the already inflated picker, so the spinners to hide already exist.
        hide(datePicker, showMonth);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void hide(DatePicker datePicker, boolean showMonth) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
                int monthSpinnerId = Resources.getSystem().getIdentifier("month", "id", "android");
                // getIdentifier returns 0 when no such id exists on the device, so lookups are
                // skipped in that case.
                if (daySpinnerId != 0) {
                    View daySpinner = datePicker.findViewById(daySpinnerId);
                    if (daySpinner != null) {
                        daySpinner.setVisibility(View.GONE);
                    }
                }
                if (!showMonth) {
                    if (monthSpinnerId != 0) {
                        View monthSpinner = datePicker.findViewById(monthSpinnerId);
                        if (monthSpinner != null) {
                            monthSpinner.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // Only fields declared on the picker's runtime class are searched; both the
                // spinner and picker field names are checked.
                Field[] datePickerFields = datePicker.getClass().getDeclaredFields();
                for (Field datePickerField : datePickerFields) {
                    if ("mDaySpinner".equals(datePickerField.getName()) || "mDayPicker".equals(datePickerField.getName())) {
                        datePickerField.setAccessible(true);
                        Object dayPicker = new Object();
                        try {
                            dayPicker = datePickerField.get(datePicker);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        ((View) dayPicker).setVisibility(View.GONE);

                    }

                    if (!showMonth) {
                        if ("mMonthSpinner".equals(datePickerField.getName()) || "mMonthPicker".equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            Object monthPicker = new Object();
                            try {
                                monthPicker = datePickerField.get(datePicker);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            ((View) monthPicker).setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while hiding is only logged, so the dialog still opens.
            e.printStackTrace();
        }
    }

    /**
     * Only code 1, posted after a fetch, is handled; it renders the list on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    initRecordView();
                    break;
            }
        }
    };
}
