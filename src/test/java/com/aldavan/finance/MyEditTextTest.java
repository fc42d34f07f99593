/*
 * Draws MyEditText into an offscreen bitmap under native graphics mode and samples one pixel near
 * its top left. It does this for the login screen's phone field with its default icon and for a
 * field built in code with the starticon attribute.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** MyEditText draws its icon, the default or the styleable's, at its top left. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyEditTextTest extends AppHarness {

    @Test
    public void drawsTheDefaultOrTheStyleableIconAtTheTopLeft() {
        LoginActivity login = start(LoginActivity.class);
        MyEditText phone = login.findViewById(R.id.login_phone);
        phone.setText("13800000001");
        assertEquals(0xff78909c, pixel(phone));
        MyEditText custom = new MyEditText(login, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.starticon, String.valueOf(R.drawable.guide1)).build());
        // A view built in code has no size until it is laid out; without this, getWidth and
        // getHeight are zero and Bitmap.createBitmap throws.
        custom.layout(0, 0, 300, 100);
        assertEquals(0xffef9a9a, pixel(custom));
    }

    private static int pixel(View field) {
        Bitmap b = Bitmap.createBitmap(field.getWidth(), field.getHeight(), Bitmap.Config.ARGB_8888);
        field.draw(new Canvas(b));
        // Pixel (12, 12) is taken as a point inside the icon, so the field must be at least 13
        // pixels wide and high.
        return b.getPixel(12, 12);
    }
}
