/*
 * Inflates the loading layout, puts the message into its text view and shows it in a title-less
 * dialog that a tap outside will not close.
 */
package com.galtevia.guojing.wlq.face.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galtevia.guojing.wlq.face.R;

public class DialogUtils {

    /**
     * 创建并显示加载对话框，调用者负责 dismiss
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView tvLoadingText = view.findViewById(R.id.tvLoadingText);
        tvLoadingText.setText(msg);

        Dialog dialog = new Dialog(context);
        // The window feature has to be requested before setContentView, otherwise the platform
        // throws.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is already showing when it is returned.
        dialog.show();
        return dialog;
    }
}
