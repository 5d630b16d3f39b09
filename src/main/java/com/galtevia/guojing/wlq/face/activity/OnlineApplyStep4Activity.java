/*
 * Final screen of the online application: it shows the outcome text and, on confirm, opens
 * LoginActivity and closes itself. When the "mod" extra is 1, the layout's description is replaced
 * with a notice that the edit succeeded and the changed data must be reviewed again.
 */
package com.galtevia.guojing.wlq.face.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galtevia.guojing.wlq.face.R;

public class OnlineApplyStep4Activity extends Activity implements View.OnClickListener {

    private TextView tvDesc;
    private Button btnConfirm;

    private int mod = 0;        // 修改模式 1为激活

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_step4);

        mod = getIntent().getIntExtra("mod", 0);

        InitControl();
        InitControlEvent();
    }

    private void InitControl() {
        tvDesc = findViewById(R.id.tvDesc);
        // Any other mod value, including the default 0, keeps the description from the layout.
        if (mod == 1) {
            tvDesc.setText("修改成功！\n注意：资料一旦修改需要重新审核！");
        }
        btnConfirm = findViewById(R.id.btnConfirm);
    }

    private void InitControlEvent() {
        btnConfirm.setOnClickListener(this::onClick);
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btnConfirm:
            // No flags are set on this intent. Finishing leaves no way to return to this result
            // screen.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            break;
        }
    }
}
