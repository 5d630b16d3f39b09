/*
 * Holds what the back end reports about one older: identity, address and region, application and
 * review state, bank and family contacts, photo URLs and the results of each review level.
 * CommonUtil fills it from the data of the older lookup and sends it back whole as the body of an
 * online application. The image fields are filled separately by downloading the stored URLs.
 */
package com.galtevia.guojing.wlq.face.bean;

import android.graphics.Bitmap;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

/**
 * An older (the applicant or receiver of the allowance) as the back end stores it. It travels
 * between screens as fastjson text; the bitmaps are loaded on the phone and are not part of it.
 */
@Data
public class Older {
    /**
     * Fixes the JSON key as IDCard rather than leaving it to how fastjson would name the property
     * from its accessor.
     */
    @JSONField(name = "IDCard")
    private String IDCard;
    private String name;
    private boolean sex;
    private String sexName;
    private String nationNo;
    private String nationName;
    private String birthday;
    private int age;
    private String address;
    private String detailAddress;
    private String mobile;
    private String xzqh;
    private String departmentId;
    private String town;
    private String village;
    /** 资料审核状态，2 为审核通过 */
    private int status;
    /** 1 为在线申报的数据 */
    private int dataResource;
    /** 申报状态 1..7 */
    private int applyStatus;
    private int applyType;
    private String applyTime;
    private int isStop;
    private String stopView;
    /** 本季度已认证 */
    private boolean effective;
    private String effectiveTime;
    private boolean hasIDCard;
    private boolean hasBase;
    /**
     * URL of the stored ID card front photo, which getOlderInfoByIdCard downloads into cardBitmap.
     */
    @JSONField(name = "IDCardUrl")
    private String IDCardUrl;
    @JSONField(name = "IDCardBackUrl")
    private String IDCardBackUrl;
    private String huKou1;
    private String huKou2;
    private String bankImg1;
    private String headImg;
    private String openBankNo;
    private String bankName;
    private String accountName;
    private String accountNum;
    private String childName;
    private String childOlder;
    private String childTel;
    private String childAddress;
    private String trusteeName;
    private String trusteeTel;
    private String villageUserName;
    private String villageCheckTime;
    private String villageCheckView;
    private String townUserName;
    private String townCheckTime;
    private String townCheckView;
    private String areaUserName;
    private String areaCheckTime;
    private String areaCheckView;

    /**
     * These fields are excluded in both directions, so parsing never sets them and onlineApplyMod
     * never sends them. getOlderInfoByIdCard and getOlderBitmapByIdCard fill them by download.
     */
    @JSONField(serialize = false, deserialize = false)
    private Bitmap cardBitmap;
    @JSONField(serialize = false, deserialize = false)
    private Bitmap cardBackBitmap;
    @JSONField(serialize = false, deserialize = false)
    private Bitmap huKouBitmap1;
    @JSONField(serialize = false, deserialize = false)
    private Bitmap huKouBitmap2;
    @JSONField(serialize = false, deserialize = false)
    private Bitmap bankBitmap1;
    @JSONField(serialize = false, deserialize = false)
    private Bitmap headBitmap;
}
