/*
 * Shows a fixed screen telling the user that this quarter's authentication is done. The back text
 * and the confirm button both just close it.
 */
package com.galtevia.guojing.wlq.face.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galtevia.guojing.wlq.face.R;

public class CompleteActivity extends Activity implements View.OnClickListener {

    private TextView tvBack, tvTitle, tvDesc;
    private Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete);

        InitControl();
        InitControlEvent();
    }

    private void InitControl() {
        tvBack = findViewById(R.id.tvBack);
        tvTitle = findViewById(R.id.tvTitle);
        // The title and the description are set in code, not read from the layout or the intent,
        // so every caller gets the same text.
        tvTitle.setText("认证完成");
        tvDesc = findViewById(R.id.tvDesc);
        tvDesc.setText("本季度认证已完成！");
        btnConfirm = findViewById(R.id.btnConfirm);
    }

    private void InitControlEvent() {
        tvBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both clickable views fall through to the same branch, and any other view id is
            // ignored.
            case R.id.tvBack:
            case R.id.btnConfirm:
                finish();
                break;
        }
    }
}
