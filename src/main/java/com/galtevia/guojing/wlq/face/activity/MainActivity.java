/*
 * Shows the home screen for the ID number passed in the launching Intent and decides whether that
 * person may start a verification. Each onResume shows a loading dialog and reruns getOlderInfo.
 * Its worker thread replaces older only on state 1 and posts the state to handler. On the main
 * thread the handler then copies hasPic and status from older, sets isWlq from the region code,
 * shows or hides the application-status link, and dismisses the dialog. The click handlers read
 * those fields: btnAuth goes through a day-of-month window, an age-or-test-ID check and a status
 * check before dealAuth and checkAuth choose the next screen.
 */
package com.galtevia.guojing.wlq.face.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONObject;
import com.galtevia.guojing.wlq.face.R;
import com.galtevia.guojing.wlq.face.bean.Older;
import com.galtevia.guojing.wlq.face.bean.ResultBean;
import com.galtevia.guojing.wlq.face.service.PushService;
import com.galtevia.guojing.wlq.face.util.UpdateManager;
import com.galtevia.guojing.wlq.face.util.CommonUtil;
import com.galtevia.guojing.wlq.face.util.DialogUtils;
import com.galtevia.guojing.wlq.face.util.Host;

import java.time.LocalDateTime;
import java.util.Arrays;

public class MainActivity extends Activity implements View.OnClickListener {

    private TextView tvBack, tvHistory, tvApplyStatus;
    private Button btnCardPic, btnAuth;
    private Intent intent;
    private String IDCard = ""; // 身份证号
    private Dialog mDialog;
    /**
     * Starts as an empty Older so the click handlers always have an object; since it is replaced
     * only on state 1, a failed refresh keeps the last good data.
     */
    private Older older = new Older();
    /**
     * Copies taken from older by the handler on a successful lookup; they keep false and 0 until
     * then.
     */
    private boolean hasPic = false;
    private int status = 0;
    /**
     * Static, so it holds the most recently created MainActivity for getContext callers after that
     * instance is gone.
     */
    private static Context sContext;
    /**
     * Set true by a matching region code; nothing in this class sets it back to false.
     */
    boolean isWlq=false;

    public static Context getContext() {
        return sContext;
    }

    /**
     * Request code used only by the Android 5.0–7.1 branch of toNotificationSetting.
     */
    private static final int REQUEST_NOTIFICATION_SETTING = 123455;

    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    hasPic = older.isHasIDCard();
                    status = older.getStatus();
                    // Needs getXzqh() to be non-null and at least six characters long, or the
                    // handler throws here.
                    String xzqh = older.getXzqh().substring(0, 6);

                    // 判断是否为行政区划411303的老人信息
                    if ("411303".equals(xzqh)) {
                        isWlq = true;
                    }
                    // The status link can appear only for records whose getDataResource() is 1;
                    // any other source hides it.
                    if (1 == older.getDataResource()) {
                        if (older.getApplyStatus() < 2 || older.getApplyStatus() < 7) {
                            tvApplyStatus.setVisibility(View.VISIBLE);
                        } else {
                            tvApplyStatus.setVisibility(View.GONE);
                        }
                    } else {
                        tvApplyStatus.setVisibility(View.GONE);
                    }
                    // Dismissed after the views are updated, so the loading dialog covers the
                    // whole refresh.
                    mDialog.dismiss();
                    break;
                case 0:
                case 2:
                case 3:
                    // On failure older keeps its earlier value, so the buttons still act on the
                    // last successful data.
                    mDialog.dismiss();
                    Toast.makeText(MainActivity.this, msg.getData().getString("message"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new UpdateManager(this, 0);
        sContext = this;
        Intent intent = getIntent();
        IDCard = intent.getStringExtra("IDCard");
        InitControl();
        InitControlEvent();


    }

    // 做提示用户打开通知权限
    private void alertOpenNoticeTips() {
        new AlertDialog.Builder(this).setTitle("提示").setMessage("请打开系统通知权限，")
                .setIcon(R.drawable.logo).setPositiveButton("确定", (dialogInterface, i) -> {

            // 跳转到通知权限设置界面
            toNotificationSetting(MainActivity.this);

        }).create().show();

    }

    // 判断用户是否打开了通知权限
    private boolean isNotificationEnabled(Context context) {
        // Starts false, so an exception from the check counts as notifications being off.
        boolean isEnable = false;
        try {
            NotificationManagerCompat notification = NotificationManagerCompat.from(context);
            isEnable = notification.areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEnable;
    }

    // 跳转到通知权限设置界面
    private void toNotificationSetting(Context context) {
        // Android 8.0 and later pass the package under the framework's extra key. Android 5.0–7.1
        // pass app_package and app_uid and start for a result. KitKat falls back to the app
        // details page. Below KitKat nothing opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
            context.startActivity(intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getApplicationContext().getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            startActivityForResult(intent, REQUEST_NOTIFICATION_SETTING);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse("package:" + context.getApplicationContext().getPackageName()));
            context.startActivity(intent);
        }

    }

    public void addNotification() {
        PushService.addNotification(1, "tick",
                getString(R.string.verify_notice),
                getString(R.string.verity_notice_content), IDCard);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new dialog is made on every resume; the handler dismisses whichever one mDialog points
        // to when the lookup answers.
        mDialog = DialogUtils.createLoadingDialog(this, "加载中...");
        // Reloading on each resume lets changes made in the upload or auth screens show up after
        // the user comes back.
        getOlderInfo();
    }

    private void InitControl() {
        tvBack = findViewById(R.id.tvBack);
        tvApplyStatus = findViewById(R.id.tvApplyStatus);
        tvHistory = findViewById(R.id.tvHistory);
        tvHistory.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvHistory.getPaint().setAntiAlias(true);//抗锯齿
        btnCardPic = findViewById(R.id.btnCardPic);
        btnAuth = findViewById(R.id.btnAuth);
    }

    private void InitControlEvent() {
        tvBack.setOnClickListener(this);
        tvApplyStatus.setOnClickListener(this);
        tvHistory.setOnClickListener(this);
        btnCardPic.setOnClickListener(this);
        btnAuth.setOnClickListener(this);
    }

    private void getOlderInfo() {


        // Same lookup as the login screen, but the data is kept only when the state is 1, so a
        // failure cannot replace older with another value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultBean result = CommonUtil.getTheDataByIdCardNoPic(IDCard);
                if (result.getState() == 1) {
                    older = (Older) result.getData();
                }
                Bundle bundle = new Bundle();
                Message msg = new Message();
                msg.what = result.getState();// 状态码
                bundle.putString("message", result.getMessage()); // 消息
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tvBack:
                finish();
                break;

            case R.id.tvHistory:
                intent = new Intent(this, AuthRecordActivity.class);
                intent.putExtra("IDCard", IDCard);
                intent.putExtra("isMonth", isWlq);
                startActivity(intent);
                break;

            case R.id.tvApplyStatus:
                intent = new Intent(MainActivity.this, OnlineStatusActivity.class);
                // older is turned into a JSON string with fastjson so the whole record fits in a
                // single string extra.
                intent.putExtra("olderJson", JSONObject.toJSONString(older));
                startActivity(intent);
                break;

            case R.id.btnCardPic:
                intent = new Intent(this, UploadIDCardActivity.class);
                intent.putExtra("cardUrl", older.getIDCardUrl());
                intent.putExtra("cardBackUrl", older.getIDCardBackUrl()); // 身份证反面url
                intent.putExtra("IDCard", IDCard);
                // The status from the last successful lookup, or 0 if none has succeeded yet.
                intent.putExtra("status", status); // 身份证状态
                intent.putExtra("isWlq", isWlq);
                intent.putExtra("hasBase", older.isHasBase());
                startActivity(intent);
                break;

            case R.id.btnAuth:
                LocalDateTime now = LocalDateTime.now();

                // Verification is open only on days 2 to 25: day 1 and days 26–31 give the
                // maintenance toast, while day 15 goes on to the checks.
                if (now.getDayOfMonth() < 26 && now.getDayOfMonth() != 1) {
                    // 测试身份证号不受年龄限制；判断年龄是否满80岁
                    if (!Arrays.asList(Host.testIdCardsArr).contains(older.getIDCard()) && !(older.getAge() >= 80)) {
                        Toast.makeText(MainActivity.this, "未满80岁，不在认证范围！", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only status 2 goes on to dealAuth; every other status is refused with a
                        // toast.
                        if (2 == older.getStatus()) {

                            dealAuth();
                        } else {

                            Toast.makeText(MainActivity.this, "资料未通过审核，无法认证，请先联系管理员进行审核！", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, "系统数据维护期间,暂停认证服务！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Without an uploaded ID photo the user is asked to upload one. For the region flagged by
     * isWlq, base data must exist first, or the household-register screen opens. All other cases
     * go on to checkAuth.
     */
    private void dealAuth() {
        if (hasPic) {
            if (isWlq) {
                if (!older.isHasBase()) {
                    Toast.makeText(MainActivity.this, "请先完善个人信息！", Toast.LENGTH_SHORT).show();
                    intent = new Intent(MainActivity.this, UploadHouseholdRegisterActivity.class);
                    intent.putExtra("IDCard", IDCard);
                    startActivity(intent);
                } else {
                    checkAuth();
                }

            } else {
                checkAuth();
            }


        } else {
            Toast.makeText(MainActivity.this, "请先上传证件照片！", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * If the effective flag is already set, the user gets the already-verified toast; otherwise
     * AuthActivity opens with the card URL and the ID number.
     */
    private void checkAuth() {
        if (older.isEffective()) {
            Toast.makeText(MainActivity.this, "本季度已认证通过，无需再认证！", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(MainActivity.this, AuthActivity.class);
            intent.putExtra("cardUrl", older.getIDCardUrl());
            intent.putExtra("IDCard", IDCard);
            startActivity(intent);
        }
    }
}
