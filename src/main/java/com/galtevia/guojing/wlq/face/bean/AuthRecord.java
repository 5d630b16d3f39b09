package com.galtevia.guojing.wlq.face.bean;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

/**
 * One passed authentication: the year and quarter it counts for and when it was made.
 */
@Data
public class AuthRecord {
    /**
     * The explicit name keeps the JSON key exactly "IDCard".
     */
    @JSONField(name = "IDCard")
    private String IDCard;
    private int year;
    private int quarter;
    private String authTime;
}
