package com.galtevia.guojing.wlq.face.bean;

import lombok.Data;

/**
 * A village of the region tree with its region code (xzqh).
 */
@Data
public class ChildrenBean {
    private String text;
    /**
     * Region code of the village; text is only the label shown.
     */
    private String xzqh;

    public String getPickerViewText() {
        return this.text;
    }
}
