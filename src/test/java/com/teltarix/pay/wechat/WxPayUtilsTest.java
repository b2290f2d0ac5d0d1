/*
 * Checks the helpers that build and read pay-server messages: the MD5 hex digest, the sorted query
 * string, the signed XML order and prepay-id parsing. The expected strings fix the exact formats
 * that the order path depends on.
 */
package com.teltarix.pay.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WxPayUtilsTest {

    @Test
    public void md5IsTheRfc1321Value() {
        // The digest of "abc" is the standard MD5 test value, written in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HexMd5.md5("abc"));
    }

    @Test
    public void queryStringSortsByKeyAndSkipsEmptyKeys() {
        // The LinkedHashMap puts "b" before "A", so the sorted output proves a real sort rather
        // than insertion order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("b", "x y");
        params.put("", "gone");
        params.put("A", "1");

        // With both flags false, the key's case and the space stay as given; with both true, "A"
        // becomes "a" and the space becomes +. The empty key is dropped in both cases.
        assertEquals("A=1&b=x y", WxPayUtils.buildQueryString(params, false, false));
        assertEquals("a=1&b=x+y", WxPayUtils.buildQueryString(params, true, true));
    }

    @Test
    public void xmlLeavesOutNullValuesAndIsSigned() {
        Map<String, String> params = new HashMap<>();
        params.put("out_trade_no", "o1");
        params.put("attach", null);
        String xml = WxPayUtils.toXml(params);

        assertTrue(xml.contains("<out_trade_no>o1</out_trade_no>"));
        assertFalse(xml.contains("attach"));
        // The sign is the uppercase MD5 of the query string of the non-null fields only, so
        // "attach" is left out of signing as well.
        String sign = HexMd5.md5("out_trade_no=o1").toUpperCase();
        // The sign comes last, just before the closing tag.
        assertTrue(xml.endsWith("<sign>" + sign + "</sign></xml>"));
    }

    @Test
    public void prepayIdOnlyWhenBothCodesSucceed() {
        // The prepay id is returned only when both return_code and result_code are SUCCESS. Either
        // FAIL gives an empty string, while text that is not XML gives null, so the two failures
        // can be told apart.
        assertEquals("p1", WxPayUtils.parsePrepayId("<xml><return_code>SUCCESS</return_code>"
                + "<result_code>SUCCESS</result_code><prepay_id>p1</prepay_id></xml>"));
        assertEquals("", WxPayUtils.parsePrepayId("<xml><return_code>FAIL</return_code>"
                + "<result_code>SUCCESS</result_code><prepay_id>p1</prepay_id></xml>"));
        assertEquals("", WxPayUtils.parsePrepayId("<xml><return_code>SUCCESS</return_code>"
                + "<result_code>FAIL</result_code><prepay_id>p1</prepay_id></xml>"));
        assertNull(WxPayUtils.parsePrepayId("not xml"));
    }
}
