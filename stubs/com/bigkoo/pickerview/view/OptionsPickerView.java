// Stand-in for com.bigkoo.pickerview.view.OptionsPickerView (Android-PickerView library):
// a bottom dialog with a title bar (取消 / title / 确定) and three linked NumberPickers.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.List;

public class OptionsPickerView<T> {
    private final OptionsPickerBuilder b;
    private final Dialog dialog;
    private final NumberPicker[] pickers = new NumberPicker[3];
    private List<T> items1;
    private List<List<T>> items2;
    private List<List<List<T>>> items3;
    private int o1, o2, o3;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        b = builder;
        o1 = b.option1;
        o2 = b.option2;
        o3 = b.option3;
        Context c = b.context;
        dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(b.bgColor);
        root.setTag(this);
        // 标题栏：取消 / 标题 / 确定
        LinearLayout bar = new LinearLayout(c);
        bar.setBackgroundColor(b.titleBgColor);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(barButton("取消", b.cancelColor, "cancel", v -> dialog.dismiss()));
        TextView title = new TextView(c);
        title.setText(b.title);
        title.setTextColor(b.titleColor);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(barButton("确定", b.submitColor, "submit", v -> {
            int p1 = pickers[0].getValue(), p2 = pickers[1].getValue(), p3 = pickers[2].getValue();
            b.selectListener.onOptionsSelect(p1, p2, p3, v);
            dialog.dismiss();
        }));
        root.addView(bar);

        LinearLayout row = new LinearLayout(c);
        for (int i = 0; i < 3; i++) {
            NumberPicker np = new NumberPicker(c);
            np.setTag("options" + (i + 1));
            np.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            final int level = i;
            np.setOnValueChangedListener((p, oldVal, newVal) -> onLevelChanged(level, newVal));
            pickers[i] = np;
            row.addView(np, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(row);

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        w.setGravity(Gravity.BOTTOM);
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextView barButton(String text, int color, String tag, View.OnClickListener l) {
        TextView tv = new TextView(b.context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(16);
        tv.setPadding(30, 24, 30, 24);
        tv.setTag(tag);
        tv.setOnClickListener(l);
        return tv;
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        items1 = options1Items;
        items2 = options2Items;
        items3 = options3Items;
        refill(0);
    }

    /** 设置选中位置；已设置数据时立即刷新三级 */
    public void setSelectOptions(int option1, int option2, int option3) {
        o1 = option1;
        o2 = option2;
        o3 = option3;
        if (items1 != null) {
            refill(0);
        }
    }

    public void show() {
        dialog.show();
    }

    public Dialog getDialog() {
        return dialog;
    }

    /** level 0..2 */
    public NumberPicker getPicker(int level) {
        return pickers[level];
    }

    // 上一级改变时，下一级从头选
    private void onLevelChanged(int level, int value) {
        if (level == 0) {
            o1 = value;
            o2 = 0;
            o3 = 0;
            refill(1);
        } else if (level == 1) {
            o2 = value;
            o3 = 0;
            refill(2);
        } else {
            o3 = value;
        }
        if (b.changeListener != null) {
            b.changeListener.onOptionsSelectChanged(o1, o2, o3);
        }
    }

    // 重填 from 级及以下各级
    private void refill(int from) {
        if (from <= 0) {
            o1 = fill(0, items1, o1);
        }
        if (from <= 1) {
            o2 = fill(1, (List<?>) at(items2, o1), o2);
        }
        o3 = fill(2, (List<?>) at((List<?>) at(items3, o1), o2), o3);
    }

    /**
     * A level with no items still shows a picker holding one blank entry, while Android-PickerView
     * hides the wheel of a missing second or third list.
     */
    private int fill(int level, List<?> items, int sel) {
        int n = items == null ? 0 : items.size();
        String[] names = new String[Math.max(n, 1)];
        names[0] = "";
        for (int i = 0; i < n; i++) {
            names[i] = text(items.get(i));
        }
        NumberPicker np = pickers[level];
        np.setDisplayedValues(null);
        np.setMinValue(0);
        np.setMaxValue(names.length - 1);
        np.setDisplayedValues(names);
        np.setWrapSelectorWheel(false);
        np.setValue(sel);
        return np.getValue();
    }

    private static Object at(List<?> list, int i) {
        return list != null && i >= 0 && i < list.size() ? list.get(i) : null;
    }

    // 有 getPickerViewText() 的用它，否则 toString()
    private static String text(Object o) {
        if (o == null) {
            return "";
        }
        try {
            return String.valueOf(o.getClass().getMethod("getPickerViewText").invoke(o));
        } catch (Exception e) {
            return o.toString();
        }
    }
}
