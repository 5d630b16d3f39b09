// Stand-in for com.bigkoo.pickerview.builder.OptionsPickerBuilder (Android-PickerView library):
// collects the picker settings and builds an OptionsPickerView.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.graphics.Color;

import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    public final Context context;
    public final OnOptionsSelectListener selectListener;
    public OnOptionsSelectChangeListener changeListener;
    public String title = "";
    public int bgColor = Color.WHITE, titleBgColor = Color.LTGRAY, titleColor = Color.BLACK;
    public int cancelColor = Color.BLUE, submitColor = Color.BLUE;
    public int option1, option2, option3;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.selectListener = listener;
    }

    public OptionsPickerBuilder setTitleText(String text) { title = text; return this; }

    /**
     * Ignores the size, as do the other setters here that only return this, unlike
     * Android-PickerView, which applies each setting to the picker.
     */
    public OptionsPickerBuilder setContentTextSize(int size) { return this; }

    public OptionsPickerBuilder setDividerColor(int color) { return this; }

    public OptionsPickerBuilder setSelectOptions(int o1, int o2) { option1 = o1; option2 = o2; return this; }

    public OptionsPickerBuilder setBgColor(int color) { bgColor = color; return this; }

    public OptionsPickerBuilder setTitleBgColor(int color) { titleBgColor = color; return this; }

    public OptionsPickerBuilder setTitleColor(int color) { titleColor = color; return this; }

    public OptionsPickerBuilder setCancelColor(int color) { cancelColor = color; return this; }

    public OptionsPickerBuilder setSubmitColor(int color) { submitColor = color; return this; }

    public OptionsPickerBuilder setTextColorCenter(int color) { return this; }

    public OptionsPickerBuilder isRestoreItem(boolean restore) { return this; }

    public OptionsPickerBuilder isCenterLabel(boolean center) { return this; }

    public OptionsPickerBuilder setOutSideColor(int color) { return this; }

    public OptionsPickerBuilder setOptionsSelectChangeListener(OnOptionsSelectChangeListener listener) {
        changeListener = listener;
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(this);
    }
}
