// Stand-in for com.guoqi.actionsheet.ActionSheet (ActionSheet library): a bottom dialog with
// 从相册选择 (100) / 拍照 (200) / 取消.
package com.guoqi.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActionSheet {

    public interface OnActionSheetSelected {
        void onClick(int whichButton);
    }

    public static Dialog showSheet(Context context, final OnActionSheetSelected selected,
                                   DialogInterface.OnCancelListener cancelListener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(button(context, "从相册选择", "album", v -> {
            dialog.dismiss();
            selected.onClick(100);
        }));
        root.addView(button(context, "拍照", "camera", v -> {
            dialog.dismiss();
            selected.onClick(200);
        }));
        // cancel() 会关闭对话框并通知取消监听
        root.addView(button(context, "取消", "cancel", v -> dialog.cancel()));
        dialog.setOnCancelListener(cancelListener);
        dialog.setContentView(root);
        Window w = dialog.getWindow();
        w.setGravity(Gravity.BOTTOM);
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        return dialog;
    }

    private static Button button(Context context, String text, String tag, android.view.View.OnClickListener l) {
        Button btn = new Button(context);
        btn.setText(text);
        btn.setTag(tag);
        btn.setOnClickListener(l);
        return btn;
    }
}
