/*
 * Holds one record's identifiers, an image string, a numeric score, a reason, creator details and
 * a deletion flag, serialised by fastjson under capitalised keys, with Lombok supplying accessors.
 */
package com.galtevia.guojing.wlq.face.bean;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

@Data
public class AuthError {
    @JSONField(name = "Id")
    private String Id;
    @JSONField(name = "IdCard")
    private String IdCard;

    public void setAuthImg(String authImg) {
        AuthImg = authImg;
    }

    public void setScore(double score) {
        Score = score;
    }

    public void setReason(String reason) {
        Reason = reason;
    }

    @JSONField(name = "AuthImg")
    private String AuthImg;
    @JSONField(name = "Score")
    private double Score;
    @JSONField(name = "Reason")
    private String Reason;
    @JSONField(name = "CreateTime")
    private String CreateTime;
    @JSONField(name = "CreatorId")
    private String CreatorId;
    @JSONField(name = "CreatorRealName")
    private String CreatorRealName;
    @JSONField(name = "Deleted")
    private boolean Deleted = false;

}
