package com.galtevia.guojing.wlq.face.bean;

import java.util.List;

import lombok.Data;

/**
 * A county of the region tree (county -> town -> village), read by Gson.
 */
@Data
public class JsonBean {
    private String text;
    /**
     * Towns of this county; each one holds its villages as ChildrenBean.
     */
    private List<CityBean> cityList;

    public String getPickerViewText() {
        return this.text;
    }

    @Data
    public static class CityBean {
        private String text;
        private List<ChildrenBean> children;
    }
}
