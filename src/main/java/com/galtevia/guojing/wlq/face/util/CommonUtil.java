/*
 * Wraps the back end calls. Each back end method except getXzqh goes through call, which issues a
 * GET when there is no body and a POST otherwise. call reads state, message, data and url from the
 * JSON reply and turns a busy signal or any other exception into a failed ResultBean. The public
 * methods build the query, convert data into beans where needed and, for the older lookups,
 * download the stored photos into the returned Older. Two view helpers need no network.
 */
package com.galtevia.guojing.wlq.face.util;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galtevia.guojing.wlq.face.bean.AuthRecord;
import com.galtevia.guojing.wlq.face.bean.Older;
import com.galtevia.guojing.wlq.face.bean.ResultBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 后台接口调用。状态：1 成功，4 服务器繁忙，0 网络失败，2/3 失败（附消息）。
 */
public class CommonUtil {

    private static final String JSON_TYPE = "application/json; charset=UTF-8";

    /**
     * 获取老人信息（不含照片）
     */
    public static ResultBean getTheDataByIdCardNoPic(String idCard) {
        // data stays a fastjson object from call and becomes an Older only when it is a JSON
        // object. Otherwise it is left as it is, and it is null when the call failed.
        ResultBean result = call("/api/older?idCard=" + enc(idCard), null, null);
        if (result.getData() instanceof JSONObject) {
            result.setData(((JSONObject) result.getData()).toJavaObject(Older.class));
        }
        return result;
    }

    /**
     * 获取老人信息及身份证正反面照片
     */
    public static ResultBean getOlderInfoByIdCard(String idCard) {
        ResultBean result = getTheDataByIdCardNoPic(idCard);
        // When no older came back, no photo is downloaded and the result is returned as call
        // produced it.
        Older older = (Older) result.getData();
        if (older != null) {
            // The downloads run one after another on the calling thread.
            older.setCardBitmap(PostTool.getHttpBitmap(older.getIDCardUrl()));
            older.setCardBackBitmap(PostTool.getHttpBitmap(older.getIDCardBackUrl()));
        }
        return result;
    }

    /**
     * 获取老人信息及户口本、银行卡、头像照片
     */
    public static ResultBean getOlderBitmapByIdCard(String idCard) {
        ResultBean result = getTheDataByIdCardNoPic(idCard);
        Older older = (Older) result.getData();
        if (older != null) {
            older.setHuKouBitmap1(PostTool.getHttpBitmap(older.getHuKou1()));
            older.setHuKouBitmap2(PostTool.getHttpBitmap(older.getHuKou2()));
            older.setBankBitmap1(PostTool.getHttpBitmap(older.getBankImg1()));
            older.setHeadBitmap(PostTool.getHttpBitmap(older.getHeadImg()));
        }
        return result;
    }

    /**
     * 获取行政区划 JSON，失败返回空串
     */
    public static String getXzqh() {
        try {
            return PostTool.get(Host.HOST + "/api/xzqh");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 逐个上传图片，返回最后一次的结果（含 url）；某张失败即停止
     */
    public static ResultBean uploadIdCard(String idCard, List<String> paths, String type) {
        // This starting failure is what an empty list returns, without any request being made.
        ResultBean result = fail(2, "上传失败");
        for (String path : paths) {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(new File(path).toPath());
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable file ends the whole upload at once, and the results of files
                // already sent are discarded.
                return fail(2, "上传失败");
            }
            // Each file is posted as the raw JPEG body, with the ID number and the type in the
            // query. With three paths where the second reply has state 4, that result is returned
            // and the third file is never sent.
            result = call("/api/upload?idCard=" + enc(idCard) + "&type=" + enc(type), bytes, "image/jpeg");
            if (result.getState() != 1) {
                break;
            }
        }
        return result;
    }

    /**
     * 认证成功，更新本季度有效状态
     */
    public static ResultBean updEffective(String idCard) {
        // An empty array rather than null makes call send a POST, while null would turn this into
        // a GET.
        return call("/api/effective?idCard=" + enc(idCard), new byte[0], JSON_TYPE);
    }

    /**
     * 获取某年的认证记录，失败返回空列表
     */
    public static List<AuthRecord> getAuthHistory(String idCard, int year) {
        ResultBean result = call("/api/authHistory?idCard=" + enc(idCard) + "&year=" + year, null, null);
        // Any state other than 1, or data that is not an array, gives a new empty list.
        if (result.getState() == 1 && result.getData() instanceof JSONArray) {
            return ((JSONArray) result.getData()).toJavaList(AuthRecord.class);
        }
        return new ArrayList<>();
    }

    /**
     * 在线申报（新增或修改）
     */
    public static boolean onlineApplyMod(Older older) {
        // The bitmap fields of Older are excluded from JSON, so only the text fields and URLs are
        // sent.
        byte[] body = JSON.toJSONString(older).getBytes(StandardCharsets.UTF_8);
        return call("/api/apply", body, JSON_TYPE).getState() == 1;
    }

    public static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null bitmap gives an empty array, and any other bitmap gives a JPEG at quality 100.
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return out.toByteArray();
    }

    /**
     * ListView 嵌套在 ScrollView 中时，按所有行的高度设置其高度
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
            // height.
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so three 100-pixel rows with a 2-pixel divider give 300
        // + 2 × 2 = 304.
        params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * 调用接口：body 为 null 时 GET，否则 POST；data 保留为 fastjson 对象
     */
    private static ResultBean call(String path, byte[] body, String contentType) {
        try {
            String text = body == null ? PostTool.get(Host.HOST + path)
                    : PostTool.post(Host.HOST + path, body, contentType);
            JSONObject obj = JSON.parseObject(text);
            ResultBean result = new ResultBean();
            // getIntValue gives 0 for a missing state, which reads as the network failure state.
            result.setState(obj.getIntValue("state"));
            result.setMessage(obj.getString("message"));
            result.setData(obj.get("data"));
            result.setUrl(obj.getString("url"));
            return result;
        } catch (PostTool.BusyException e) {
            return fail(4, "服务器繁忙，请稍后再试！");
        } catch (Exception e) {
            e.printStackTrace();
            return fail(0, "网络连接失败，请稍后再试！");
        }
    }

    /**
     * Leaves data and url null.
     */
    private static ResultBean fail(int state, String message) {
        ResultBean result = new ResultBean();
        result.setState(state);
        result.setMessage(message);
        return result;
    }

    private static String enc(String value) {
        try {
            // A null value becomes an empty parameter rather than the text "null".
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
