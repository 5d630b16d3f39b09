/*
 * Lets a user type an ID card number, looks it up on a worker thread, and then either opens
 * MainActivity or shows why the user cannot continue. onClick strips whitespace into IDCard and
 * calls getOlderInfo. getOlderInfo's thread fetches the record through CommonUtil, stores its data
 * in the shared field older, and posts the state code and message to handler. The handler runs on
 * the main thread: it passes code 1 to dealSuccess, which reads older, and shows the returned
 * message as a toast for codes 0, 2 and 3. Startup also shows the version name and may ask for
 * storage permissions.
 */
package com.galtevia.guojing.wlq.face.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galtevia.guojing.wlq.face.R;
import com.galtevia.guojing.wlq.face.bean.Older;
import com.galtevia.guojing.wlq.face.bean.ResultBean;
import com.galtevia.guojing.wlq.face.util.CommonUtil;
import com.galtevia.guojing.wlq.face.util.UpdateManager;

public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText et_account;
    private Button btn_enter;
    private TextView tvVersion, tvOnlineApply;
    private String IDCard = ""; // 身份证号
    /**
     * Written by the lookup thread before it posts its message, then read on the main thread by
     * dealSuccess and the dialog helpers; null until the first lookup finishes.
     */
    private Older older = null;

    /**
     * No Looper is passed, so messages run on the thread that builds the activity, the main
     * thread, where touching views and showing toasts is allowed; a state code outside 0–3 is
     * dropped silently.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    dealSuccess();
                    break;
                case 0:
                case 2:
                case 3:
                    Toast.makeText(LoginActivity.this, msg.getData().getString("message"),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        new UpdateManager(this, 0);

        InitControl();
        InitControlEvent();
        getPermission();
    }

    /**
     * The check covers only the write permission, so if it is already granted nothing is
     * requested, even for the other entries in the list.
     */
    private void getPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 写SD卡、读SD卡、相机
            String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission_group.CAMERA};

            ActivityCompat.requestPermissions(LoginActivity.this, mPermissionList, 1);
        }
    }

    private void InitControl() {
        et_account = findViewById(R.id.et_account);
        btn_enter = findViewById(R.id.btn_enter);
        tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText("版本号：" + UpdateManager.getVersionName());
        tvOnlineApply = findViewById(R.id.tvOnlineApply);
    }

    private void InitControlEvent() {
        btn_enter.setOnClickListener(this);
        // The method references send both labels to the same onClick switch that the button uses.
        tvVersion.setOnClickListener(this::onClick);
        tvOnlineApply.setOnClickListener(this::onClick);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_enter:
                // Removes every whitespace character anywhere in the input, so " 4101 23 " becomes
                // "410123"; input made only of spaces ends up empty and gets the empty-ID toast.
                IDCard = et_account.getText().toString().replaceAll("[\\s\\t\\n\\r]", "");
                if (TextUtils.isEmpty(IDCard)) {
                    Toast.makeText(this, "身份证号不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    // 获取身份证数据
                    getOlderInfo();
                }
                break;
            case R.id.tvVersion:
                new UpdateManager(LoginActivity.this, 1);
                break;
            case R.id.tvOnlineApply:
                startActivity(new Intent(LoginActivity.this, OnlineApplyStep1Activity.class));
                break;
        }
    }

    /**
     * Runs the lookup off the main thread and hands its state and message back through handler,
     * because views may only be changed on the main thread.
     */
    private void getOlderInfo() {


        new Thread(() -> {
            ResultBean result = CommonUtil.getTheDataByIdCardNoPic(IDCard);
            // The data is cast and stored whatever the state; dealSuccess, the only reader on this
            // path, runs only for state 1.
            older = (Older) result.getData();
            Bundle bundle = new Bundle();
            Message msg = new Message();
            // The state code becomes msg.what and selects the handler branch: 1 continues the
            // login, 0/2/3 show the message.
            msg.what = result.getState();// 状态码
            bundle.putString("message", result.getMessage()); // 消息
            msg.setData(bundle);
            handler.sendMessage(msg);
        }).start();

    }


    /**
     * A null older gives the failure toast, and getIsStop() == 1 opens the stop dialog. Otherwise
     * MainActivity starts with the ID number, status and effective flag as extras.
     */
    private void dealSuccess() {
        if (older != null) {
            if (1 == older.getIsStop()) {
                alertStopTips();
            } else {
                Toast.makeText(LoginActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, MainActivity.class);
                intent.putExtra("IDCard", older.getIDCard());
                intent.putExtra("status", older.getStatus());
                intent.putExtra("effective", older.isEffective());
                startActivity(intent);
            }

        } else {
            Toast.makeText(LoginActivity.this, "获取信息失败！", Toast.LENGTH_SHORT).show();
        }
    }

    private void alertStopTips() {
        String stopView = older.getStopView();
        // Compares with the literal text "null", not a null reference: that text gives the reapply
        // message, and any other value is shown as the reason; a real null reference also takes
        // the second branch and prints "null".
        String content = "null".equals(stopView) ? "该账户已停发，请重新申请！" : "该账户已停发！\n停发原因：" + stopView;
        new AlertDialog.Builder(this).setTitle("提示").setMessage(content)
                .setIcon(R.drawable.logo).setPositiveButton("确定", (dialogInterface, i) -> {
        }).create().show();

    }


    /**
     * The confirm button reads four fields from older, so older must be non-null when the dialog
     * is confirmed.
     */
    private void alertNotExpiryTips() {
        new AlertDialog.Builder(this).setTitle("提示").setMessage("身份证已失效，请重新上传！")
                .setIcon(R.drawable.logo).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(LoginActivity.this, UploadIDCardActivity.class);
                intent.putExtra("cardUrl", older.getIDCardUrl());
                intent.putExtra("cardBackUrl", older.getIDCardBackUrl());
                intent.putExtra("IDCard", older.getIDCard());
                intent.putExtra("status", older.getStatus());
                startActivity(intent);
            }
        }).create().show();
    }
}
