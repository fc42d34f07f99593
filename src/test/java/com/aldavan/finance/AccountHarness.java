package com.aldavan.finance;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.aldavan.finance.util.net.NetData;

import org.robolectric.shadows.ShadowToast;

/** Screen steps shared by the start-up and account tests. */
abstract class AccountHarness extends AppHarness {
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the next toast, local or after the server's answer. */
    static String tap(Activity a, int id) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        return toast();
    }

    /** Clicks the view and starts the activity it asks for, as the system would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Activity from, int id) {
        from.findViewById(id).performClick();
        Intent it = nextStarted();
        try {
            return start((Class<T>) Class.forName(it.getComponent().getClassName()), it);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    String register() {
        NetData.getInstance().tryRegister(app, null);
        waitFor(() -> NetData.getInstance().getUid(app) != null);
        return NetData.getInstance().getUid(app);
    }

    int login(String phone, String pwd) {
        Integer[] code = {null};
        NetData.getInstance().login(app, phone, pwd, (c, r, e) -> code[0] = c);
        waitFor(() -> code[0] != null);
        return code[0];
    }

    String started() {
        return nextStarted().getComponent().getClassName();
    }
}
