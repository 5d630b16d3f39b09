/*
 * Robolectric tests for the account and authentication history screens, run against the server
 * that AppTestBase starts. The first marks the older effective through CommonUtil, then checks
 * that AccountActivity shows the authenticated state in green, today's date, and the bank and
 * account fields, and that it closes on submit. The second checks AuthRecordActivity's single
 * record for this year, then steps back a year, forward again, and jumps two years back through
 * the date picker dialog, expecting the empty view for years without records.
 */
package com.galtevia.guojing.wlq.face;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevia.guojing.wlq.face.activity.AccountActivity;
import com.galtevia.guojing.wlq.face.activity.AuthRecordActivity;
import com.galtevia.guojing.wlq.face.util.CommonUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 6: account check and authentication history. */
public class AccountHistoryTest extends AppTestBase {

    /**
     * Reads a text view on an activity; the overload at the end does the same for a list row.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void accountShowsEffectiveStateAndBank() {
        // The account screen needs an effective state to show, and the update must report state 1.
        assertEquals(1, CommonUtil.updEffective(OLDER).getState());
        AccountActivity activity = start(AccountActivity.class, new Intent().putExtra("IDCard", OLDER));
        // The screen fills in after a background load, so the test polls instead of asserting
        // right after setup.
        waitUntil(() -> "已认证".equals(text(activity, R.id.tvEffective)));
        assertEquals(app.getColor(R.color.colorGreen),
                ((TextView) activity.findViewById(R.id.tvEffective)).getCurrentTextColor());
        // The effective time has to begin with today's ISO date because the update was just made.
        assertTrue(text(activity, R.id.tvEffectiveTime).startsWith(LocalDate.now().toString()));
        assertEquals("中国工商银行", text(activity, R.id.tvOpenBank));
        assertEquals("李德明", text(activity, R.id.tvAccountName));
        assertEquals("6222021708000012345", text(activity, R.id.tvAccountNum));
        activity.findViewById(R.id.btnSubmit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyListsYearAndMovesBetweenYears() {
        CommonUtil.updEffective(OLDER);
        int year = LocalDate.now().getYear();
        AuthRecordActivity activity = start(AuthRecordActivity.class, new Intent().putExtra("IDCard", OLDER));
        ListView list = activity.findViewById(R.id.lv_auth_record);
        View noData = activity.findViewById(R.id.tvNoData);
        waitUntil(() -> list.getAdapter() != null);
        // Exactly one row: the record created moments ago.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Quarter is (month + 2) / 3 in integer math; for example, May gives 7 / 3 = 2 and
        // December gives 14 / 3 = 4.
        assertEquals("第" + ((LocalDate.now().getMonthValue() + 2) / 3) + "季度", text(row, R.id.tvQuarter));
        activity.findViewById(R.id.btnPre).performClick();
        // The year label changes on the click itself, before any reload finishes.
        assertEquals((year - 1) + " 年", text(activity, R.id.tvYear));
        // No record exists for the previous year, so the empty view appears.
        waitUntil(() -> noData.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btnNext).performClick();
        // Returning to the current year must show the list again and hide the empty view.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && noData.getVisibility() == View.GONE);
        activity.findViewById(R.id.tvYear).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year - 2, 0, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's click handling run before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((year - 2) + " 年", text(activity, R.id.tvYear));
        waitUntil(() -> noData.getVisibility() == View.VISIBLE);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
