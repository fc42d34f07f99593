/*
 * Feeds hand-written JSON to the static getData parsers of the cash, points and invitees screens
 * and checks the row maps they build. The last test drives T.checkTime, whose stamp lives in the
 * default Sto under the key that is passed in.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldavan.finance.util.common.Sto;
import com.aldavan.finance.util.common.T;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The record rules of the wallet screens and the refresh window of T.checkTime. */
public class WalletRulesTest extends AppHarness {

    @Test
    public void cashRecordsOfTypeZeroGoOutOthersComeInInYuan() {
        // Amounts are in cents and shown divided by 100. A type 0 row goes out, so 1000 becomes
        // "-10.0元"; any other type comes in, so 1234 becomes "+12.34元". The balance is shown
        // unsigned, so 250 becomes "2.5元".
        List<Map<String, Object>> rows = MyCashActivity.getData("{\"data\":{\"record\":["
                + "{\"remark\":\"a\",\"type\":0,\"money\":1000,\"balance\":250,\"createTime\":\"t\"},"
                + "{\"remark\":\"b\",\"type\":2,\"money\":1234,\"balance\":1250,\"createTime\":\"t\"}]}}");
        assertEquals("-10.0元 2.5元", rows.get(0).get("addmoney") + " " + rows.get(0).get("timemoney"));
        assertEquals("+12.34元 12.5元", rows.get(1).get("addmoney") + " " + rows.get(1).get("timemoney"));
    }

    @Test
    public void pointsRecordsTakeTheirSignFromMoney() {
        // The amount comes from integral and the sign from money. Money 200 is non-zero, so
        // integral 200 shows as "-200积分"; money 0 shows integral 500 as "+500积分".
        List<Map<String, Object>> rows = MyINtegralActivity.getData("{\"data\":{\"record\":["
                + "{\"remark\":\"a\",\"money\":200,\"integral\":200,\"balance\":1300,\"createTime\":\"t\"},"
                + "{\"remark\":\"b\",\"money\":0,\"integral\":500,\"balance\":1500,\"createTime\":\"t\"}]}}");
        assertEquals("-200积分 1300积分", rows.get(0).get("addmoney") + " " + rows.get(0).get("timemoney"));
        assertEquals("+500积分", rows.get(1).get("addmoney"));
    }

    @Test
    public void inviteeRecordsDefaultTheirNameAndTolerateAMissingList() {
        // A missing record key and a null record both give an empty list instead of failing.
        assertTrue(MyTudiActivity.getData("{\"data\":{\"sumPeoper\":0}}").isEmpty());
        assertTrue(MyTudiActivity.getData("{\"data\":{\"record\":null}}").isEmpty());
        // An empty nickName and an absent nickName both fall back to the default title, and money
        // 250 shows as "2.5元".
        List<Map<String, Object>> rows = MyTudiActivity.getData("{\"data\":{\"record\":["
                + "{\"nickName\":\"\",\"money\":250,\"uid\":\"1\",\"invCreateTime\":\"t\"},"
                + "{\"money\":0,\"uid\":\"2\",\"invCreateTime\":\"t\"},"
                + "{\"nickName\":\"阿强\",\"money\":0,\"uid\":\"3\",\"invCreateTime\":\"t\"}]}}");
        assertEquals("小徒弟 2.5元", rows.get(0).get("title") + " " + rows.get(0).get("addmoney"));
        assertEquals("小徒弟", rows.get(1).get("title"));
        assertEquals("阿强", rows.get(2).get("title"));
    }

    @Test
    public void checkTimePassesOnlyOutsideItsWindowAndRestampsWhenItPasses() {
        // The first call has no stamp, so it passes and stamps the time. The second call falls
        // inside the 2000 ms window and fails. Backdating the stamp by 3000 ms makes the next call
        // pass and restamp, which is why the last call fails again.
        assertTrue(T.checkTime(app, "onRefreshApp", 2000));
        assertFalse(T.checkTime(app, "onRefreshApp", 2000));
        Sto.getInstance(app).putLong("onRefreshApp", System.currentTimeMillis() - 3000);
        assertTrue(T.checkTime(app, "onRefreshApp", 2000));
        assertFalse(T.checkTime(app, "onRefreshApp", 2000));
    }
}
