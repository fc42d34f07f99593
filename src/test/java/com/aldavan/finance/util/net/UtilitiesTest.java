/*
 * Exercises the util classes against faked Android state. RootUtil.execCommand runs shell
 * commands, SelfApp reads the app's own package info, and NetData.genData packs device identity
 * into a request. The tests also cover DES, Sto's per-file storage, DMd5, MSI's IMSI handling,
 * NetUtils.download, and SmartPhoneManager's service lookup and SIM state. Each test sets the
 * shadowed system state first and then calls the util.
 */
package com.aldavan.finance.util.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.aldavan.finance.AppHarness;
import com.aldavan.finance.util.app.CommandResult;
import com.aldavan.finance.util.app.RootUtil;
import com.aldavan.finance.util.app.SelfApp;
import com.aldavan.finance.util.common.Sto;
import com.aldavan.finance.util.en.DES;
import com.aldavan.finance.util.en.DMd5;
import com.aldavan.finance.util.phone.MSI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;

/** Shell commands, the app's and the device's identity, and the rules of the util classes. */
public class UtilitiesTest extends AppHarness {
    /**
     * Base64 text decoded into the signature bytes that the SelfApp test gives the app's package.
     */
    static final String CERT = "MIIBaTCCAQ+gAwIBAgIEATTY2TAKBggqhkjOPQQDAjASMRAwDgYDVQQDDAdhbGRhdmFuMB4XDTI2MTIxODEyMTgyMloXDTM2MTIxNTEy"
            + "MTgyMlowEjEQMA4GA1UEAwwHYWxkYXZhbjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABPk0pRMZGAqggYeHMBKUptwcz29RMiShzhyM+UGe"
            + "tCAXPENi/5jj9YFPMbHMvkowiR/oZXzu+RepW870QNqh+VKjUzBRMB0GA1UdDgQWBBREvrLMpIsIwZHxEZeHXzqfjE8rmTAfBgNVHSMEGDAW"
            + "gBREvrLMpIsIwZHxEZeHXzqfjE8rmTAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIGaGaxW3fcTFFPdnlqb1fPwSsPhRnobY"
            + "geIN1uyBp9/6AiEAh9YpHAYQokeqj+tHfcvobSBBjjORJyZVW8LgfHtBl+o=";

    @Test
    public void execCommandKeepsExitCodeAndBothOutputsAndRefusesAnEmptyCommand() {
        // The three commands run in one shell, so the exit code is that of the last one: false
        // gives 1. Stdout and stderr are kept apart, without the newline echo adds.
        CommandResult r = RootUtil.execCommand(new String[] {"echo out", "echo err >&2", "false"}, false, true);
        assertEquals(1, r.exitCode);
        assertEquals("out", r.output);
        assertEquals("err", r.errorOutput);
        // A null or empty command array returns exit code -1 and null outputs.
        for (String[] none : new String[][] {null, {}}) {
            CommandResult e = RootUtil.execCommand(none, false, true);
            assertEquals(-1, e.exitCode);
            assertNull(e.output);
            assertNull(e.errorOutput);
        }
    }

    @Test
    public void selfAppAnswersTheAppsNameVersionInstallTimeSystemFlagAndSignature() {
        // Edits the package info that Robolectric holds for this app, so SelfApp reads the
        // signature, install time and system flag set here.
        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        pi.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(CERT))};
        pi.firstInstallTime = 1700000000000L;
        pi.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        SelfApp self = SelfApp.getInstance();
        assertEquals("金融", self.getAppname(app));
        assertEquals("1.0", self.getAppvername(app));
        assertEquals(1, self.getAppvercode(app));
        // The install time comes back as its decimal millisecond string.
        assertEquals("1700000000000", self.getInstallTime(app));
        assertEquals(1, self.getSystem(app));
        assertEquals("20240601", self.getP8(app));
    }

    @Test
    public void requestsCarryTheDeviceIdentityFromPhoneAndMsi() throws Exception {
        // Without READ_PHONE_STATE the phone identifiers could not be read, and the imei and imsi
        // checks would fail.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId("860000000000017");
        shadowOf(tm).setSubscriberId("460011234567890");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid-t6");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // genData returns a query string. The part after "req=" is URL-decoded and then passed
        // through NetData.DeData to get the JSON request back.
        String data = NetData.getInstance().genData(app, "register", null, false);
        JSONObject req = new JSONObject(NetData.DeData(URLDecoder.decode(data.substring(data.indexOf("req=") + 4), "UTF-8")));
        assertEquals("860000000000017", req.getString("imei"));
        assertEquals("460011234567890", req.getString("imsi"));
        assertEquals("02:11:22:33:44:55", req.getString("mac"));
        assertEquals("aid-t6", req.getString("androidId"));
        assertEquals(Build.BRAND, req.getString("dn"));
        assertEquals(Build.MODEL, req.getString("dt"));
        assertEquals("35", req.getString("os"));
        // One IMSI is set, so MSI counts one.
        assertEquals(1, MSI.getImsiCnt(app));
    }

    @Test
    public void desRoundTripsAndReturnsWhatItCannotProcessAsIs() {
        byte[] plain = "{\"action\":\"login\"}".getBytes(UTF_8);
        // The encrypted bytes no longer contain the plain text, and decrypting restores them
        // exactly.
        byte[] sealed = DES.encryptDES(plain);
        assertFalse(new String(sealed, UTF_8).contains("login"));
        assertArrayEquals(plain, DES.decryptDES(sealed));
        // Input that cannot be decrypted, such as three bytes, comes back as the same array
        // instance, and null encrypts to null.
        byte[] bad = {1, 2, 3};
        assertSame(bad, DES.decryptDES(bad));
        assertNull(DES.encryptDES(null));
    }

    @Test
    public void stoReadsBackStoredStringsKeptEncryptedPerFile() {
        // The default file and the "other" file keep separate values under the same key. The raw
        // SharedPreferences named after the package do not hold the plain text, and a missing key
        // gives the supplied default.
        Sto.getInstance(app).putString("nick", "小明");
        Sto.getInstance(app, "other").putString("nick", "小红");
        assertEquals("小明", Sto.getInstance(app).getString("nick", null));
        assertEquals("小红", Sto.getInstance(app, "other").getString("nick", null));
        assertNotEquals("小明", app.getSharedPreferences(app.getPackageName(), 0).getString("nick", null));
        assertEquals("none", Sto.getInstance(app).getString("absent", "none"));
    }

    @Test
    public void dmd5DigestsAKnownTextAndFileAndChecksTheFile() throws Exception {
        // The well-known MD5 of "abc"; the file holding "abc" must digest to the same hex string.
        String abc = "900150983cd24fb0d6963f7d28e17f72";
        assertEquals(abc, DMd5.md5("abc"));
        File f = new File(app.getFilesDir(), "abc.txt");
        Files.write(f.toPath(), "abc".getBytes(UTF_8));
        assertEquals(abc, DMd5.md5File(f.getPath()));
        assertTrue(DMd5.md5Check(f, abc));
        assertFalse(DMd5.md5Check(f.getPath(), DMd5.md5("abd")));
        // A missing file digests to "" instead of throwing.
        assertEquals("", DMd5.md5File(new File(app.getFilesDir(), "missing").getPath()));
    }

    @Test
    public void realNetConTypeMapsImsiPrefixesToCarriers() {
        // prefixes and carriers are matched by index. Each IMSI is a prefix with ten digits
        // appended, and both the unlisted 46011 and a null IMSI give 0.
        String[] prefixes = {"46000", "46002", "46007", "46001", "46006", "46020", "46003", "46005", "46011", null};
        int[] carriers = {2, 2, 2, 8, 8, 8, 6, 6, 0, 0};
        for (int i = 0; i < prefixes.length; i++) {
            String imsi = prefixes[i] == null ? null : prefixes[i] + "1234567890";
            assertEquals(imsi, carriers[i], MSI.getRealNetConType(app, imsi));
        }
    }

    @Test
    public void aDownloadThatGetsNothingLeavesTheFileAsItWas() throws Exception {
        File file = new File(app.getFilesDir(), "kept.txt");
        Files.write(file.toPath(), "kept".getBytes(UTF_8));
        // The download fails and returns false, and the existing file keeps its content.
        assertFalse(NetUtils.download(file.getPath(), "http://app.example:8006/client/none.apk", 1));
        assertEquals("kept", new String(Files.readAllBytes(file.toPath()), UTF_8));
    }

    @Test(timeout = 60000)
    public void execCommandReadsMoreOutputThanThePipeHolds() {
        // 200000 bytes of output are more than a pipe buffer holds, so execCommand must read while
        // the process runs. The timeout fails the test instead of letting it hang.
        CommandResult r = RootUtil.execCommand(new String[] {"head -c 200000 /dev/zero | tr '\\0' x"}, false, true);
        assertEquals(0, r.exitCode);
        assertEquals(200000, r.output.length());
    }

    @Test
    public void fuzzyServiceLookupAnswersTheSlotMethodAndSimReadinessFollowsTheSlot() {
        // A partial method name on the "phone" service is resolved fuzzily and uses the last
        // parameter. asBinder gets no interface back.
        com.aldavan.finance.util.phone.ServiceInterface si = com.aldavan.finance.util.phone.SmartPhoneManager
                .getServiceInterface("phone", "getActivePhoneTypeFor", 0, true, false);
        assertTrue(si.isFuzzyMethodName && si.useLastParam);
        assertNull(com.aldavan.finance.util.phone.SmartPhoneManager.getServiceInterface("phone", "asBinder", 0, true, false));
        // Per-slot SIM state: ABSENT in slot 1 is not ready, while "READY,READY" in slot 2 counts
        // as ready.
        org.robolectric.shadows.ShadowSystemProperties.override("gsm.sim.state_1", "ABSENT");
        org.robolectric.shadows.ShadowSystemProperties.override("gsm.sim.state_2", "READY,READY");
        org.robolectric.shadows.ShadowSystemProperties.override("gsm.sim.state", "READY");
        com.aldavan.finance.util.phone.SmartPhoneManager phone = com.aldavan.finance.util.phone.SmartPhoneManager.getDefault(app);
        assertFalse(phone.isSimReady(1));
        assertTrue(phone.isSimReady(2));
    }
}
