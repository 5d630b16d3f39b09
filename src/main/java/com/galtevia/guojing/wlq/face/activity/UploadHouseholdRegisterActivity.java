/*
 * Collects four photos for the person whose ID number arrives in the "IDCard" extra: two
 * household-register pages, a bank card and a head photo, each uploaded as soon as it is chosen.
 * On start a worker thread fetches any stored photos and the handler shows them. Tapping a tile
 * stores a type code in type and opens an action sheet. Its choice leads to the gallery selector
 * or the camera, and onActivityResult downsamples, rotates and recompresses the image to a file.
 * uploadPic sends that file with the ID and type on another thread, and each background result
 * returns as a message code to the main-thread handler, which closes the dialog and updates the
 * view or shows a toast.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galtevia.guojing.wlq.face.R;
import com.guoqi.actionsheet.ActionSheet;
import com.galtevia.guojing.wlq.face.bean.Older;
import com.galtevia.guojing.wlq.face.bean.ResultBean;
import com.galtevia.guojing.wlq.face.util.BitmapUtils;
import com.galtevia.guojing.wlq.face.util.CommonUtil;
import com.galtevia.guojing.wlq.face.util.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class UploadHouseholdRegisterActivity extends Activity implements View.OnClickListener,
        ActionSheet.OnActionSheetSelected {

    private TextView tvTitle, tvBack;
    private LinearLayout llHuKou1,llHuKou2,llBankImg1,llHeadImg;
    private ImageView mIvHuKou1, mIvHuKou2, mIvBankImg1, mIvHead;
    private Button btnComplete;

    /**
     * Replaced in onCreate by the Intent extra, so it is null there if the extra is absent; both
     * the fetch and every upload send this value.
     */
    private String IDCard = ""; //老人身份证号
    /**
     * Set by each tile tap before the action sheet opens; uploadPic sends it as a string, and
     * handler case 4 reads it to pick which ImageView gets the new bitmap.
     */
    private int type = 3;   //操作类型 3:户口本面一  4:户口本面二  5：银行卡照片面一  7:本人头像照

    /**
     * Set by takePic before the camera starts, because the capture Intent writes to this file and
     * onActivityResult for request 200 reads it back from here.
     */
    private String originalImagePath = null;//源图片的保存路径
    private String finalPath = null;//压缩后的图片保存的路径
    /**
     * Kept as a field so that handler case 4 can show the same downsampled, rotated bitmap that
     * was saved and uploaded.
     */
    private Bitmap bitmap;
    private int degree = 0;//旋转角度

    /**
     * Written by the worker thread in getOlderInfo and read on the main thread by initView only
     * after message 7 arrives.
     */
    private Older older = null;
    /**
     * Reassigned before each upload, so the handler always dismisses the most recently created
     * dialog.
     */
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_household_register);

        IDCard = getIntent().getStringExtra("IDCard");  //老人身份证号码

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        InitControl();

        InitControlEvent();

        // Only asks for storage access here; the fetch below runs whether or not access is
        // granted.
        verifyStoragePermissions(this);

        mDialog = DialogUtils.createLoadingDialog(this, "加载中...");
        // Runs after mDialog exists, because the handler dismisses it on both result messages 7
        // and 8.
        getOlderInfo();
    }

    /**
     * Requests read and write storage together with code 100 when write access is missing; the
     * request is asynchronous and this method does not wait for the answer.
     */
    private void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSION_EXTERNAL_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
    private static final int REQUEST_EXTERNAL_STORAGE = 100;
    private static final String[] PERMISSION_EXTERNAL_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private void getOlderInfo() {
        // The network call runs off the main thread, and the result travels back only as message
        // codes so that views are touched on the main thread.
        new Thread(()->{
            ResultBean resultBean = CommonUtil.getOlderBitmapByIdCard(IDCard);
            // older is assigned before the state is checked, so on a failed fetch it holds
            // whatever getData returned, but initView runs only for state 1.
            older = (Older) resultBean.getData();
            if (resultBean.getState() == 1) {
                handler.sendEmptyMessage(7);
            } else {
                handler.sendEmptyMessage(8);
            }
        }).start();
    }

    private void InitControl() {
        tvBack = findViewById(R.id.tvBack);
        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("信息采集");

        llHuKou1 = findViewById(R.id.llHuKou1);
        llHuKou2 = findViewById(R.id.llHuKou2);
        llBankImg1 = findViewById(R.id.llBankImg1);
        llHeadImg = findViewById(R.id.llHeadImg);
        mIvHuKou1 = findViewById(R.id.mIvHuKou1);
        mIvHuKou2 = findViewById(R.id.mIvHuKou2);
        mIvBankImg1 = findViewById(R.id.mIvBankImg1);
        mIvHead = findViewById(R.id.mIvHead);
        btnComplete = findViewById(R.id.btnComplete);
    }


    private void InitControlEvent() {
        tvBack.setOnClickListener(this);
        llHuKou1.setOnClickListener(this);
        llHuKou2.setOnClickListener(this);
        llBankImg1.setOnClickListener(this);
        llHeadImg.setOnClickListener(this);
        btnComplete.setOnClickListener(this);

    }
    /**
     * Each of the four images is set only when the fetched record holds that bitmap, so missing
     * photos leave the layout's default image in place.
     */
    private void initView() {
        if (older.getHuKouBitmap1() != null) {
            mIvHuKou1.setImageBitmap(older.getHuKouBitmap1());
            mIvHuKou1.setAdjustViewBounds(true);
        }
        if (older.getHuKouBitmap2() != null) {
            mIvHuKou2.setImageBitmap(older.getHuKouBitmap2());
            mIvHuKou2.setAdjustViewBounds(true);
        }
        if (older.getBankBitmap1() != null) {
            mIvBankImg1.setImageBitmap(older.getBankBitmap1());
            mIvBankImg1.setAdjustViewBounds(true);
        }
        if (older.getHeadBitmap() != null) {
            mIvHead.setImageBitmap(older.getHeadBitmap());
            mIvHead.setAdjustViewBounds(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and Complete both just close the screen, since each photo has already been
            // uploaded when it was chosen.
            case R.id.tvBack:
            case R.id.btnComplete:
                finish();
                break;
            case R.id.llHuKou1:	//户口本面一
               // The type must be stored before the sheet opens, because the picker and camera
               // results arrive later in onActivityResult without any marker of which tile was
               // tapped.
               type = 3;
               ActionSheet.showSheet(this, this, null);
               break;
            case R.id.llHuKou2:	//户口本面二
                type = 4;
                ActionSheet.showSheet(this, this, null);
                break;
            case R.id.llBankImg1:	//银行卡面一
                type = 5;
                ActionSheet.showSheet(this, this, null);
                break;
            case R.id.llHeadImg:	//个人头像照
                type = 7;
                ActionSheet.showSheet(this, this, null);
                break;
        }
    }

    @Override
    public void onClick(int whichButton) {
        switch (whichButton) {
            case 100:
                //获取相册
                choosePic();
                break;
            case 200:
                //拍摄
                takePic();
                break;
        }
    }

    //选择拍照按钮
    public void takePic() {
        //请求运行时权限
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            //判断是否插入sd卡
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File imgDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "escooter/camera");

                if (!imgDir.exists()) {
                    // mkdirs creates the whole escooter/camera path under Pictures on first use;
                    // its result is not checked.
                    imgDir.mkdirs();
                }
                // A millisecond timestamp names the file, so repeated captures do not overwrite
                // each other.
                String filePath = imgDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
                File file = new File(filePath);
                originalImagePath = file.getAbsolutePath();//原始图片保存路径
                Uri photoUri = Uri.fromFile(file);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // With EXTRA_OUTPUT set the camera writes to that file, so the result for request
                // 200 is read from originalImagePath and not from the returned Intent.
                startActivityForResult(takePhotoIntent, 200);
            } else {
                Toast.makeText(this, "请确认已经插入SD卡", Toast.LENGTH_SHORT).show();
            }

        }

    }
    //相册选择照片
    public void choosePic() {
        // From API 23 both read and write must be granted before the selector opens; otherwise
        // only the request, code 102, is made and the selector stays closed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasWriteExternal = (checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
            boolean hasReadExternal =(checkSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED);
            if (!(hasWriteExternal && hasReadExternal)) {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
            }else{
                // The selector opens in single-pick mode without its own camera tile, and its
                // result comes back under request code 100.
                MultiImageSelector.create().
                        showCamera(false).single().start(this, 100);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                //申请读写存储权限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                        102);
            }
            else{
                MultiImageSelector.create().
                        showCamera(false).single().start(this, 100);
            }
        }
    }

    //回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so no dialog is created and nothing is
        // uploaded.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                // The selector runs in single mode, so only the first entry of the returned list
                // is decoded.
                filePaths = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);

                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this call reads only the width and height into o
                // and returns no bitmap.
                BitmapFactory.decodeFile(filePaths.get(0), o);
                // The sample size is meant to reduce the shorter side to about 1000 px. For
                // example, a 3000 x 4000 image gives 3000 / 1000 = 3.
                int scale = 2;//2的倍数

                if (Math.min(o.outHeight, o.outWidth) > 1000) {//进行缩放
                    // Images whose shorter side is 1000 px or less keep the sample size 2; for
                    // 1500 x 2000 the shorter side 1500 gives (int) 1.5 = 1, so the image decodes
                    // at full size.
                    scale = (int) (Math.min(o.outHeight, o.outWidth) / 1000.0f);
                }
                //开始压缩图片，缩放比例
                o.inJustDecodeBounds = false;

                o.inSampleSize = scale;
                bitmap = BitmapFactory.decodeFile(filePaths.get(0), o);
                if(bitmap == null)
                {
                    // If the file cannot be decoded the method returns before any dialog is made,
                    // so no upload starts and nothing is reported.
                    return ;
                }

                //获取图片的旋转角度
                degree = BitmapUtils.getBitmapDegree(filePaths.get(0));
                bitmap = BitmapUtils.rotateBitmapByDegree(bitmap, degree);

                // Saves at quality 70, naming the file from the bitmap's toString, and the line
                // below builds finalPath from the hash of that same string in the same directory,
                // so both must derive the name the same way.
                BitmapUtils.saveBitmapFromCamera(bitmap, bitmap.toString(), 70);//压缩图片
                //压缩后图片的路径
                File filesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "escooter/camera");
                finalPath = filesDir.getAbsolutePath() + "/" + bitmap.toString().hashCode() + ".jpg";

                // The selector's list is replaced by a one-element list, so uploadPic sends the
                // compressed file and not the original picture.
                filePaths = new ArrayList<>();
                filePaths.add(finalPath);



                mDialog = DialogUtils.createLoadingDialog(this, "上传中...");
                uploadPic();

            } else if (requestCode == 102) {
                // A result under code 102 reopens the same single-image selector, whose own result
                // then arrives as code 100.
                MultiImageSelector.create().
                        showCamera(false).single().start(this, 100);
            } else if (requestCode == 200) {
                //拍照
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // Reads only the dimensions of the file the camera wrote to originalImagePath.
                BitmapFactory.decodeFile(originalImagePath, o);
                int scale = 2;//2的倍数

                if (Math.min(o.outHeight, o.outWidth) > 1000) {//进行缩放
                    // Same sample-size rule as the gallery path: 2 by default, or the shorter side
                    // divided by 1000 and truncated once it passes 1000 px.
                    scale = (int) (Math.min(o.outHeight, o.outWidth) / 1000.0f);
                }
                //开始压缩图片，缩放比例
                o.inJustDecodeBounds = false;

                o.inSampleSize = scale;
                bitmap = BitmapFactory.decodeFile(originalImagePath, o);
                if(bitmap == null)
                {
                    return ;
                }

                //获取图片的旋转角度
                degree = BitmapUtils.getBitmapDegree(originalImagePath);

                // On both paths the decoded bitmap is rotated by the EXIF angle before it is saved.
                bitmap = BitmapUtils.rotateBitmapByDegree(bitmap, degree);//旋转图片
                BitmapUtils.saveBitmapFromCamera(bitmap, bitmap.toString(), 70);//压缩图片
                //压缩后图片的路径
                File filesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "escooter/camera");
                finalPath = filesDir.getAbsolutePath() + "/" + bitmap.toString().hashCode() + ".jpg";

                filePaths = new ArrayList<>();
                filePaths.add(finalPath);


                mDialog = DialogUtils.createLoadingDialog(this, "上传中...");
                uploadPic();
            }
        }

    }

    /**
     * Maps the upload state to handler messages: 1 becomes 4 (success), 4 becomes 6 (server busy),
     * and any other value becomes 5 (failure).
     */
    private void uploadPic() {
        new Thread(()->{
            // type is read when the thread runs, and filePaths then holds the single compressed
            // path built in onActivityResult.
            int state = CommonUtil.uploadIdCard(IDCard, filePaths, String.valueOf(type)).getState();
            if (state == 1) {
                handler.sendEmptyMessage(4);
            } else if (state == 4) {
                handler.sendEmptyMessage(6);
            }
            else {
                handler.sendEmptyMessage(5);
            }
        }).start();
    }

    /**
     * Holds the selector's result while decoding, then the one-element list of the compressed file
     * that uploadPic sends.
     */
    private List<String> filePaths = new ArrayList<>();


    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, so
     * handleMessage runs on the main thread, where views and dialogs can be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                // Codes 0, 2 and 3 all expect a "message" string in the data Bundle, show it as a
                // toast and close the dialog.
                case 0:
                case 3:
                case 2:
                    Bundle bundle = msg.getData();
                    String message = bundle.getString("message");
                    Toast.makeText(UploadHouseholdRegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                    mDialog.dismiss();
                    break;
                case 1:
                    mDialog.dismiss();
                    break;
                case 4:
                    mDialog.dismiss();
                    // Uses the current value of type to choose which of the four images shows the
                    // uploaded bitmap; codes other than 3, 4, 5 and 7 change no image but still
                    // show the success toast.
                    switch (type) {
                        case 3:
                            mIvHuKou1.setImageBitmap(bitmap);
                            mIvHuKou1.setAdjustViewBounds(true);
                            break;
                        case 4:
                            mIvHuKou2.setImageBitmap(bitmap);
                            mIvHuKou2.setAdjustViewBounds(true);
                            break;
                        case 5:
                            mIvBankImg1.setImageBitmap(bitmap);
                            mIvBankImg1.setAdjustViewBounds(true);
                            break;
                        case 7:
                            mIvHead.setImageBitmap(bitmap);
                            mIvHead.setAdjustViewBounds(true);
                            break;
                    }
                    Toast.makeText(UploadHouseholdRegisterActivity.this, "上传成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    mDialog.dismiss();
                    Toast.makeText(UploadHouseholdRegisterActivity.this, "上传失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    mDialog.dismiss();
                    Toast.makeText(UploadHouseholdRegisterActivity.this, "服务器繁忙，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    // Fills the images from the fetched record before closing the loading dialog
                    // created in onCreate.
                    initView();
                    mDialog.dismiss();
                    break;
                case 8:
                    // On a failed fetch only the dialog closes, so the images keep their layout
                    // defaults and no message is shown.
                    mDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };
}
