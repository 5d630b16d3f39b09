/*
 * Collects four applicant images for step two of an online application: two household register
 * pages, the front of a bank card and a portrait of the applicant. The applicant record arrives as
 * JSON in the intent. Tapping an area sets `type` and opens an action sheet, which starts either
 * the gallery picker or the camera. onActivityResult downsamples, rotates and saves the image,
 * then uploadPic sends it on a worker thread, stores the returned URL on `older` and posts to
 * `handler`, which updates the matching view on the main thread. `type`, `cardBitmap`, `filePaths`
 * and `mDialog` are shared across these steps, so each holds the value from the most recent pick.
 */
package com.galtevia.guojing.wlq.face.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galtevia.guojing.wlq.face.R;
import com.guoqi.actionsheet.ActionSheet;
import com.galtevia.guojing.wlq.face.bean.Older;
import com.galtevia.guojing.wlq.face.bean.ResultBean;
import com.galtevia.guojing.wlq.face.util.BitmapUtils;
import com.galtevia.guojing.wlq.face.util.CommonUtil;
import com.galtevia.guojing.wlq.face.util.DialogUtils;
import com.galtevia.guojing.wlq.face.util.PostTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * 在线申领Step2信息采集界面
 */
public class OnlineApplyStep2Activity extends Activity implements View.OnClickListener, ActionSheet.OnActionSheetSelected {
    /* ======================================== 界面控件 ======================================== */
    /**
     * 返回按钮
     */
    private TextView tvBack;
    /**
     * 标题
     */
    private TextView tvTitle;
    /**
     * 户口页 1
     */
    private LinearLayout llHuKou1;
    /**
     * 户口页 2
     */
    private LinearLayout llHuKou2;
    /**
     * 银行卡 1
     */
    private LinearLayout llBankImg1;
    /**
     * 本人头像
     */
    private LinearLayout llHeadImg;
    /**
     * 图片展示窗口 1
     */
    private ImageView mIvHuKou1;
    /**
     * 图片展示窗口 2
     */
    private ImageView mIvHuKou2;
    /**
     * 银行卡图片窗口
     */
    private ImageView mIvBankImg1;
    /**
     * 头像图片窗口
     */
    private ImageView mIvHead;
    /**
     * 下一步按钮
     */
    private Button btnNext;
    /* ======================================== 界面控件 ======================================== */

    /* ======================================== 文件路径存储 ======================================== */
    private List<String> filePaths = new ArrayList<String>();
    /**
     * Most recently decoded and rotated image; both the camera branch and the gallery branch of
     * onActivityResult reuse it.
     */
    private Bitmap bitmap;
    /**
     * Image shown by handler case 4 once the upload succeeds; it is set just before uploadPic
     * starts.
     */
    private Bitmap cardBitmap = null;
    /**
     * Upload category code, sent to the server and used to choose the field and view: 3 first
     * register page, 4 second register page, 5 bank card, 7 portrait. The default of 3 matches the
     * first area.
     */
    private int type = 3;
    // 原始图片路径
    private String originalImagePath = null;
    /**
     * Built from bitmap.toString().hashCode() under Pictures/escooter/camera; it becomes the only
     * entry of filePaths passed to the upload.
     */
    private String finalPath = null;
    /**
     * Rotation that BitmapUtils.getBitmapDegree reports for the source file; the bitmap is rotated
     * by this amount before it is saved.
     */
    private int degree = 0;
    /**
     * Applicant record parsed from the "olderJson" extra. Uploads write image URLs into it, and it
     * is serialized again for step three.
     */
    private Older older = null;
    /**
     * Loading dialog created before getPic or uploadPic; every handler branch dismisses it.
     */
    private Dialog mDialog;

    /**
     * 申请模式，为1时加载已上传的图片
     */
    private int mod = 0;
    /* ======================================== 文件路径存储 ======================================== */

    /* ======================================== 显示图片bitmap ======================================== */
    private Bitmap hukou1Bitmap;
    /**
     * Images downloaded by getPic on a worker thread and read by handler case 7, which skips any
     * that are null.
     */
    private Bitmap hukou2Bitmap;
    private Bitmap bankBitmap;
    private Bitmap headBitmap;
    /* ======================================== 显示图片bitmap ======================================== */

    /* ======================================== 外部存储权限 ======================================== */
    private static final int REQUEST_EXTERNAL_STORAGE = 100;
    /**
     * Both storage permissions, requested together under code 100 by verifyStoragePermissions.
     */
    private static final String[] PERMISSION_EXTERNAL_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /* ======================================== 外部存储权限 ======================================== */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_step2);

        Intent intent = getIntent();
        String olderJson = intent.getStringExtra("olderJson");
        // Without the applicant record nothing can be uploaded, because uploadPic needs
        // older.getIDCard(). finish() does not return, so the rest of onCreate still runs.
        if (olderJson == null) {
            Toast.makeText(OnlineApplyStep2Activity.this, "身份证信息不能为空", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            older = JSON.parseObject(olderJson, Older.class);
            mod = getIntent().getIntExtra("mod", 0);
            // Mode 1 means the images were uploaded earlier, so they are downloaded in the
            // background. getPic starts before the views are looked up, but case 7 runs on the
            // main thread only after onCreate returns, so the views are assigned by then.
            if (mod == 1) {
                mDialog = DialogUtils.createLoadingDialog(this, "加载中...");
                getPic();
            }
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // Views must be looked up before listeners are attached to them.
        InitControl();
        InitControlEvent();
        verifyStoragePermissions(this);
    }

    /**
     * 检测是否有写入权限
     *
     * @param activity 当前执行的Activity
     */
    private void verifyStoragePermissions(Activity activity) {
        // Only write access is checked, but a denial requests both storage permissions.
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSION_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }


    /**
     * 控件初始化
     */
    private void InitControl() {
        tvBack = findViewById(R.id.tvBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("信息采集");

        // Tappable containers; onClick maps each one to a type code.
        llHuKou1 = findViewById(R.id.llHuKou1);
        llHuKou2 = findViewById(R.id.llHuKou2);
        llBankImg1 = findViewById(R.id.llBankImg1);
        llHeadImg = findViewById(R.id.llHeadImg);

        mIvHuKou1 = findViewById(R.id.mIvHuKou1);
        mIvHuKou2 = findViewById(R.id.mIvHuKou2);
        mIvBankImg1 = findViewById(R.id.mIvBankImg1);
        mIvHead = findViewById(R.id.mIvHead);

        btnNext = findViewById(R.id.btnNext);
    }

    /**
     * 控件响应事件
     */
    private void InitControlEvent() {
        // Because the parameter type is View.OnClickListener, this::onClick resolves to
        // onClick(View), not the action-sheet overload.
        tvBack.setOnClickListener(this::onClick);

        llHuKou1.setOnClickListener(this::onClick);
        llHuKou2.setOnClickListener(this::onClick);
        llBankImg1.setOnClickListener(this::onClick);
        llHeadImg.setOnClickListener(this::onClick);

        btnNext.setOnClickListener(this::onClick);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvBack:
                finish();
                break;
            // type must be set before the sheet opens, because uploadPic and the handler read it
            // after the image comes back.
            case R.id.llHuKou1:
                type = 3;
                // The sheet reports the user's choice through onClick(int).
                ActionSheet.showSheet(OnlineApplyStep2Activity.this, OnlineApplyStep2Activity.this, null);
                break;
            case R.id.llHuKou2:
                type = 4;
                ActionSheet.showSheet(OnlineApplyStep2Activity.this, OnlineApplyStep2Activity.this, null);
                break;
            case R.id.llBankImg1:
                type = 5;
                ActionSheet.showSheet(OnlineApplyStep2Activity.this, OnlineApplyStep2Activity.this, null);
                break;
            case R.id.llHeadImg:
                type = 7;
                ActionSheet.showSheet(OnlineApplyStep2Activity.this, OnlineApplyStep2Activity.this, null);
                break;
            case R.id.btnNext:
                // Checks run in order and only the first missing image gets a toast. A field
                // counts as missing when it is empty or holds the text "null".
                if (TextUtils.isEmpty(older.getHuKou1()) || "null".equals(older.getHuKou1())) {
                    Toast.makeText(OnlineApplyStep2Activity.this, "请先上传[户主页]！", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(older.getHuKou2()) || "null".equals(older.getHuKou2())) {
                    Toast.makeText(OnlineApplyStep2Activity.this, "请先上传[本人页]！", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(older.getBankImg1()) || "null".equals(older.getBankImg1())) {
                    Toast.makeText(OnlineApplyStep2Activity.this, "请先上传[银行卡（正面）]！", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(older.getHeadImg()) || "null".equals(older.getHeadImg())) {
                    Toast.makeText(OnlineApplyStep2Activity.this, "请先上传[本人头像]！", Toast.LENGTH_SHORT).show();
                } else {
                    // Passes mod and the re-serialized record, which now carries the uploaded
                    // URLs, to step three.
                    Intent intent = new Intent(OnlineApplyStep2Activity.this, OnlineApplyStep3Activity.class);
                    intent.putExtra("mod", mod);
                    intent.putExtra("olderJson", JSONObject.toJSONString(older));
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onClick(int which) {
        // Action-sheet item codes: 100 opens the gallery and 200 the camera. The same numbers
        // serve as request codes in onActivityResult.
        switch (which) {
            case 100:
                choosePic();
                break;
            case 200:
                takePic();
                break;
        }
    }

    /**
     * 拍照获取图片
     */
    public void takePic() {
        // Without camera permission, this call only requests it under code 1 and does not launch
        // the camera.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Pictures/escooter/camera is created on first use.
                File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "escooter/camera");
                if (!path.exists()) {
                    path.mkdirs();
                }
                // The file name is the current time in milliseconds, for example <millis>.jpg, so
                // repeated shots get distinct files.
                String fileName = path.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                File file = new File(fileName);
                // Kept in a field because the capture result is only written to this file;
                // onActivityResult case 200 reads the path back from here.
                originalImagePath = file.getAbsolutePath();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(intent, 200);
            } else {
                Toast.makeText(this, "请确认已经插入SD卡", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 选择图片
     */
    public void choosePic() {
        // From API 23 the Activity's own checkSelfPermission is used; older versions use
        // ContextCompat and check only write access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteExternalPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasReadExternalPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED ||
                    hasReadExternalPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                // Single-selection picker with the camera tile hidden; its result arrives under
                // request code 100.
                MultiImageSelector.create()
                        .showCamera(false) // show camera or not. true by default
                        .single() // single mode
                        .start(this, 100);
            }
        } else {
            int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
            } else {
                MultiImageSelector.create()
                        .showCamera(false) // show camera or not. true by default
                        .single() // single mode
                        .start(this, 100);
            }
        }

    }

    /**
     * 活动请求结果返回给原界面
     *
     * @param requestCode 请求码
     * @param resultCode  结果请求码
     * @param data        数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled camera or picker changes nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 200:
                    // Two-pass decode: the first pass reads only the dimensions into options
                    // without allocating pixels.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(originalImagePath, options);

                    int mImageWidth = options.outWidth;
                    int mImageHeight = options.outHeight;
                    int size = Math.min(mImageHeight, mImageWidth);
                    // Sample factor from the shorter side: 3000 gives 3, 1500 gives (int)1.5 = 1,
                    // and 1000 or less stays 2. The decoder may round the factor to a power of
                    // two.
                    int be = 2;
                    if (size > 1000) {
                        be = (int) (size / 1000f);
                    }
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = be;
                    bitmap = BitmapFactory.decodeFile(originalImagePath, options);
                    // decodeFile returns null for an unreadable file, and the method then returns
                    // without showing a dialog or uploading.
                    if (bitmap == null) {
                        return;
                    } else {
                        degree = BitmapUtils.getBitmapDegree(originalImagePath);
                        bitmap = BitmapUtils.rotateBitmapByDegree(bitmap, degree);
                        // Saved under the name bitmap.toString(); the path on the next line uses
                        // the hash of that same string.
                        BitmapUtils.saveBitmapFromCamera(bitmap, bitmap.toString(), 70);
                        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "escooter/camera");
                        finalPath = dir.getAbsolutePath() + "/" + bitmap.toString().hashCode() + ".jpg";
                        // A fresh one-element list, so an upload sends only this image.
                        filePaths = new ArrayList<>();
                        filePaths.add(finalPath);
                        mDialog = DialogUtils.createLoadingDialog(this, "上传中...");
                        // Kept for handler case 4, which runs after the worker finishes.
                        cardBitmap = bitmap;
                        uploadPic();
                    }
                    break;
                case 100:
                    // The picker returns a list of paths; in single mode only index 0 is used.
                    filePaths = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                    BitmapFactory.Options options_now = new BitmapFactory.Options();
                    options_now.inJustDecodeBounds = true;
                    // Same two-pass downsampling as the camera branch, applied to the picked file.
                    BitmapFactory.decodeFile(filePaths.get(0), options_now);

                    int mImageWidth_now = options_now.outWidth;
                    int mImageHeight_now = options_now.outHeight;
                    int size_now = Math.min(mImageHeight_now, mImageWidth_now);
                    int be_now = 2;
                    if (size_now > 1000) {
                        be_now = (int) (size_now / 1000f);
                    }
                    options_now.inJustDecodeBounds = false;
                    options_now.inSampleSize = be_now;
                    bitmap = BitmapFactory.decodeFile(filePaths.get(0), options_now);
                    if (bitmap == null) {
                        return;
                    } else {
                        // Rotation is read from the picked source file, not from the saved copy.
                        degree = BitmapUtils.getBitmapDegree(filePaths.get(0));
                        bitmap = BitmapUtils.rotateBitmapByDegree(bitmap, degree);
                        BitmapUtils.saveBitmapFromCamera(bitmap, bitmap.toString(), 70);
                        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "escooter/camera");
                        finalPath = dir.getAbsolutePath() + "/" + bitmap.toString().hashCode() + ".jpg";
                        filePaths = new ArrayList<>();
                        filePaths.add(finalPath);
                        mDialog = DialogUtils.createLoadingDialog(this, "上传中...");
                        cardBitmap = bitmap;
                        uploadPic();
                    }
                    break;
                case 102:
                    // Request code 102 relaunches the single-image picker.
                    MultiImageSelector.create()
                            .showCamera(false) // show camera or not. true by default
                            .single() // single mode
                            .start(this, 100);
                    break;
            }
        }
    }

    /**
     * 上传图片
     */
    private void uploadPic() {
        // The upload runs off the main thread. Results go through `handler` because views can only
        // be touched on the main thread.
        new Thread(() -> {
            // type is sent as text, for example "5" for the bank card.
            ResultBean resultBean = CommonUtil.uploadIdCard(older.getIDCard(), filePaths, String.valueOf(type));
            int state = resultBean.getState();

            // State 1 means success and posts message 4; state 4 posts 6 (server busy); any other
            // state posts 5 (failure).
            if (state == 1) {
                String url = resultBean.getUrl();
                // The URL is stored on `older` before message 4 is posted, so the Next-button
                // checks see it.
                switch (type) {
                    case 3:
                        older.setHuKou1(url);
                        break;
                    case 4:
                        older.setHuKou2(url);
                        break;
                    case 5:
                        older.setBankImg1(url);
                        break;
                    case 7:
                        older.setHeadImg(url);
                        break;
                }
                handler.sendEmptyMessage(4);
            } else if (state == 4) {
                handler.sendEmptyMessage(6);
            } else {
                handler.sendEmptyMessage(5);
            }

        }).start();
    }

    /**
     * 假如拍照申请，则拉取相关的图片地址转换为图片显示
     */
    private void getPic() {
        new Thread(() -> {
            // Downloads run one after another; any of them may yield null, which case 7 skips.
            hukou1Bitmap = PostTool.getHttpBitmap(older.getHuKou1());
            hukou2Bitmap = PostTool.getHttpBitmap(older.getHuKou2());
            bankBitmap = PostTool.getHttpBitmap(older.getBankImg1());
            headBitmap = PostTool.getHttpBitmap(older.getHeadImg());
            handler.sendEmptyMessage(7);
        }).start();
    }

    /**
     * 图片上传及显示消息处理器
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
                // Cases 0, 2 and 3 show the "message" string from the message's data bundle and
                // close the dialog.
                case 0:
                    bundle = msg.getData();
                    Toast.makeText(OnlineApplyStep2Activity.this, bundle.getString("message"), Toast.LENGTH_SHORT).show();
                    mDialog.dismiss();
                    break;
                case 1:
                    mDialog.dismiss();
                    break;
                case 2:
                    bundle = msg.getData();
                    Toast.makeText(OnlineApplyStep2Activity.this, bundle.getString("message"), Toast.LENGTH_SHORT).show();
                    mDialog.dismiss();
                    break;
                case 3:
                    bundle = msg.getData();
                    Toast.makeText(OnlineApplyStep2Activity.this, bundle.getString("message"), Toast.LENGTH_SHORT).show();
                    mDialog.dismiss();
                    break;
                case 4:
                    // type is read when the message is handled, so the view is chosen by the most
                    // recent tap.
                    switch (type) {
                        case 3:
                            mIvHuKou1.setImageBitmap(cardBitmap);
                            mIvHuKou1.setAdjustViewBounds(true);
                            break;
                        case 4:
                            mIvHuKou2.setImageBitmap(cardBitmap);
                            mIvHuKou2.setAdjustViewBounds(true);
                            break;
                        case 5:
                            mIvBankImg1.setImageBitmap(cardBitmap);
                            mIvBankImg1.setAdjustViewBounds(true);
                            break;
                        case 7:
                            mIvHead.setImageBitmap(cardBitmap);
                            mIvHead.setAdjustViewBounds(true);
                            break;
                    }
                    mDialog.dismiss();
                    Toast.makeText(OnlineApplyStep2Activity.this, "上传成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    mDialog.dismiss();
                    Toast.makeText(OnlineApplyStep2Activity.this, "上传失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    mDialog.dismiss();
                    Toast.makeText(OnlineApplyStep2Activity.this, "服务器繁忙，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    // Mode-1 path: each downloaded image that is not null fills its view, and the
                    // dialog created in onCreate is then dismissed.
                    if (hukou1Bitmap != null) {
                        mIvHuKou1.setImageBitmap(hukou1Bitmap);
                        mIvHuKou1.setAdjustViewBounds(true);
                    }
                    if (hukou2Bitmap != null) {
                        mIvHuKou2.setImageBitmap(hukou2Bitmap);
                        mIvHuKou2.setAdjustViewBounds(true);
                    }
                    if (bankBitmap != null) {
                        mIvBankImg1.setImageBitmap(bankBitmap);
                        mIvBankImg1.setAdjustViewBounds(true);
                    }
                    if (headBitmap != null) {
                        mIvHead.setImageBitmap(headBitmap);
                        mIvHead.setAdjustViewBounds(true);
                    }
                    mDialog.dismiss();
                    break;
            }
        }
    };
}
