package com.aldavan.finance;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against a freshly seeded backend stand-in, with the app's singletons cleared
 * so that no test sees another's application or stored state.
 */
@RunWith(AppHarness.Runner.class)
public abstract class AppHarness {
    protected Application app;

    /** Loads the backend stand-in outside the sandboxes, so tests of every graphics mode share one. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws org.junit.runners.model.InitializationError {
            super(testClass);
        }

        @Override
        protected org.robolectric.internal.bytecode.InstrumentationConfiguration createClassLoaderConfig(
                org.junit.runners.model.FrameworkMethod method) {
            return new org.robolectric.internal.bytecode.InstrumentationConfiguration.Builder(
                    super.createClassLoaderConfig(method)).doNotAcquirePackage("backend").build();
        }
    }

    @Before
    public void freshApp() throws Exception {
        backend.BackendServer.start();
        for (String name : new String[] {"util.common.Sto", "util.net.NetData", "util.task.TaskMgr",
                "util.pdown.DownloadUtil", "util.net.PudcInfoManager", "util.phone.Phone",
                "util.app.SelfApp", "library.Umeng", "library.UmengShare"}) {
            Class<?> c = Class.forName("com.aldavan.finance." + name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    if (f.getType() == c) {
                        f.set(null, null);
                    } else if (f.get(null) instanceof Map) {
                        ((Map<?, ?>) f.get(null)).clear();
                    }
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        // Bound now, so that a late answer from an earlier test finds them on this application.
        com.aldavan.finance.util.common.Sto.getInstance(app);
        com.aldavan.finance.util.task.TaskMgr.getInstance(app);
    }

    /** Runs the main looper until the condition holds, as the app's requests answer. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the app to ask for an activity and returns that request. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for a toast and returns its text. */
    protected static String toast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs a seeded user in through NetData.login and waits for the server's yes. */
    protected void loginAs(String phone, String pwd) {
        int[] code = {0};
        com.aldavan.finance.util.net.NetData.getInstance().login(app, phone, pwd, (c, r, e) -> code[0] = c);
        waitFor(() -> code[0] == 1);
    }
}
