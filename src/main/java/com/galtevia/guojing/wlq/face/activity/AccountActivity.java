/*
 * Fetches the account record for the ID card number passed in the "IDCard" extra and shows its
 * verification state, bank, account name and account number for checking. onResume starts a
 * background lookup through CommonUtil, which stores the record in the shared field older and, on
 * success, posts message 4 to the handler. The handler then runs initView on the main thread to
 * fill the views. The submit button shows a toast and closes the screen.
 */
package com.galtevia.guojing.wlq.face.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galtevia.guojing.wlq.face.R;
import com.galtevia.guojing.wlq.face.bean.Older;
import com.galtevia.guojing.wlq.face.bean.ResultBean;
import com.galtevia.guojing.wlq.face.util.CommonUtil;

public class AccountActivity extends Activity implements View.OnClickListener {

    private Button btnSubmit;
    private TextView tvBack, tvTitle, tvIDCard, tvEffective, tvEffectiveTime, tvOpenBank, tvAccountName, tvAccountNum;

    private String IDCard;
    private ResultBean resultBean;
    /**
     * Written by the background thread in getOlderInfo and read by initView on the main thread
     * once message 4 arrives.
     */
    private Older older = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        Intent intent = getIntent();
        IDCard = intent.getStringExtra("IDCard");

        // InitControl must run first, because InitControlEvent attaches listeners to the views it
        // looks up.
        InitControl();
        InitControlEvent();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the account details are fetched again each time the user
        // returns to this screen.
        getOlderInfo();

    }

    private void getOlderInfo() {
        // The network lookup runs off the main thread; view updates go through the handler instead
        // of being made here.
        new Thread(() -> {
                // 按身份证号获取账户信息（不含照片）
                ResultBean result = CommonUtil.getTheDataByIdCardNoPic(IDCard);
                // older is assigned before the state check, so it holds the returned data even
                // when the lookup fails.
                older = (Older) result.getData();
                if (result.getState() == 1) {
                    handler.sendEmptyMessage(4);
                }
        }).start();
    }

    private void InitControl() {
        tvBack = findViewById(R.id.tvBack);
        // The header back control is hidden on this screen, so the submit button is how the user
        // leaves.
        tvBack.setVisibility(View.GONE);

        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("收款账户信息核对");

        tvIDCard = findViewById(R.id.tvIDCard);
        tvIDCard.setText(IDCard);

        tvEffective = findViewById(R.id.tvEffective);
        tvEffectiveTime = findViewById(R.id.tvEffectiveTime);

        tvOpenBank = findViewById(R.id.tvOpenBank);
        tvAccountName = findViewById(R.id.tvAccountName);
        tvAccountNum = findViewById(R.id.tvAccountNum);

        btnSubmit = findViewById(R.id.btnSubmit);
    }

    private void InitControlEvent() {
        tvBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvBack:
                this.finish();
                break;

            case R.id.btnSubmit:
                Toast.makeText(this, "认证完成！", Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(AccountActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT).show();
                    break;

                case 1:
                    Toast.makeText(AccountActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(AccountActivity.this, CompleteActivity.class);
                    startActivity(intent);
                    break;

                case 2:
                case 3:
                    Toast.makeText(AccountActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT).show();
                    break;

                case 4: // 账户信息获取成功，刷新界面
                    initView();
                    break;
            }
        }
    };

    private void initView() {
        // If the record is not effective, the status and time views keep the text they already
        // had.
        if (older.isEffective()) {
            tvEffective.setText("已认证");
            tvEffective.setTextColor(getResources().getColor(R.color.colorGreen));
            tvEffectiveTime.setText(older.getEffectiveTime());
        }
        String bankName = older.getBankName();
        // Treats the literal text "null" like an empty value. For example, a bankName of "null"
        // clears the view rather than showing the word.
        if (!TextUtils.isEmpty(bankName) && !"null".equals(bankName)) {
            tvOpenBank.setText(bankName);
        } else {
            tvOpenBank.setText("");
        }
        String accountName = older.getAccountName();
        if (!TextUtils.isEmpty(accountName) && !"null".equals(accountName)) {
            tvAccountName.setText(accountName);
        } else {
            tvAccountName.setText("");
        }
        String accountNum = older.getAccountNum();
        if (!TextUtils.isEmpty(accountNum) && !"null".equals(accountNum)) {
            tvAccountNum.setText(accountNum);
        } else {
            tvAccountNum.setText("");
        }
    }

}
