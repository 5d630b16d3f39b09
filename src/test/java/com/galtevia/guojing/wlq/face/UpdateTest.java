/*
 * Checks the update check behind the version label on the login screen. With the default stub data
 * it reports the newest version. With a version.json of code 2 from a temporary folder, it shows a
 * dialog whose positive button opens the download URL built from the host.
 */
package com.galtevia.guojing.wlq.face;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.galtevia.guojing.wlq.face.activity.LoginActivity;
import com.galtevia.guojing.wlq.face.util.Host;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: update check. */
public class UpdateTest extends AppTestBase {
    private final String data = System.getProperty("wlq.stubdata");

    @After
    public void restoreData() {
        if (data == null) System.clearProperty("wlq.stubdata");
        else System.setProperty("wlq.stubdata", data);
    }

    private LoginActivity tapVersion() {
        LoginActivity activity = start(LoginActivity.class, new Intent());
        activity.findViewById(R.id.tvVersion).performClick();
        return activity;
    }

    @Test
    public void sameVersionSaysNewest() {
        tapVersion();
        waitForToast("已是最新版本");
    }

    @Test
    public void newerVersionLeadsToDownload() throws Exception {
        Path dir = Files.createTempDirectory("wlq");
        Files.writeString(dir.resolve("version.json"),
                "{\"versionCode\":2,\"versionName\":\"2.0\",\"url\":\"/files/app.apk\"}");
        System.setProperty("wlq.stubdata", dir.toString());
        LoginActivity activity = tapVersion();
        // The update alert is read only once two dialogs have been shown.
        waitUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本：2.0", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The relative url from version.json is joined to Host.HOST.
        assertEquals(Host.HOST + "/files/app.apk", intent.getDataString());
    }
}
