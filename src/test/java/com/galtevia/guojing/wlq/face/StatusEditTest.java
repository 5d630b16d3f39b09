/*
 * Follows the status screen and the edit of a refused application. The refused record first gets
 * photos uploaded. The status screen then shows red with an edit link, and the edit runs through
 * steps 1 to 4 in edit mode. It ends with applyStatus 1 and a cleared village reviewer. Two short
 * tests cover a record without a bank and an approved record.
 */
package com.galtevia.guojing.wlq.face;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galtevia.guojing.wlq.face.activity.*;
import com.galtevia.guojing.wlq.face.bean.Older;
import com.galtevia.guojing.wlq.face.util.CommonUtil;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Jobs 10 + 11: application status and editing a refused application. */
public class StatusEditTest extends AppTestBase {

    /**
     * Hands the loaded record to the screen as JSON in olderJson, the same extra MainActivity's
     * status link passes.
     */
    private OnlineStatusActivity status(String id) {
        Older o = older(id);
        return start(OnlineStatusActivity.class, new Intent().putExtra("olderJson", JSON.toJSONString(o)));
    }

    private void assertImages(android.app.Activity a, int... ids) {
        for (int id : ids) assertNotNull(shown(a, id));
    }

    @Test
    public void refusedApplicationIsEditedAndReviewedAgain() throws Exception {
        for (String t : "1 2 3 4 5 7".split(" ")) {
            // Each tag gets a photo uploaded under it before the screen opens, so steps 1 and 2
            // find stored images to show.
            CommonUtil.uploadIdCard(REFUSED, List.of(photo(picturesFile(t + ".jpg"), t.hashCode()).getPath()), t);
        }
        OnlineStatusActivity st = status(REFUSED);
        TextView tv = st.findViewById(R.id.tvApplyStatus);
        assertEquals("村/社区审核不通过", tv.getText().toString());
        assertEquals(st.getColor(R.color.colorRed), tv.getCurrentTextColor());
        assertEquals("葛营村委会 资料不全", F.text(st, R.id.tvVillageUser) + " " + F.text(st, R.id.tvVillageCheckView));
        assertEquals(View.VISIBLE, st.findViewById(R.id.tvEdit).getVisibility());
        st.findViewById(R.id.tvEdit).performClick();
        OnlineApplyStep1Activity s1 = start(OnlineApplyStep1Activity.class, next(st, OnlineApplyStep1Activity.class));
        F.done();
        assertEquals("卧龙区-蒲山镇-葛营村", F.text(s1, R.id.tvSelDict));
        assertImages(s1, R.id.mIvFront, R.id.mIvBackend);
        // The stored front photo stands: a new back photo and Next need no new front photo.
        assertEquals("上传身份证反面成功！", F.shot(s1, R.id.btnCardBackPic, photo(picturesFile("b.jpg"), 2)));
        s1.findViewById(R.id.btnNext).performClick();
        Intent i2 = next(s1, OnlineApplyStep2Activity.class);
        // mod 1 marks editing; editOfRecordWithoutBankAsksForOne starts step 3 with the same
        // extra.
        assertEquals(1, i2.getIntExtra("mod", 0));
        // Run on step 1 after Next: a front photo of another person is refused as not matching the
        // applicant, and the matching one then succeeds.
        assertEquals("身份证与申报人不一致，请重新上传", F.front(s1, "19380101", "河南省南阳市卧龙区七里园乡", OLDER));
        assertEquals("上传身份证正面成功！", F.front(s1, "19440612", "河南省南阳市卧龙区蒲山镇葛营村", REFUSED));
        OnlineApplyStep2Activity s2 = start(OnlineApplyStep2Activity.class, i2);
        F.done();
        assertImages(s2, R.id.mIvHuKou1, R.id.mIvHuKou2, R.id.mIvBankImg1, R.id.mIvHead);
        s2.findViewById(R.id.btnNext).performClick();
        OnlineApplyStep3Activity s3 = start(OnlineApplyStep3Activity.class, next(s2, OnlineApplyStep3Activity.class));
        // Phone and address come prefilled from the record, while the child fields are typed in.
        assertEquals("13803770005 葛营村四组6号", F.text(s3, R.id.etMobile) + " " + F.text(s3, R.id.etRealAddress));
        F.set(s3, R.id.etChildName, "陈明");
        F.set(s3, R.id.etRelation, "父子");
        F.set(s3, R.id.etChildMobile, "13912345679");
        F.complete(s3);
        OnlineApplyStep4Activity s4 = start(OnlineApplyStep4Activity.class, F.started(s3, OnlineApplyStep4Activity.class));
        assertEquals("修改成功！\n注意：资料一旦修改需要重新审核！", F.text(s4, R.id.tvDesc));
        Older o = older(REFUSED);
        // Expects applyStatus 1, bank number 105, and the village reviewer name cleared, which
        // prints as null.
        assertEquals("1 105 null", o.getApplyStatus() + " " + o.getOpenBankNo() + " " + o.getVillageUserName());
    }

    @Test
    public void editOfRecordWithoutBankAsksForOne() {
        Older o = older(REFUSED);
        // Without a bank number, step 3 starts with spinner position 0 and refuses completion with
        // 请选择开户行.
        o.setOpenBankNo(null);
        OnlineApplyStep3Activity s3 = start(OnlineApplyStep3Activity.class,
                new Intent().putExtra("mod", 1).putExtra("olderJson", JSON.toJSONString(o)));
        assertEquals(0, ((Spinner) s3.findViewById(R.id.spiOpenBank)).getSelectedItemPosition());
        assertEquals("请选择开户行", F.complete(s3));
    }

    @Test
    public void approvedApplicationIsGreenWithoutEdit() {
        OnlineStatusActivity st = status(OLDER);
        TextView tv = st.findViewById(R.id.tvApplyStatus);
        assertEquals("审核通过", tv.getText().toString());
        assertEquals(st.getColor(R.color.colorGreen), tv.getCurrentTextColor());
        assertEquals(View.GONE, st.findViewById(R.id.tvEdit).getVisibility());
    }
}
