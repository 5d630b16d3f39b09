/*
 * Saves bitmaps as JPEG files under the public Pictures folder and corrects photo orientation.
 * getBitmapDegree reads the EXIF rotation, and rotateBitmapByDegree applies it.
 */
package com.galtevia.guojing.wlq.face.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片保存、旋转
 */
public class BitmapUtils {

    /**
     * 按指定质量保存为 Pictures/escooter/camera/{name.hashCode()}.jpg
     */
    public static void saveBitmapFromCamera(Bitmap bitmap, String name, int quality) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "escooter/camera");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name is reduced to its hashCode, so a repeated name overwrites the earlier file.
        // UploadIDCardActivity rebuilds this path itself, so the directory and the naming must
        // stay in step.
        File file = new File(dir.getAbsolutePath() + "/" + name.hashCode() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取图片 EXIF 中的旋转角度，出错返回 0
     */
    public static int getBitmapDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Flipped and transposed orientations fall to the default and count as 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 按角度旋转图片，角度为 0 时返回原图
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Returns a new bitmap. With filtering on, a 400×300 image turned by 90 comes back as
        // 300×400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
