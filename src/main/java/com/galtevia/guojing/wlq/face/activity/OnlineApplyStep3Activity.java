/*
 * Collects the contact, bank and guardian details that complete an allowance application for the
 * person passed in as JSON under "olderJson", then submits them. onCreate parses that JSON into
 * older and reads mod. InitControl fills the read-only identity fields and, when mod is 1, also
 * pre-fills the editable fields from older. Tapping complete runs checkParams, which on success
 * opens a loading dialog and calls submit. submit copies the form into older on a worker thread
 * and reports the server result to handler, which dismisses the dialog and either shows a failure
 * toast or moves on to the final step.
 */
package com.galtevia.guojing.wlq.face.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.galtevia.guojing.wlq.face.R;
import com.galtevia.guojing.wlq.face.bean.Older;
import com.galtevia.guojing.wlq.face.util.CommonUtil;
import com.galtevia.guojing.wlq.face.util.Constants;
import com.galtevia.guojing.wlq.face.util.DateUtil;
import com.galtevia.guojing.wlq.face.util.DialogUtils;
import com.galtevia.guojing.wlq.face.util.PhoneFormatCheckUtils;

import java.util.Date;

public class OnlineApplyStep3Activity extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	private TextView tvBack;
	private TextView tvTitle;
	private EditText etName;
	private TextView tvSex;
	private TextView tvNation;
	private TextView tvBirthday;
	private EditText etMobile;
	private TextView tvIDCard;
	private TextView tvAddress;
	private EditText etRealAddress;
	private Spinner spiOpenBank;
	private EditText etAccountName;
	private EditText etAccountNum;
	private EditText etChildName;
	private EditText etRelation;
	private EditText etChildMobile;
	private EditText etChildAddress;
	private EditText etTrustee;
	private EditText etTrusteeTel;
	private Button btnComplete;

	/**
	 * Bank code for the chosen spinner item, set by onItemSelected or, in mod 1, from older.
	 * checkParams refuses to submit while it is null or empty.
	 */
	private String openBankNo = "";
	private Older older = null;
	private int mod = 0;        // 修改模式 1为激活

	/**
	 * Created in checkParams just before submit starts its thread, so it is already assigned when
	 * either message reaches handler, which dismisses it.
	 */
	private Dialog mDialog;
	/**
	 * Receives the worker thread's outcome: what 0 means onlineApplyMod returned false, and what 1
	 * means it returned true.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mDialog.dismiss();
				Toast.makeText(OnlineApplyStep3Activity.this, "申报失败", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				mDialog.dismiss();
				// NEW_TASK together with CLEAR_TASK empties the back stack, so back from the final
				// screen cannot reopen the submitted form. mod is forwarded so that screen can
				// show the modify notice.
				Intent intent = new Intent(OnlineApplyStep3Activity.this, OnlineApplyStep4Activity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("mod", mod);
				startActivity(intent);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_step3);

		// 身份证信息对象传递
		String olderJson = getIntent().getStringExtra("olderJson");
		// Without the JSON there is no applicant to show, so the screen closes at once. The return
		// keeps InitControl from dereferencing a null older.
		if (olderJson == null) {
			Toast.makeText(this, "身份证信息不能为空", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		else {
			// mod falls back to 0 when the extra is absent.
			mod = getIntent().getIntExtra("mod", 0);
			older = JSON.parseObject(olderJson, Older.class);
		}

		// 设置空的 VM 策略，不检测文件 Uri 暴露
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();

		InitControl();
		InitControlEvent();
	}

	private void InitControl() {
		tvBack = findViewById(R.id.tvBack);
		tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText("高龄津贴申请表");

		etName = findViewById(R.id.etName);
		etName.setText(older.getName());
		tvSex = findViewById(R.id.tvSex);
		tvSex.setText(older.getSexName());
		tvNation = findViewById(R.id.tvNation);
		tvNation.setText(older.getNationName());
		tvBirthday = findViewById(R.id.tvBirthday);
		String birthday = "";
		// Keeps only the first ten characters, so "1940-05-01 00:00:00" becomes "1940-05-01". An
		// empty value or the literal text "null" shows nothing. Any other value must be at least
		// ten characters long.
		if (!TextUtils.isEmpty(older.getBirthday()) && !"null".equals(older.getBirthday())) {
			birthday = older.getBirthday().substring(0, 10);
		}
		tvBirthday.setText(birthday);
		etMobile = findViewById(R.id.etMobile);
		tvIDCard = findViewById(R.id.tvIDCard);
		tvIDCard.setText(older.getIDCard());
		tvAddress = findViewById(R.id.tvAddress);
		tvAddress.setText(older.getAddress());
		etRealAddress = findViewById(R.id.etRealAddress);
		spiOpenBank = findViewById(R.id.spiOpenBank);
		etAccountName = findViewById(R.id.etAccountName);
		etAccountNum = findViewById(R.id.etAccountNum);
		etChildName = findViewById(R.id.etChildName);
		etRelation = findViewById(R.id.etRelation);
		etChildMobile = findViewById(R.id.etChildMobile);
		etChildAddress = findViewById(R.id.etChildAddress);
		etTrustee = findViewById(R.id.etTrustee);
		etTrusteeTel = findViewById(R.id.etTrusteeTel);
		btnComplete = findViewById(R.id.btnComplete);

		// In mod 1 the editable fields start from the values already stored in older; otherwise
		// they start empty.
		if (mod == 1) {
			etMobile.setText(older.getMobile());
			etRealAddress.setText(older.getDetailAddress());
			openBankNo = older.getOpenBankNo();
			// A null openBankNo, or one with no entry in bankIndexMap, selects item 0 (no bank).
			int bankIndex = Constants.bankIndexMap.getOrDefault(openBankNo, 0);
			spiOpenBank.setSelection(bankIndex);
			etAccountName.setText(older.getAccountName());
			etAccountNum.setText(older.getAccountNum());
			etChildName.setText(older.getChildName());
			etRelation.setText(older.getChildOlder());
			etChildMobile.setText(older.getChildTel());
			etChildAddress.setText(older.getChildAddress());
			etTrustee.setText(older.getTrusteeName());
			etTrusteeTel.setText(older.getTrusteeTel());
		}
	}

	private void InitControlEvent() {
		tvBack.setOnClickListener(this::onClick);
		spiOpenBank.setOnItemSelectedListener(this);
		btnComplete.setOnClickListener(this::onClick);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnComplete:
			checkParams();
			break;
		case R.id.tvBack:
			finish();
			break;
		}
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, showing a single toast.
	 * Child address, trustee name and trustee phone are not checked and may be empty. The dialog
	 * is created and submit is called only when every check passes.
	 */
	private void checkParams() {
		if (TextUtils.isEmpty(etMobile.getText().toString())) {
			Toast.makeText(this, "[联系电话]必填", Toast.LENGTH_SHORT).show();
			etMobile.setFocusable(true);
		}
		else if (!PhoneFormatCheckUtils.isPhoneLegal(etMobile.getText().toString())) {
			Toast.makeText(this, "[申请人联系电话]格式不正确", Toast.LENGTH_SHORT).show();
			etMobile.setFocusable(true);
		}
		else if (TextUtils.isEmpty(etRealAddress.getText().toString())) {
			Toast.makeText(this, "[实际居住地]必填", Toast.LENGTH_SHORT).show();
			etRealAddress.setFocusable(true);
		}
		else if (TextUtils.isEmpty(openBankNo)) {
			Toast.makeText(this, "请选择开户行", Toast.LENGTH_SHORT).show();
		}
		else if (TextUtils.isEmpty(etAccountName.getText().toString())) {
			Toast.makeText(this, "[账户姓名]必填", Toast.LENGTH_SHORT).show();
			etAccountName.setFocusable(true);
		}
		else if (TextUtils.isEmpty(etAccountNum.getText().toString())) {
			Toast.makeText(this, "[银行账号]必填", Toast.LENGTH_SHORT).show();
			etAccountNum.setFocusable(true);
		}
		else if (TextUtils.isEmpty(etChildName.getText().toString())) {
			Toast.makeText(this, "[子女姓名]必填", Toast.LENGTH_SHORT).show();
			etChildName.setFocusable(true);
		}
		else if (TextUtils.isEmpty(etRelation.getText().toString())) {
			Toast.makeText(this, "[与老人关系]必填", Toast.LENGTH_SHORT).show();
			etRelation.setFocusable(true);
		}
		else if (TextUtils.isEmpty(etChildMobile.getText().toString())) {
			Toast.makeText(this, "[子女联系电话]必填", Toast.LENGTH_SHORT).show();
			etChildMobile.setFocusable(true);
		}
		else if (!PhoneFormatCheckUtils.isPhoneLegal(etChildMobile.getText().toString())) {
			Toast.makeText(this, "[子女联系电话]格式不正确", Toast.LENGTH_SHORT).show();
			etChildMobile.setFocusable(true);
		}
		else {
			mDialog = DialogUtils.createLoadingDialog(this, "提交中...");
			submit();
		}
	}

	private void submit() {
		new Thread(() -> {
			// Runs on a worker thread, so its result reaches the UI only through handler's
			// messages. older is overwritten with the form values, applyType 1, and the current
			// time formatted as yyyy-MM-dd HH:mm:ss.
			older.setApplyType(1);
			older.setName(etName.getText().toString());
			older.setMobile(etMobile.getText().toString());
			older.setDetailAddress(etRealAddress.getText().toString());
			older.setOpenBankNo(openBankNo);
			older.setAccountName(etAccountName.getText().toString());
			older.setAccountNum(etAccountNum.getText().toString());
			older.setChildName(etChildName.getText().toString());
			older.setChildOlder(etRelation.getText().toString());
			older.setChildTel(etChildMobile.getText().toString());
			older.setChildAddress(etChildAddress.getText().toString());
			older.setTrusteeName(etTrustee.getText().toString());
			older.setTrusteeTel(etTrusteeTel.getText().toString());
			older.setApplyTime(DateUtil.convertDate2String(new Date(), "yyyy-MM-dd HH:mm:ss"));

			// A true result sends what 1, which leads to step 4; false sends what 0, which shows
			// the failure toast.
			if (CommonUtil.onlineApplyMod(older)) {
				handler.sendEmptyMessage(1);
			}
			else {
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Maps the displayed bank name to its code through bankMap. A name with no entry leaves
		// openBankNo null, which checkParams treats as no bank chosen. The selection made in
		// InitControl is reported here too, so openBankNo ends up matching the name on screen.
		String bankName = spiOpenBank.getItemAtPosition(position).toString();
		openBankNo = Constants.bankMap.get(bankName);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}
}
