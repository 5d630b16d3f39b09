/*
 * Drives the login screen by typing an ID number and pressing enter. A registered number opens the
 * main screen with its extras. A blank or unregistered number is refused with a toast, and a
 * stopped account gets an alert with its reason. Neither refusal starts another activity.
 */
package com.galtevia.guojing.wlq.face;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galtevia.guojing.wlq.face.activity.LoginActivity;
import com.galtevia.guojing.wlq.face.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: start and log in. */
public class LoginTest extends AppTestBase {

    private LoginActivity login(String idCard) {
        LoginActivity activity = start(LoginActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.et_account)).setText(idCard);
        activity.findViewById(R.id.btn_enter).performClick();
        return activity;
    }

    @Test
    public void knownNumberOpensMain() {
        // The surrounding spaces check trimming: the passed extra must equal OLDER exactly.
        LoginActivity activity = login(" " + OLDER + " ");
        waitForToast("登录成功！");
        Intent intent = next(activity, MainActivity.class);
        assertEquals(OLDER, intent.getStringExtra("IDCard"));
        assertEquals(2, intent.getIntExtra("status", 0));
        // The default of true makes this fail when the extra is missing, so effective must be
        // present and false.
        assertFalse(intent.getBooleanExtra("effective", true));
        assertEquals("版本号：1.0", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test
    public void emptyAndUnknownNumbersAreRefused() {
        // Two spaces count as empty; that toast is read at once, while the unknown-number toast
        // below has to be waited for.
        LoginActivity activity = login("  ");
        assertEquals("身份证号不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.et_account)).setText("411303190001010000");
        activity.findViewById(R.id.btn_enter).performClick();
        waitForToast("该身份证号未登记！");
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void stoppedAccountShowsItsReason() {
        LoginActivity activity = login(STOPPED);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该账户已停发！\n停发原因：已迁出本县", shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
