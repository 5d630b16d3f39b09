package com.galtevia.guojing.wlq.face.bean;

import lombok.Data;

/**
 * A server call's outcome as the screens read it: state 1 success, 4 server busy, 0/2/3 failure
 * with a message for the user; data and url as the call gives them.
 */
@Data
public class ResultBean {
    private int state;
    private String message;
    /**
     * Left as the raw fastjson value until a caller converts it.
     */
    private Object data;
    private String url;
}
