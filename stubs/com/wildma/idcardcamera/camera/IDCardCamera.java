// Stand-in for com.wildma.idcardcamera.camera.IDCardCamera (IDCardCamera library): instead of its
// own ID-card camera screen, asks the system camera for a photo written to a file.
package com.wildma.idcardcamera.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class IDCardCamera {
    public static final int TYPE_IDCARD_FRONT = 1;
    public static final int TYPE_IDCARD_BACK = 2;
    public static final int RESULT_CODE = Activity.RESULT_OK;

    // 最近一次拍照的文件路径（系统相机不回传路径）
    private static String lastPath = "";

    private final Activity activity;

    private IDCardCamera(Activity activity) {
        this.activity = activity;
    }

    public static IDCardCamera create(Activity activity) {
        return new IDCardCamera(activity);
    }

    /** 打开系统相机，type 即请求码 */
    public void openCamera(int type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "idcardcamera");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, type + "_" + System.currentTimeMillis() + ".jpg");
        lastPath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, type);
    }

    /**
     * Without an image_path extra, gives the latest openCamera file even after a cancel; the
     * library reads only that extra, giving empty for null data.
     */
    public static String getImagePath(Intent data) {
        if (data != null && data.hasExtra("image_path")) {
            return data.getStringExtra("image_path");
        }
        return lastPath;
    }
}
