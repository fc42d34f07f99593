/*
 * Checks T.isMobileNO, the round trip of MediaBean's JSON, and how NetData.pareLoginData merges a
 * login answer with locally stored third-party bindings.
 */
package com.aldavan.finance.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldavan.finance.AppHarness;
import com.aldavan.finance.MediaBean;
import com.aldavan.finance.util.common.T;

import org.json.JSONObject;
import org.junit.Test;

/** The phone format, the third-party profile's JSON and the login data merge. */
public class AccountRulesTest extends AppHarness {

    @Test
    public void mobileNumbersAreElevenDigitsStartingThirteenToNineteen() {
        // Eleven digits, starting with 1 and a second digit in the accepted range, pass.
        for (String ok : new String[] {"13800000001", "15912345678", "17012345678", "18612345678"}) {
            assertTrue(ok, T.isMobileNO(ok));
        }
        // Rejected in turn: null, empty, second digit 2, ten digits, twelve digits, and a letter.
        for (String bad : new String[] {null, "", "12800000001", "1380000000", "138000000011",
                "1380000000a"}) {
            assertFalse(bad, T.isMobileNO(bad));
        }
    }

    @Test
    public void mediaBeanWritesEveryKeyAndReadsOnlyThePresentOnes() throws Exception {
        // toJson writes every key, with a null or unset string as "". fromJson only overwrites
        // keys present in its input, so unionid keeps u1, and a JSON null location reads back as
        // "".
        MediaBean b = new MediaBean();
        b.setNickName(null);
        b.setUnionid("u1");
        b.setSex(1);
        JSONObject j = b.toJson();
        assertEquals("", j.getString("nickName"));
        assertEquals("", j.getString("headimgurl"));
        assertEquals("u1", j.getString("unionid"));
        assertEquals(1, j.getInt("sex"));
        b.fromJson("{\"nickName\":\"n\",\"location\":null,\"sex\":0}");
        assertEquals("n", b.getNickName());
        assertEquals("u1", b.getUnionid());
        assertEquals("", b.getLocation());
        assertEquals(0, b.getSex());
    }

    @Test
    public void loginDataKeepsAnExistingThirdPartyBinding() throws Exception {
        NetData d = NetData.getInstance();
        MediaBean mine = new MediaBean();
        mine.setNickName("mine");
        mine.setUnionid("wx-1");
        // The locally stored WeChat binding wins over the server's "wechat" string. The QQ string
        // becomes the nickname of a new binding, the empty sina gives null, and the absent Alipay
        // account stays null.
        d.setWechat(app, mine);
        d.pareLoginData(app, new JSONObject("{\"uid\":\"7\",\"wechat\":\"server\",\"qq\":\"q\",\"sina\":\"\"}"));
        assertEquals("mine", d.getWechat(app).getNickName());
        assertEquals("wx-1", d.getWechat(app).getUnionid());
        assertEquals("q", d.getQQ(app).getNickName());
        assertNull(d.getSina(app));
        assertNull(d.getZhifubaoAccount(app));
        assertEquals("7", d.getUid(app));
    }
}
