/*
 * Runs with native graphics so bitmaps hold real pixels. Logging in the second seeded user makes
 * the app fetch, scale and upload a head image; the test polls the backend for the stored PNG and
 * compares its size and one pixel with the image shown on the mine tab.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.aldavan.finance.util.net.NetData;
import com.aldavan.finance.util.net.NetUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** A login naming headImgUrl downloads the image, shows it on the mine tab and uploads it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeadImageTest extends AppHarness {

    @Test
    public void loginHeadImageIsShownOnTheMineTabAndStoredByTheServer() {
        // The expected pixel: alpha forced to 0xff over the low 24 bits of the string's hashCode.
        int colour = 0xff000000 | ("head10002".hashCode() & 0xffffff);
        NetData.getInstance().login(app, "13800000002", "654321", (c, r, e) -> { });
        byte[][] up = new byte[1][];
        // Returns null until the upload exists, so the condition is polled.
        waitFor(() -> (up[0] = NetUtils.httpGetter("http://app.example:8006/client/head/10002.png")) != null);
        Bitmap stored = BitmapFactory.decodeByteArray(up[0], 0, up[0].length);
        assertEquals(NetData.ICONSIZE, stored.getWidth());
        // Pixel (20, 20) lies inside the image whatever its crop, so one read stands for the whole
        // colour.
        assertEquals(colour, stored.getPixel(20, 20));
        ImageView head = start(MainActivity.class).findViewById(R.id.we_top_login);
        assertEquals(colour, ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(20, 20));
    }
}
