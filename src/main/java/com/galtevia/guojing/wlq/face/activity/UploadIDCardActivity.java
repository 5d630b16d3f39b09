/*
 * Lets an older who is already registered replace the front and back photos of their ID card. On
 * start it reads the saved photo URLs, the ID number and two flags from the intent. It then
 * downloads both saved photos on a worker thread and shows them. Each new photo comes back from
 * the ID card camera, is downsampled and saved as a JPEG. A front photo first goes through OCR and
 * is uploaded only when its number matches the one passed in, while a back photo is uploaded
 * straight away. Worker threads report every result to the main thread through numbered Handler
 * messages and share the bitmaps, the path and the OCR result through fields.
 */
package com.galtevia.guojing.wlq.face.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galtevia.guojing.wlq.face.R;
import com.galtevia.guojing.wlq.face.baidu.api.IdcardUtil;
import com.galtevia.guojing.wlq.face.bean.IdCardInfo;
import com.galtevia.guojing.wlq.face.bean.ResultBean;
import com.galtevia.guojing.wlq.face.util.BitmapUtils;
import com.galtevia.guojing.wlq.face.util.CommonUtil;
import com.galtevia.guojing.wlq.face.util.DialogUtils;
import com.galtevia.guojing.wlq.face.util.PostTool;
import com.wildma.idcardcamera.camera.IDCardCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 已登记老人重新上传身份证正反面照片
 */
public class UploadIDCardActivity extends Activity implements View.OnClickListener {

    private TextView tvBack, tvTitle;
    private ImageView mIvFront, mIvBackend;
    private Button btnCardPic, btnCardBackPic, btnComplete;
    /**
     * Holds the current loading dialog, which is replaced for each upload. Every Handler branch
     * that ends a task dismisses whichever dialog the field holds at that moment.
     */
    private Dialog mDialog;

    private String cardUrl, cardBackUrl;
    /**
     * Must equal the OCR-read number before a front photo may be uploaded, and is sent as the key
     * of every upload.
     */
    private String IDCard = ""; // 身份证号
    private boolean isWlq = false, hasBase = false;

    /**
     * Path of the latest saved camera photo. The OCR thread reads this field, so it must be set
     * before getIdCardInfo starts.
     */
    private String path = "";
    /**
     * Each list is replaced by a one-element list for every new photo, so an upload only ever
     * sends the latest front or back photo.
     */
    private List<String> filePaths = new ArrayList<>(), filePathsBack = new ArrayList<>();
    private Bitmap cardBitmap = null, cardBackBitmap = null;
    private IdCardInfo cardInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_idcard);

        Intent intent = getIntent();
        cardUrl = intent.getStringExtra("cardUrl");
        cardBackUrl = intent.getStringExtra("cardBackUrl");
        IDCard = intent.getStringExtra("IDCard");
        isWlq = intent.getBooleanExtra("isWlq", false);
        // Missing boolean extras default to false, which skips the household register step in
        // onClick.
        hasBase = intent.getBooleanExtra("hasBase", false);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        InitControl();
        InitControlEvent();
        // Permissions are requested without waiting for the answer, and loading continues at once.
        getPermission();

        // This dialog is dismissed by message 11 once both saved photos have been fetched.
        mDialog = DialogUtils.createLoadingDialog(this, "加载中...");
        getCardPic();
    }

    private void InitControl() {
        tvBack = findViewById(R.id.tvBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("上传身份证");

        mIvFront = findViewById(R.id.mIvFront);
        mIvBackend = findViewById(R.id.mIvBackend);
        btnCardPic = findViewById(R.id.btnCardPic);
        btnCardBackPic = findViewById(R.id.btnCardBackPic);
        btnComplete = findViewById(R.id.btnComplete);
    }

    private void InitControlEvent() {
        tvBack.setOnClickListener(this);
        btnCardPic.setOnClickListener(this);
        btnCardBackPic.setOnClickListener(this);
        btnComplete.setOnClickListener(this);
    }

    private void getPermission() {
        // Asks for permissions when either storage write or camera access is missing, and then
        // requests read access as well, with request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, mPermissionList, 1);
        }
    }

    /**
     * 加载已保存的身份证正反面照片
     */
    private void getCardPic() {
        // The network fetches run off the main thread. The bitmaps are written here and read only
        // after message 11 reaches the main thread.
        new Thread(() -> {
            cardBitmap = PostTool.getHttpBitmap(cardUrl);
            cardBackBitmap = PostTool.getHttpBitmap(cardBackUrl);
            handler.sendEmptyMessage(11);
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvBack:
                finish();
                break;
            case R.id.btnCardPic:
                // The camera result comes back to onActivityResult with this type as its request
                // code, and that code selects the front or back branch there.
                IDCardCamera.create(this).openCamera(IDCardCamera.TYPE_IDCARD_FRONT);
                break;
            case R.id.btnCardBackPic:
                IDCardCamera.create(this).openCamera(IDCardCamera.TYPE_IDCARD_BACK);
                break;
            case R.id.btnComplete:
                // 411303 的老人还需完善户口本等信息
                if (isWlq && !hasBase) {
                    Toast.makeText(this, "请先完善个人信息！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, UploadHouseholdRegisterActivity.class);
                    intent.putExtra("IDCard", IDCard);
                    startActivity(intent);
                }
                // Runs whether or not the household register screen was started, so this screen
                // closes either way.
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled camera, is ignored.
        if (resultCode == IDCardCamera.RESULT_CODE) {
            path = IDCardCamera.getImagePath(data);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, without allocating pixels, so that a
            // sample size can be chosen.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // For a 3000×4000 photo the short side is 3000 and inSampleSize becomes 3. A
            // 1500-pixel short side gives 1500/1000 = 1, so that photo is decoded at full size.
            int min = Math.min(options.outWidth, options.outHeight);
            // 短边超过 1000 时按比例缩小，否则取 2
            options.inSampleSize = min > 1000 ? min / 1000 : 2;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // A file that cannot be decoded ends the callback silently, with no dialog shown and
            // no upload.
            if (bitmap == null) {
                return;
            }

            // The bitmap's toString() serves only as a name. The helper saves to
            // Pictures/escooter/camera/{name.hashCode()}.jpg, and the next two lines rebuild that
            // same path, so both places must keep the same directory and hashing.
            BitmapUtils.saveBitmapFromCamera(bitmap, bitmap.toString(), 100);
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "escooter/camera");
            path = file.getAbsolutePath() + "/" + bitmap.toString().hashCode() + ".jpg";

            switch (requestCode) {
                case IDCardCamera.TYPE_IDCARD_FRONT://正面结果回调
                    // A new dialog replaces the field, and the Handler dismisses whichever dialog
                    // the field holds when the task ends.
                    mDialog = DialogUtils.createLoadingDialog(this, "上传中...");
                    cardBitmap = bitmap;
                    filePaths = new ArrayList<>();
                    filePaths.add(path);
                    // The front photo goes to OCR first, and the upload follows from message 1
                    // only if the ID number matches.
                    getIdCardInfo();
                    break;
                case IDCardCamera.TYPE_IDCARD_BACK://反面结果回调
                    mDialog = DialogUtils.createLoadingDialog(this, "上传中...");
                    cardBackBitmap = bitmap;
                    filePathsBack = new ArrayList<>();
                    filePathsBack.add(path);
                    // The back photo has no ID number to check, so it is uploaded directly.
                    uploadCardBackPic();
                    break;
            }
        }
    }

    private void getIdCardInfo() {
        new Thread(() -> {
            // The thread reads the path field itself, not a copy taken when the thread was
            // created.
            cardInfo = IdcardUtil.getIdCardInfo(path);
            handler.sendEmptyMessage(1);
        }).start();
    }

    private void uploadCardFrontPic() {
        new Thread(() -> {
            // Type "1" marks the front side. State 1 maps to message 4, state 4 (busy) maps to 10,
            // and any other state, including network failure 0, maps to 6.
            ResultBean resultBean = CommonUtil.uploadIdCard(IDCard, filePaths, "1");
            int state = resultBean.getState();
            if (state == 1) {
                handler.sendEmptyMessage(4);
            } else if (state == 4) {
                handler.sendEmptyMessage(10);
            } else {
                handler.sendEmptyMessage(6);
            }
        }).start();
    }

    private void uploadCardBackPic() {
        new Thread(() -> {
            // Uses the same mapping as the front upload, but with type "2" and messages 5 and 7.
            ResultBean resultBean = CommonUtil.uploadIdCard(IDCard, filePathsBack, "2");
            int state = resultBean.getState();
            if (state == 1) {
                handler.sendEmptyMessage(5);
            } else if (state == 4) {
                handler.sendEmptyMessage(10);
            } else {
                handler.sendEmptyMessage(7);
            }
        }).start();
    }

    /**
     * Shows a cancellable tip dialog whose only button closes it. It is used when the OCR check
     * rejects a front photo.
     */
    private void alertTips(String tip) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.tips);
        builder.setTitle("提示");
        builder.setMessage(tip);
        builder.setCancelable(true);
        builder.setPositiveButton("确定", (dialog, which) -> {
        });
        builder.create().show();
    }

    /**
     * The Handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views. Worker threads talk to it only through the
     * message codes below.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 身份证识别完成
                    // No readable number means the photo was not recognised as an ID card front.
                    // The dialog is dismissed here because no upload follows.
                    if (cardInfo == null || cardInfo.getIdcard() == null || cardInfo.getIdcard().isEmpty()) {
                        mDialog.dismiss();
                        alertTips("请上传正确的身份证正面照片！");
                    } else if (!cardInfo.getIdcard().equals(IDCard)) {
                        mDialog.dismiss();
                        alertTips("身份证不是本人，请重新上传！");
                    } else {
                        // On a match the loading dialog stays up through the upload and is
                        // dismissed by message 4, 6 or 10.
                        uploadCardFrontPic();
                    }
                    break;
                case 4:
                    // Only a successful upload puts the new bitmap into the view.
                    mIvFront.setImageBitmap(cardBitmap);
                    mIvFront.setAdjustViewBounds(true);
                    mDialog.dismiss();
                    Toast.makeText(UploadIDCardActivity.this, "上传身份证正面成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    mIvBackend.setImageBitmap(cardBackBitmap);
                    mIvBackend.setAdjustViewBounds(true);
                    mDialog.dismiss();
                    Toast.makeText(UploadIDCardActivity.this, "上传身份证反面成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    mDialog.dismiss();
                    Toast.makeText(UploadIDCardActivity.this, "上传身份证正面失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    mDialog.dismiss();
                    Toast.makeText(UploadIDCardActivity.this, "上传身份证反面失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 10:
                    mDialog.dismiss();
                    Toast.makeText(UploadIDCardActivity.this, "服务器繁忙，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;
                case 11: // 已保存的照片加载完成，没有的保持布局默认图
                    if (cardBitmap != null) {
                        mIvFront.setImageBitmap(cardBitmap);
                        mIvFront.setAdjustViewBounds(true);
                    }
                    if (cardBackBitmap != null) {
                        mIvBackend.setImageBitmap(cardBackBitmap);
                        mIvBackend.setAdjustViewBounds(true);
                    }
                    mDialog.dismiss();
                    break;
            }
        }
    };
}
