/*
 * Robolectric tests of face authentication: the checks behind MainActivity's auth button, the
 * comparison in AuthActivity, and the account screen it opens. Photos are seeded directly through
 * CommonUtil.uploadIdCard with type codes, and faces reach AuthActivity as a camera result bitmap.
 * On maintenance days the auth button only reports the pause, so the two tests that go through it
 * stop after checking that toast.
 */
package com.galtevia.guojing.wlq.face;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import com.galtevia.guojing.wlq.face.activity.AccountActivity;
import com.galtevia.guojing.wlq.face.activity.AuthActivity;
import com.galtevia.guojing.wlq.face.activity.MainActivity;
import com.galtevia.guojing.wlq.face.activity.UploadHouseholdRegisterActivity;
import com.galtevia.guojing.wlq.face.util.CommonUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: face authentication (btnAuth rules, AuthActivity, AccountActivity). */
public class AuthTest extends AppTestBase {

    /**
     * Days on which the tests expect the maintenance toast: the 1st, and the 26th onward; the 15th
     * counts as a normal day.
     */
    private static boolean maintenance() {
        int d = LocalDate.now().getDayOfMonth();
        return d == 1 || d >= 26;
    }

    private static MainActivity auth(String idCard) {
        // Each call builds a fresh MainActivity and waits for its loading dialog before clicking.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("IDCard", idCard));
        loaded();
        main.findViewById(R.id.btnAuth).performClick();
        return main;
    }

    private static void seed(String idCard, File photo, String... types) {
        for (String t : types) {
            // Each type code is uploaded separately with the same file, and every upload must
            // report state 1.
            assertEquals(1, CommonUtil.uploadIdCard(idCard, List.of(photo.getPath()), t).getState());
        }
    }

    private static void match(Activity a, Bitmap face, String toast) {
        a.findViewById(R.id.btnFacePic).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The face comes back as the data extra, which is how a camera thumbnail result arrives.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("data", face));
        a.findViewById(R.id.btnMatch).performClick();
        // showedToast looks at every toast shown so far, not only the latest one.
        waitUntil(() -> ShadowToast.showedToast(toast));
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sameFaceMakesOlderEffective() throws Exception {
        MainActivity main = auth(OLDER);
        if (maintenance()) {
            assertEquals("系统数据维护期间,暂停认证服务！", latestToast());
            return;
        }
        File card = photo(picturesFile("card.jpg"), 1);
        // Types 1 and 2 alone still leave MainActivity asking for personal information and opening
        // the household register upload.
        seed(OLDER, card, "1", "2");
        main = auth(OLDER);
        assertEquals("请先完善个人信息！", latestToast());
        next(main, UploadHouseholdRegisterActivity.class);
        // After types 3, 4, 5 and 7 as well, the button leads to AuthActivity carrying the stored
        // card URL.
        seed(OLDER, card, "3", "4", "5", "7");
        main = auth(OLDER);
        Intent intent = next(main, AuthActivity.class);
        assertEquals(older(OLDER).getIDCardUrl(), intent.getStringExtra("cardUrl"));
        AuthActivity a = start(AuthActivity.class, intent);
        loaded();
        // The same image as the card photo is expected to match.
        match(a, BitmapFactory.decodeFile(card.getPath()), "人脸比对成功！");
        // On success the activity finishes and starts the account screen.
        waitUntil(a::isFinishing);
        AccountActivity acc = start(AccountActivity.class, next(a, AccountActivity.class));
        waitUntil(() -> "已认证".equals(((TextView) acc.findViewById(R.id.tvEffective)).getText().toString()));
        assertTrue(older(OLDER).isEffective());
        auth(OLDER);
        // A second attempt within the same quarter is refused.
        assertEquals("本季度已认证通过，无需再认证！", latestToast());
    }

    @Test
    public void btnAuthRefusesWithoutPhotosOrApproval() throws Exception {
        auth(OLDER_WC);
        if (maintenance()) {
            assertEquals("系统数据维护期间,暂停认证服务！", latestToast());
            return;
        }
        assertEquals("请先上传证件照片！", latestToast());
        auth(UNAPPROVED);
        assertEquals("资料未通过审核，无法认证，请先联系管理员进行审核！", latestToast());
        seed(OLDER_WC, photo(picturesFile("wc.jpg"), 5), "1", "2");
        // For this older, types 1 and 2 are enough to reach AuthActivity.
        next(auth(OLDER_WC), AuthActivity.class);
    }

    @Test
    public void unlikeOrBlankFaceIsRefused() throws Exception {
        // Only the card photo is seeded, and AuthActivity is started directly, so MainActivity's
        // checks and the maintenance days do not apply.
        seed(OLDER, photo(picturesFile("card.jpg"), 1), "1");
        AuthActivity a = start(AuthActivity.class,
                new Intent().putExtra("IDCard", OLDER).putExtra("cardUrl", older(OLDER).getIDCardUrl()));
        loaded();
        // Matching before any face photo only shows a toast.
        a.findViewById(R.id.btnMatch).performClick();
        assertEquals("请先上传面部照片!", latestToast());
        match(a, BitmapFactory.decodeFile(photo(picturesFile("other.jpg"), 2).getPath()), "人脸比对失败！");
        // A plain grey bitmap contains no face, so the comparison reports none.
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.GRAY);
        match(a, blank, "图片中没有人脸");
        // Failed matches leave the older not effective and the screen open.
        assertFalse(older(OLDER).isEffective());
        assertFalse(a.isFinishing());
    }
}
