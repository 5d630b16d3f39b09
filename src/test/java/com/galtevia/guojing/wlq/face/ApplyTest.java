/*
 * Robolectric tests that drive the four-step online application through its screens against the
 * server AppTestBase starts, using the helpers in the package-private class F. The first test
 * fills every step: region, generated ID card photos, four household and bank pictures taken by
 * camera and picked from the album, form validation messages, then a login with the new number and
 * a check of the stored record. The second covers Step1's refusals: no village chosen, an
 * applicant too young, an already applied number, and a non-Henan address that uploads but is
 * refused at Next.
 */
package com.galtevia.guojing.wlq.face;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.ExifInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.galtevia.guojing.wlq.face.activity.*;
import com.galtevia.guojing.wlq.face.bean.Older;
import com.galtevia.guojing.wlq.face.util.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: online application, Step1..Step4. */
public class ApplyTest extends AppTestBase {
    /**
     * TEST lets a 1990 birthday through Step1; HENAN is an address that Step1 accepts at Next.
     */
    static final String TEST = Host.testIdCardsArr[0], HENAN = "河南省南阳市卧龙区七里园乡张庄村";

    @Test
    public void newApplicationGoesThroughFourSteps() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.tvOnlineApply).performClick();
        OnlineApplyStep1Activity s1 = start(OnlineApplyStep1Activity.class, next(login, OnlineApplyStep1Activity.class));
        // Waits for Step1's initial loading dialog to close before the region picker is used.
        F.done();
        // Option indexes 0, 0, 2 pick the district, township and village named in the next
        // assertion.
        F.region(s1, 0, 0, 2);
        assertEquals("卧龙区-七里园乡-张庄村", F.text(s1, R.id.tvSelDict));
        // Scale 6 draws a 4800x3000 card, which the screen then shows at a third of each side.
        File front = idCardPhoto(picturesFile("f.jpg"), "张三", "19900101", HENAN, TEST, 6);
        assertEquals("上传身份证正面成功！", F.shot(s1, R.id.btnCardPic, front));
        assertSize("1600x1000", shown(s1, R.id.mIvFront));
        assertEquals("上传身份证反面成功！", F.shot(s1, R.id.btnCardBackPic, photo(picturesFile("b.jpg"), 2)));
        s1.findViewById(R.id.btnNext).performClick();
        OnlineApplyStep2Activity s2 = start(OnlineApplyStep2Activity.class, next(s1, OnlineApplyStep2Activity.class));
        // Next before any upload is refused with the name of the first empty slot.
        s2.findViewById(R.id.btnNext).performClick();
        assertEquals("请先上传[户主页]！", ShadowToast.getTextOfLatestToast());
        int[] slots = {R.id.llHuKou1, R.id.llHuKou2, R.id.llBankImg1, R.id.llHeadImg};
        int[] views = {R.id.mIvHuKou1, R.id.mIvHuKou2, R.id.mIvBankImg1, R.id.mIvHead};
        // A 4000x3000 photo is shown at 1333x1000, a third of each side, with 4000 / 3 truncated.
        assertSize("1333x1000", add(s2, slots[0], "camera", views[0],
                photo(picturesFile("h0.jpg"), 10, 4000, 3000, ExifInterface.ORIENTATION_NORMAL)));
        // The EXIF rotate-90 tag is applied: the 4000x3000 album picture becomes 3000x4000 and is
        // then shown at 1000x1333.
        assertSize("1000x1333", add(s2, slots[1], "album", views[1],
                photo(picturesFile("h1.jpg"), 11, 4000, 3000, ExifInterface.ORIENTATION_ROTATE_90)));
        // The last two slots take plain 400x300 photos with seeds 12 and 13.
        for (int i = 2; i < 4; i++) {
            add(s2, slots[i], "camera", views[i], photo(picturesFile("h.jpg"), 10 + i));
        }
        s2.findViewById(R.id.btnNext).performClick();
        OnlineApplyStep3Activity s3 = start(OnlineApplyStep3Activity.class, next(s2, OnlineApplyStep3Activity.class));
        // A five-digit mobile must be refused with the format message.
        F.set(s3, R.id.etMobile, "12345");
        assertEquals("[申请人联系电话]格式不正确", F.complete(s3));
        F.set(s3, R.id.etMobile, "13912345678");
        F.set(s3, R.id.etRealAddress, "张庄村1号");
        // With mobile and address filled, the bank spinner is still on its prompt item, so
        // completion stops there.
        assertEquals("请选择开户行", F.complete(s3));
        ((Spinner) s3.findViewById(R.id.spiOpenBank)).setSelection(1);
        for (int id : new int[]{R.id.etAccountName, R.id.etAccountNum, R.id.etChildName, R.id.etRelation}) {
            F.set(s3, id, "62220217");
        }
        F.set(s3, R.id.etChildMobile, "13912345679");
        // The toast here is not checked; success is judged by Step4 opening.
        F.complete(s3);
        // Step4 opens only after the submission returns, so started polls for it.
        OnlineApplyStep4Activity s4 = start(OnlineApplyStep4Activity.class, F.started(s3, OnlineApplyStep4Activity.class));
        assertEquals("申报成功！请等待审核。", F.text(s4, R.id.tvDesc));
        s4.findViewById(R.id.btnConfirm).performClick();
        login = start(LoginActivity.class, next(s4, LoginActivity.class));
        F.set(login, R.id.et_account, TEST);
        login.findViewById(R.id.btn_enter).performClick();
        waitForToast("登录成功！");
        Older o = older(TEST);
        // Spinner position 1 comes back as bank code 102, the first BANKS entry, and the mobile is
        // the one typed in Step3.
        assertEquals("1 1 1 411303201003 102 13912345678", o.getStatus() + " " + o.getApplyStatus() + " "
                + o.getDataResource() + " " + o.getXzqh() + " " + o.getOpenBankNo() + " " + o.getMobile());
    }

    @Test
    public void step1RefusesYoungDuplicateAndNonHenanCards() throws Exception {
        OnlineApplyStep1Activity s1 = start(OnlineApplyStep1Activity.class, new Intent());
        F.done();
        // Indexes 1, 1, 0 give a township without a village, shown with a trailing dash.
        F.region(s1, 1, 1, 0);
        assertEquals("宛城区-新华街道-", F.text(s1, R.id.tvSelDict));
        // With no village chosen, the card button only shows the toast.
        s1.findViewById(R.id.btnCardPic).performClick();
        assertEquals("请先选择地区！", ShadowToast.getTextOfLatestToast());
        F.region(s1, 0, 0, 0);
        // A 1950 birthday with a number that is not TEST is refused as too young.
        assertEquals("不满足申报年龄，无法申报！", F.front(s1, "19500101", HENAN, "411303195001010016"));
        // OLDER already exists on the server, so its number is refused as a repeat.
        assertEquals("该身份证号已申报，不可重复申报！", F.front(s1, "19380101", HENAN, OLDER));
        // An address outside Henan still uploads; it is refused only when Next is pressed.
        assertEquals("上传身份证正面成功！", F.front(s1, "19900101", "北京市东城区", TEST));
        F.shot(s1, R.id.btnCardBackPic, photo(picturesFile("b.jpg"), 2));
        s1.findViewById(R.id.btnNext).performClick();
        assertEquals("非河南户籍，无法申报", ShadowToast.getTextOfLatestToast());
        // The refusal means no Step2 was started.
        assertEquals(null, shadowOf(s1).getNextStartedActivity());
    }
}

/** Shared steps of the application screens. */
abstract class F extends AppTestBase {
    /**
     * Waits for the loading dialog to close and returns the toast it left, which is how uploads
     * report their outcome.
     */
    static String done() {
        loaded();
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void set(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * The picker view is kept as the tag of the dialog content's first child; setting options
     * there and tapping the view tagged submit confirms without scrolling any wheels.
     */
    static void region(Activity a, int o1, int o2, int o3) {
        a.findViewById(R.id.tvSelDict).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((OptionsPickerView<?>) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0).getTag())
                .setSelectOptions(o1, o2, o3);
        d.getWindow().getDecorView().findViewWithTag("submit").performClick();
    }

    static String shot(Activity a, int id, File photo) throws Exception {
        // An id of 0 means the camera request is already pending, so no button is clicked.
        if (id != 0) a.findViewById(id).performClick();
        takePhoto(a, photo);
        return done();
    }

    static String front(Activity a, String birthday, String address, String id) throws Exception {
        return shot(a, R.id.btnCardPic, idCardPhoto(picturesFile("f.jpg"), "张三", birthday, address, id));
    }

    static String complete(Activity a) {
        // The always-true condition idles the main looper once, so pending UI work runs before the
        // click.
        waitUntil(() -> true);
        a.findViewById(R.id.btnComplete).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent started(Activity a, Class<?> type) {
        // Polls because the next activity starts only after background work finishes.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return AppTestBase.next(a, type);
    }
}
