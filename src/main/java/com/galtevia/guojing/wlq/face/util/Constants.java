/*
 * Builds three lookup tables once, in the static initializer, from two private arrays: nation
 * codes to nation names, bank display names to bank codes, and bank codes back to their dropdown
 * position.
 */
package com.galtevia.guojing.wlq.face.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 民族代码（GB 3304）和开户行代码
 */
public class Constants {

    /** 民族代码 -> 民族名称，如 "01" -> "汉族" */
    public static final Map<String, String> nationMap = new LinkedHashMap<>();
    /** 开户行名称（下拉框显示） -> 开户行代码 */
    public static final Map<String, String> bankMap = new HashMap<>();
    /** 开户行代码 -> 下拉框位置 */
    public static final Map<String, Integer> bankIndexMap = new HashMap<>();

    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依",
            "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山",
            "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉",
            "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂",
            "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    // 下拉框第 0 项为"请选择开户行"，不在映射中
    private static final String[][] BANKS = {{"中国工商银行", "102"}, {"中国农业银行", "103"},
            {"中国银行", "104"}, {"中国建设银行", "105"}, {"交通银行", "301"}, {"中国邮政储蓄银行", "403"},
            {"农村信用合作社", "402"}, {"农村商业银行", "314"}};

    static {
        // Each code is the 1-based array position padded to two digits, so the first entry gets
        // "01" and the tenth "10"; moving an entry renumbers every entry after it.
        for (int i = 0; i < NATIONS.length; i++) {
            nationMap.put(String.format("%02d", i + 1), NATIONS[i] + "族");
        }
        for (int i = 0; i < BANKS.length; i++) {
            bankMap.put(BANKS[i][0], BANKS[i][1]);
            // The position is i + 1 because dropdown slot 0 holds the prompt; for example, the
            // third pair maps its code to 3. A repeated name or code would overwrite the earlier
            // map entry.
            bankIndexMap.put(BANKS[i][1], i + 1);
        }
    }
}
