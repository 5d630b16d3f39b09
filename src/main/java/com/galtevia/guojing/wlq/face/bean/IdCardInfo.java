package com.galtevia.guojing.wlq.face.bean;

import lombok.Data;

/**
 * The fields read from the front of an ID card; birthday as yyyyMMdd.
 */
@Data
public class IdCardInfo {
    private String name;
    private String sex;
    private String nation;
    private String birthday;
    private String address;
    /**
     * Compared for exact equality with the expected ID number before upload.
     */
    private String idcard;
}
