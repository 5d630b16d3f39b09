/*
 * Checks the ID-card upload screen. Reached from the main screen, a matching front photo and a
 * plain back photo are each accepted with a toast, stored on the record and shown again on
 * reopening. A front photo of another person, or a photo that is not a card front, is refused with
 * an alert, and the record and the front view stay empty.
 */
package com.galtevia.guojing.wlq.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.galtevia.guojing.wlq.face.activity.MainActivity;
import com.galtevia.guojing.wlq.face.activity.UploadIDCardActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: ID card photos for a known older. */
public class IdCardUploadTest extends AppTestBase {

    /**
     * Goes through MainActivity's card button so the screen gets the extras main adds (status,
     * isWlq, hasBase, cardUrl, as MainTest checks), not only IDCard.
     */
    private static UploadIDCardActivity openFromMain() {
        MainActivity main = start(MainActivity.class, new Intent().putExtra("IDCard", OLDER));
        loaded();
        main.findViewById(R.id.btnCardPic).performClick();
        UploadIDCardActivity a = start(UploadIDCardActivity.class, next(main, UploadIDCardActivity.class));
        loaded();
        return a;
    }

    private static void shoot(Activity a, int button, File photo) throws Exception {
        a.findViewById(button).performClick();
        takePhoto(a, photo);
    }

    private static void shows(Activity a, int view) {
        assertTrue(((ImageView) a.findViewById(view)).getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Polls until the newest alert has exactly this message; String.valueOf turns a null message
     * into "null", so the comparison never throws.
     */
    private static void waitAlert(String text) {
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && text.equals(String.valueOf(shadowOf(d).getMessage()));
        });
    }

    @Test
    public void uploadsBothSidesAndShowsThemAgain() throws Exception {
        UploadIDCardActivity a = openFromMain();
        shoot(a, R.id.btnCardPic, idCardPhoto(picturesFile("f.jpg"), "李德明", "19380101", "河南省南阳市卧龙区", OLDER));
        waitForToast("上传身份证正面成功！");
        shows(a, R.id.mIvFront);
        shoot(a, R.id.btnCardBackPic, photo(picturesFile("b.jpg"), 3));
        waitForToast("上传身份证反面成功！");
        assertTrue(older(OLDER).isHasIDCard());
        a = openFromMain();
        shows(a, R.id.mIvFront);
        shows(a, R.id.mIvBackend);
    }

    @Test
    public void wrongFrontPhotosAreRefused() throws Exception {
        // Started directly with only IDCard, without the extras main would add.
        UploadIDCardActivity a = start(UploadIDCardActivity.class, new Intent().putExtra("IDCard", OLDER));
        loaded();
        shoot(a, R.id.btnCardPic, idCardPhoto(picturesFile("o.jpg"), "王秀英", "19420315", "河南省南阳市宛城区", OLDER_WC));
        waitAlert("身份证不是本人，请重新上传！");
        shoot(a, R.id.btnCardPic, photo(picturesFile("n.jpg"), 4));
        waitAlert("请上传正确的身份证正面照片！");
        // After both refusals nothing is stored on the record, and the front view holds no bitmap.
        assertNull(older(OLDER).getIDCardUrl());
        assertFalse(((ImageView) a.findViewById(R.id.mIvFront)).getDrawable() instanceof BitmapDrawable);
    }
}
