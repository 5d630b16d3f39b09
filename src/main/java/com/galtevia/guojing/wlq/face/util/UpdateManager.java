/*
 * Checks the server for a newer build as soon as it is constructed. A background thread fetches
 * /api/version, stores the version code, name and download URL in fields, and posts message 0, 1
 * or 2 to a handler on the main looper. That handler shows the update dialog for 1, and shows
 * toasts for 0 and 2 only in manual mode. The constructor also stores the context in a static
 * field that both static getters read, so getVersionName returns "" until an instance has been
 * built.
 */
package com.galtevia.guojing.wlq.face.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galtevia.guojing.wlq.face.R;

/**
 * 检查更新：type 0 启动时静默检查，type 1 手动检查（已是最新/失败时提示）
 */
public class UpdateManager {

    /**
     * Read by the static getters; the most recently constructed instance's context wins.
     */
    private static Context sContext;

    private Context mContext;
    private int type;
    private int serverVersionCode = 0;
    private String serverVersionName = "";
    private String downloadUrl = "";

    /**
     * Bound to the main looper so results from the worker thread reach dialogs and toasts on the
     * UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 请求失败
                    if (type == 1) {
                        Toast.makeText(mContext, "检查更新失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1: // 有新版本
                    showUpdateDialog();
                    break;
                case 2: // 已是最新版本
                    if (type == 1) {
                        Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    public UpdateManager(Context context, int type) {
        this.mContext = context;
        this.type = type;
        sContext = context;
        // The check starts here, so constructing the object is all a caller does.
        checkUpdate();
    }

    private void checkUpdate() {
        new Thread(() -> {
            try {
                String text = PostTool.get(Host.HOST + "/api/version");
                JSONObject json = JSON.parseObject(text);
                // A null parse result or a reply without versionCode is reported as failure.
                if (json == null || !json.containsKey("versionCode")) {
                    handler.sendEmptyMessage(0);
                    return;
                }
                serverVersionCode = json.getIntValue("versionCode");
                serverVersionName = json.getString("versionName");
                downloadUrl = json.getString("url");
                // Only a strictly larger server code offers the update; for example, server 12
                // against installed 12 gives message 2.
                handler.sendEmptyMessage(serverVersionCode > getVersionCode() ? 1 : 2);
            } catch (Exception e) {
                e.printStackTrace();
                // Network errors, a 503 BusyException, parse errors and package lookup failures
                // all end here as message 0.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    private void showUpdateDialog() {
        new AlertDialog.Builder(mContext).setTitle("提示")
                .setMessage("发现新版本：" + serverVersionName)
                .setIcon(R.drawable.logo)
                .setPositiveButton("立即更新", (dialog, which) -> {
                    // The link is handed to whichever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                    mContext.startActivity(intent);
                })
                .setNegativeButton("以后再说", (dialog, which) -> {
                }).create().show();
    }

    private static int getVersionCode() throws Exception {
        PackageInfo info = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
        return info.versionCode;
    }

    /**
     * 当前安装的版本名，出错时返回 ""
     */
    public static String getVersionName() {
        try {
            PackageInfo info = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
