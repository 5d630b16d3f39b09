/*
 * Checks the main screen opened with an ID number. Its links start the history and ID-card screens
 * with the extras they need. A failed lookup still leaves the card button working. A refused
 * application shows a status link that passes the record on as JSON. The posted notification leads
 * back to the main screen for the same number.
 */
package com.galtevia.guojing.wlq.face;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galtevia.guojing.wlq.face.activity.AuthRecordActivity;
import com.galtevia.guojing.wlq.face.activity.MainActivity;
import com.galtevia.guojing.wlq.face.activity.OnlineStatusActivity;
import com.galtevia.guojing.wlq.face.activity.UploadIDCardActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 12: main screen and notification. */
public class MainTest extends AppTestBase {

    private MainActivity main(String idCard) {
        MainActivity activity = start(MainActivity.class, new Intent().putExtra("IDCard", idCard));
        loaded();
        return activity;
    }

    @Test
    public void mainLeadsToHistoryAndIdCardUpload() {
        MainActivity activity = main(OLDER);
        // For OLDER the status link stays hidden; refusedApplicationShowsStatusLink covers the
        // visible case.
        assertEquals(View.GONE, activity.findViewById(R.id.tvApplyStatus).getVisibility());
        activity.findViewById(R.id.tvHistory).performClick();
        Intent intent = next(activity, AuthRecordActivity.class);
        assertEquals(OLDER, intent.getStringExtra("IDCard"));
        activity.findViewById(R.id.btnCardPic).performClick();
        intent = next(activity, UploadIDCardActivity.class);
        assertEquals(OLDER, intent.getStringExtra("IDCard"));
        assertEquals(2, intent.getIntExtra("status", 0));
        // Each default is the opposite of the expected value, so a missing extra fails the assert
        // instead of passing by chance.
        assertTrue(intent.getBooleanExtra("isWlq", false));
        assertFalse(intent.getBooleanExtra("hasBase", true));
        assertNull(intent.getStringExtra("cardUrl"));
    }

    @Test
    public void failedLookupLeavesButtonsWorking() {
        // With the stub server stopped the lookup fails, and the failure toast is already there
        // when main() returns.
        StubServer.stop();
        MainActivity activity = main(OLDER);
        assertEquals("网络连接失败，请稍后再试！", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnCardPic).performClick();
        // Even without a loaded record, the button still starts the upload screen with the ID
        // number.
        assertEquals(OLDER, next(activity, UploadIDCardActivity.class).getStringExtra("IDCard"));
    }

    @Test
    public void refusedApplicationShowsStatusLink() {
        MainActivity activity = main(REFUSED);
        View link = activity.findViewById(R.id.tvApplyStatus);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        // Only the ID number inside the JSON is checked, not the rest of the record.
        assertTrue(next(activity, OnlineStatusActivity.class).getStringExtra("olderJson").contains(REFUSED));
    }

    @Test
    public void notificationOpensMain() {
        main(OLDER).addNotification();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) expects the notification from addNotification to be the first one posted.
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.verify_notice), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.verity_notice_content), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Robolectric's shadow keeps the Intent the PendingIntent was built from, so its target
        // and extras can be read.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(OLDER, intent.getStringExtra("IDCard"));
    }
}
