/*
 * Verifies a person by comparing a camera photo of their face with an ID card image downloaded
 * from a URL passed in the launching Intent. On create, the card image is fetched and
 * Base64-encoded on a background thread while a loading dialog shows. The user then takes a photo
 * with the system camera, and its thumbnail is encoded into faceImage. Pressing match sends both
 * strings to FaceMatch on another thread, and the main-thread handler parses the JSON reply. A
 * score of 80 or more starts a status update whose outcome opens the account screen or shows a
 * failure toast.
 */
package com.galtevia.guojing.wlq.face.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galtevia.guojing.wlq.face.R;
import com.galtevia.guojing.wlq.face.baidu.api.Base64Util;
import com.galtevia.guojing.wlq.face.baidu.api.FaceMatch;
import com.galtevia.guojing.wlq.face.util.CommonUtil;
import com.galtevia.guojing.wlq.face.util.DialogUtils;
import com.galtevia.guojing.wlq.face.util.PostTool;

import org.json.JSONObject;

public class AuthActivity extends Activity implements View.OnClickListener {

    private TextView tvBack;
    private TextView tvTitle;
    private Button btnFacePic;
    private Button btnMatch;

    private ImageView mIvFace;
    /**
     * Base64 of the downloaded card image, written by the getCardBitmap worker thread; it stays an
     * empty string when no cardUrl was passed.
     */
    private String cardImage = "";
    /**
     * Base64 of the camera thumbnail; it stays empty until a photo is returned, and the match
     * button refuses to run while it is empty.
     */
    private String faceImage = "";
    /**
     * Holds the most recently shown loading dialog; each new dialog replaces the reference, and
     * handler codes 0 and 3 dismiss it.
     */
    private Dialog mDialog;
    /**
     * Raw JSON reply from the comparison, written on the worker thread and read by dealResult only
     * after message 0 arrives.
     */
    private String result = "";
    /**
     * Identity number from the Intent, used for the status update and forwarded to AccountActivity
     * on success.
     */
    private String IDCard = "";
    private String cardUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        Intent intent = getIntent();
        // getStringExtra returns null when an extra is absent; TextUtils.isEmpty below treats null
        // like an empty URL.
        IDCard = intent.getStringExtra("IDCard");
        cardUrl = intent.getStringExtra("cardUrl");

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        InitControl();
        InitControlEvent();

        // The card is fetched only when a URL was given, and the dialog is created before the
        // thread starts because message 3 dismisses it.
        if (!TextUtils.isEmpty(cardUrl)) {
            mDialog = DialogUtils.createLoadingDialog(this, "加载中...");
            getCardBitmap();
        }
    }

    /**
     * Downloads the card bitmap, converts it to bytes, Base64-encodes it into cardImage, then
     * posts message 3 so the main thread closes the loading dialog.
     */
    private void getCardBitmap() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = PostTool.getHttpBitmap(cardUrl);
                byte[] bytes = CommonUtil.bitmapToByte(bitmap);
                cardImage = Base64Util.encode(bytes);

                handler.sendEmptyMessage(3);
            }
        }).start();
    }


    private void InitControl() {
        tvBack = findViewById(R.id.tvBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("人脸识别认证");

        mIvFace = findViewById(R.id.mIvFace);
        btnFacePic = findViewById(R.id.btnFacePic);
        btnMatch = findViewById(R.id.btnMatch);
    }

    private void InitControlEvent() {
        tvBack.setOnClickListener(this);
        btnFacePic.setOnClickListener(this);
        btnMatch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the back text and the two buttons, all registered in
        // InitControlEvent.
        switch (v.getId()) {
            case R.id.tvBack:
                finish();
                break;
            case R.id.btnFacePic:
                takePic();
                break;
            case R.id.btnMatch:
                if (TextUtils.isEmpty(faceImage)) {
                    Toast.makeText(this, "请先上传面部照片!", Toast.LENGTH_SHORT).show();
                } else {
                    // Disabling the button stops a second comparison from starting while one is
                    // running; handler code 0 re-enables it.
                    btnMatch.setEnabled(false);
                    mDialog = DialogUtils.createLoadingDialog(this, "比对中...");
                    faceMatch();
                }
                break;
        }
    }

    /**
     * 人脸比对
     */
    private void faceMatch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking call run off the main thread; the reply string is stored for dealResult
                // instead of being parsed here.
                result = FaceMatch.faceMatch(cardImage, faceImage);
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Message codes: 0 comparison finished, 1 status update succeeded, 2 status update failed, 3
     * card image loaded. Every branch touches views, so these steps run here rather than on the
     * worker threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    btnMatch.setEnabled(true);
                    mDialog.dismiss();
                    dealResult();

                    break;
                case 1:
                    Toast.makeText(AuthActivity.this, "认证成功！", Toast.LENGTH_SHORT).show();
                    // IDCard is passed on, and finish removes this screen so going back does not
                    // return to authentication.
                    Intent intent = new Intent(AuthActivity.this, AccountActivity.class);
                    intent.putExtra("IDCard", IDCard);
                    startActivity(intent);
                    finish();
                    break;
                case 2:
                    Toast.makeText(AuthActivity.this, "认证失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    mDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * 拍照
     */
    public void takePic() {
        // 检查权限
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Request code 1 only asks for the permission; this call returns without opening the
        // camera, so the user must tap the button again once it is granted.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 没有获取到权限，从新请求，且客户端会弹出权限允许的dialog
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            // The camera is opened only when external storage reports MEDIA_MOUNTED; otherwise the
            // user sees a toast instead.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Request code 200 is the value onActivityResult checks.
                startActivityForResult(intent, 200);
            } else {
                Toast.makeText(this, "请确认已经插入SD卡", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks are needed: a cancelled capture returns a result code other than RESULT_OK,
        // and other request codes belong to other launches.
        if ((resultCode == RESULT_OK) && (requestCode == 200)) {
            Bundle bundle = data.getExtras();
            // With no output URI set, the capture Intent returns a small thumbnail Bitmap under
            // the "data" extra, and that thumbnail is what gets compared.
            Bitmap bitmap = (Bitmap) bundle.get("data");
            mIvFace.setImageBitmap(bitmap);
            mIvFace.setAdjustViewBounds(true);
            byte[] bytes = CommonUtil.bitmapToByte(bitmap);
            faceImage = Base64Util.encode(bytes);
        }
    }

    /**
     * 处理比对结果
     */
    private void dealResult() {
        try {
            // The reply must be JSON with an integer error_code; non-JSON text or a missing key
            // throws and falls into the catch below, which shows the generic failure toast.
            JSONObject jsonObj = new JSONObject(result);
            int errorCode = jsonObj.getInt("error_code");
            switch (errorCode) {
                case 0:
                    JSONObject resultObj = jsonObj.getJSONObject("result");
                    double score = resultObj.getDouble("score");
                    // Inclusive threshold: a score of 79.9 shows the failure toast, while 80.0
                    // shows success and starts the status update.
                    if (score >= 80) {
                        showErrorMessage("人脸比对成功！");
                        updateOlderStatus();
                    } else {
                        showErrorMessage("人脸比对失败！");
                    }
                    break;
                case 222203:
                    showErrorMessage("无法解析人脸");
                    break;
                case 222202:
                    showErrorMessage("图片中没有人脸");
                    break;
                case 223120:
                    showErrorMessage("人脸检测未通过");
                    break;
                case 223113:
                    showErrorMessage("人脸有被遮挡");
                    break;
                case 223114:
                    showErrorMessage("人脸模糊");
                    break;
                case 223115:
                    showErrorMessage("人脸光照不好");
                    break;
                case 223116:
                    showErrorMessage("人脸不完整");
                    break;
                case 223121:
                    showErrorMessage("质量检测未通过 左眼遮挡程度过高");
                    break;
                case 223122:
                    showErrorMessage("质量检测未通过 右眼遮挡程度过高");
                    break;
                case 223123:
                    showErrorMessage("质量检测未通过 左脸遮挡程度过高");
                    break;
                case 223124:
                    showErrorMessage("质量检测未通过 右脸遮挡程度过高");
                    break;
                case 223125:
                    showErrorMessage("质量检测未通过 下巴遮挡程度过高");
                    break;
                case 223126:
                    showErrorMessage("质量检测未通过 鼻子遮挡程度过高");
                    break;
                case 223127:
                    showErrorMessage("质量检测未通过 嘴巴遮挡程度过高");
                    break;

                case 222211:
                    showErrorMessage("人脸融合失败 模板图质量不合格");
                    break;
                case 222212:
                    showErrorMessage("人脸融合失败");
                    break;

                case 222204:
                    showErrorMessage("从图片的url下载图片失败");
                    break;
                case 222205:
                // Three codes share one "server request failed" message.
                case 222206:
                case 222201:
                    showErrorMessage("服务端请求失败");
                    break;
                case 222307:
                    showErrorMessage("图片非法 鉴黄未通过");
                    break;
                case 222308:
                    showErrorMessage("图片非法 含有政治敏感人物");
                    break;
                case 222304:
                    showErrorMessage("图片尺寸太大(请确保图片尺寸在1920x1080以下)");
                    break;
                case 222361:
                    showErrorMessage("公安服务连接失败");
                    break;
                case 223129:
                    showErrorMessage("人脸未面向正前方");
                    break;
                // Any code not listed above is reported as a generic comparison failure.
                default:
                    showErrorMessage("人脸比对失败！");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMessage("人脸比对失败！");
        }
    }

    /**
     * 更新老人的有效状态
     */
    private void updateOlderStatus() {
        new Thread(() -> {
            // A state of 1 counts as success (message 1); any other state posts message 2.
            if (CommonUtil.updEffective(IDCard).getState() == 1) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(2);
            }
        }).start();

    }

    private void showErrorMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
