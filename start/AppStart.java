/*
 * Walks the app screen by screen. Each time the app starts an activity, it builds that activity,
 * then pauses and stops the one before it. After waitQuiet, show prints the texts that collect
 * finds and draws the screen to a PNG. The walk ends after four seconds in which no activity is
 * started.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldavan.finance.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the backend stand-in and the app in Robolectric from its launcher activity,
 * starts each activity the app asks for as the system would, and for each screen prints its title
 * and visible texts and saves a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        backend.BackendServer.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        ActivityController<? extends Activity> current = Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        int screen = 0;
        show(current.get(), screen++);
        long quietSince = System.currentTimeMillis();
        // Every new screen resets quietSince, so a chain of screens that keep starting others
        // keeps the loop going.
        while (System.currentTimeMillis() - quietSince < 4000) {
            // Idling runs the main looper's posted work, which is where startActivity calls reach
            // the application shadow's queue.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
                continue;
            }
            // Only explicit intents work here, because the class name comes from the intent's
            // component.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> previous = current;
            // The new activity is set up before the previous one is paused and stopped. The
            // previous one is destroyed only if it called finish(), so other activities stay
            // behind the new one.
            current = Robolectric.buildActivity(cls, next).setup();
            previous.pause().stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
            waitQuiet();
            show(current.get(), screen++);
            quietSince = System.currentTimeMillis();
        }
    }

    /** Lets the screen's requests answer before it is shown. */
    private static void waitQuiet() throws InterruptedException {
        // Forty rounds of idling and a 50 ms sleep give about two seconds for background replies
        // to post their results.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void show(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen " + n + ": " + activity.getClass().getSimpleName());
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println(texts);
        // Measuring and laying out at exactly 480 by 800 gives the decor view the size of the
        // bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example, the first screen is saved as 0-WelcomeActivity.png.
        File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png.getPath());
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit texts are TextViews too, so their texts are printed, but empty texts
        // are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("   ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
