/*
 * Tests helper rules directly. These are the age check by birth date, the phone format check, and
 * how the request helper reports a server that cannot be reached (state 0) or that answers 503
 * (state 4).
 */
package com.galtevia.guojing.wlq.face;

import com.galtevia.guojing.wlq.face.bean.ResultBean;
import com.galtevia.guojing.wlq.face.util.CommonUtil;
import com.galtevia.guojing.wlq.face.util.DateUtil;
import com.galtevia.guojing.wlq.face.util.Host;
import com.galtevia.guojing.wlq.face.util.PhoneFormatCheckUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.LocalDate;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules the jobs rest on: age 80, phone numbers, server errors. */
public class RulesTest extends AppTestBase {

    @Test
    public void ageAndPhoneRules() {
        // A birth date exactly 80 years ago passes and one a day later fails, so the limit
        // includes the 80th birthday.
        LocalDate eighty = LocalDate.now().minusYears(80);
        assertTrue(DateUtil.isAge(eighty.toString()));
        assertFalse(DateUtil.isAge(eighty.plusDays(1).toString()));
        assertTrue(PhoneFormatCheckUtils.isPhoneLegal("13812345678"));
        // 13812345678 passes, while a second digit of 2 or a 10-digit number is refused.
        assertFalse(PhoneFormatCheckUtils.isPhoneLegal("12812345678"));
        assertFalse(PhoneFormatCheckUtils.isPhoneLegal("1381234567"));
    }

    @Test
    public void unreachableAndBusyServer() throws Exception {
        StubServer.stop();
        try {
            ResultBean r = CommonUtil.getTheDataByIdCardNoPic(OLDER);
            assertEquals(0, r.getState());
            assertEquals("网络连接失败，请稍后再试！", r.getMessage());
            // Binds a throwaway server to the port named in Host.HOST, so the helper reaches it
            // instead of the stopped stub.
            HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Host.HOST).getPort()), 0);
            busy.createContext("/", ex -> {
                // A length of -1 sends the 503 with no body.
                ex.sendResponseHeaders(503, -1);
                ex.close();
            });
            busy.start();
            try {
                r = CommonUtil.getTheDataByIdCardNoPic(OLDER);
            } finally {
                busy.stop(0);
            }
            assertEquals(4, r.getState());
            assertEquals("服务器繁忙，请稍后再试！", r.getMessage());
        } finally {
            // Restarts the stub even when an assertion fails, so the stop above does not outlast
            // this test.
            StubServer.start();
        }
    }
}
