/*
 * Shows where an allowance application stands. It displays the applicant from the "olderJson"
 * extra, the overall status, and the reviewer, time and opinion recorded at the village, town and
 * county levels. onCreate parses the JSON, InitControl fills the views and calls setApplyStatus
 * once tvApplyStatus is found, and InitControlEvent wires the back and edit actions. Editing is
 * offered only after a village-level rejection; it restarts the application at step 1 for the same
 * ID card.
 */
package com.galtevia.guojing.wlq.face.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.galtevia.guojing.wlq.face.R;
import com.galtevia.guojing.wlq.face.bean.Older;

public class OnlineStatusActivity extends Activity implements View.OnClickListener {

    private TextView tvBack;
    private TextView tvTitle;
    private TextView tvName;
    private TextView tvIDCard;
    private TextView tvApplyStatus;
    private TextView tvVillageUser;
    private TextView tvVillageCheckTime;
    private TextView tvVillageCheckView;
    private TextView tvTownUser;
    private TextView tvTownCheckTime;
    private TextView tvTownCheckView;
    private TextView tvAreaUser;
    private TextView tvAreaCheckTime;
    private TextView tvAreaCheckView;
    private TextView tvEdit;

    private Older older = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_status);

        // 老人信息对象传递
        String olderJson = getIntent().getStringExtra("olderJson");
        // Closing early keeps InitControl from running with a null older.
        if (olderJson == null) {
            Toast.makeText(this, "老人信息不能为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        else {
            older = JSON.parseObject(olderJson, Older.class);
        }

        InitControl();
        InitControlEvent();
    }

    private void InitControl() {
        tvBack = findViewById(R.id.tvBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("高龄津贴申请表");

        tvName = findViewById(R.id.tvName);
        tvName.setText(older.getName());
        tvIDCard = findViewById(R.id.tvIDCard);
        tvIDCard.setText(older.getIDCard());

        tvApplyStatus = findViewById(R.id.tvApplyStatus);
        // Must come after the findViewById above, since setApplyStatus writes to tvApplyStatus.
        setApplyStatus();

        tvVillageUser = findViewById(R.id.tvVillageUser);
        // String.valueOf turns a null name into the text "null", which is then blanked, so a level
        // not yet reviewed shows an empty reviewer. The town and area names below are handled the
        // same way. Check times and opinions are set as they are.
        String villageUserName = String.valueOf(older.getVillageUserName());
        villageUserName = "null".equals(villageUserName) ? "" : villageUserName;
        tvVillageUser.setText(villageUserName);
        tvVillageCheckTime = findViewById(R.id.tvVillageCheckTime);
        tvVillageCheckTime.setText(older.getVillageCheckTime());
        tvVillageCheckView = findViewById(R.id.tvVillageCheckView);
        tvVillageCheckView.setText(older.getVillageCheckView());

        tvTownUser = findViewById(R.id.tvTownUser);
        String townUserName = String.valueOf(older.getTownUserName());
        townUserName = "null".equals(townUserName) ? "" : townUserName;
        tvTownUser.setText(townUserName);
        tvTownCheckTime = findViewById(R.id.tvTownCheckTime);
        tvTownCheckTime.setText(older.getTownCheckTime());
        tvTownCheckView = findViewById(R.id.tvTownCheckView);
        tvTownCheckView.setText(older.getTownCheckView());

        tvAreaUser = findViewById(R.id.tvAreaUser);
        String areaUserName = String.valueOf(older.getAreaUserName());
        areaUserName = "null".equals(areaUserName) ? "" : areaUserName;
        tvAreaUser.setText(areaUserName);
        tvAreaCheckTime = findViewById(R.id.tvAreaCheckTime);
        tvAreaCheckTime.setText(older.getAreaCheckTime());
        tvAreaCheckView = findViewById(R.id.tvAreaCheckView);
        tvAreaCheckView.setText(older.getAreaCheckView());

        tvEdit = findViewById(R.id.tvEdit);
        // Status 2, a village-level rejection, is the only state in which the edit action appears.
        if (older.getApplyStatus() == 2) {
            tvEdit.setVisibility(View.VISIBLE);
        }
        else {
            tvEdit.setVisibility(View.GONE);
        }
    }

    private void setApplyStatus() {
        // Codes 1, 3 and 5 mean pending at village, town and county level and are shown blue.
        // Codes 2, 4 and 6 are rejections at those levels and are shown red. Code 7 is full
        // approval, shown green. Any other code leaves the layout's text and colour unchanged.
        switch (older.getApplyStatus()) {
        case 1:
            tvApplyStatus.setText("村/社区待审核");
            tvApplyStatus.setTextColor(getResources().getColor(R.color.colorBlue));
            break;
        case 2:
            tvApplyStatus.setText("村/社区审核不通过");
            tvApplyStatus.setTextColor(getResources().getColor(R.color.colorRed));
            break;
        case 3:
            tvApplyStatus.setText("乡镇/街道待审核");
            tvApplyStatus.setTextColor(getResources().getColor(R.color.colorBlue));
            break;
        case 4:
            tvApplyStatus.setText("乡镇/街道审核不通过");
            tvApplyStatus.setTextColor(getResources().getColor(R.color.colorRed));
            break;
        case 5:
            tvApplyStatus.setText("县/区待审核");
            tvApplyStatus.setTextColor(getResources().getColor(R.color.colorBlue));
            break;
        case 6:
            tvApplyStatus.setText("县/区审核不通过");
            tvApplyStatus.setTextColor(getResources().getColor(R.color.colorRed));
            break;
        case 7:
            tvApplyStatus.setText("审核通过");
            tvApplyStatus.setTextColor(getResources().getColor(R.color.colorGreen));
            break;
        }
    }

    private void InitControlEvent() {
        tvBack.setOnClickListener(this::onClick);
        tvEdit.setOnClickListener(this::onClick);
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tvEdit:
            // Only the ID card is passed on. This screen is not finished, so back from step 1
            // returns here.
            Intent intent = new Intent(this, OnlineApplyStep1Activity.class);
            intent.putExtra("IDCard", older.getIDCard());
            startActivity(intent);
            break;
        case R.id.tvBack:
            finish();
        }
    }
}
