package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import com.dorvavo.magclonerreader.downloaders.IssueDownloadService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import storeserver.StoreServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the replacement store server, points the app at it and
 * launches the home that the manifest's launcher opens (the launcher of the build its Maven profile
 * picks) under Robolectric, which stands in for the device. The licence stand-in refuses, so where the activity has
 * loadIssues(boolean, boolean) it is then called the way a licence pass would call it. Prints
 * the texts on screen, and those of a dialog over it, and writes target/screenshot-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StoreServer server = StoreServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("store_server_url", server.url()).commit();
        // the host's part: the download service runs, and binding it hands over its binder
        IssueDownloadService2 service = Robolectric.setupService(IssueDownloadService2.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IssueDownloadService2.class), service.onBind(null));
        // the launcher of this build's manifest: an alias of the build's home
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo launcher = packages.getActivityInfo(packages.getLaunchIntentForPackage(
                RuntimeEnvironment.getApplication().getPackageName()).getComponent(), 0);
        Class<? extends Activity> type = Class.forName(launcher.targetActivity != null ? launcher.targetActivity
                : launcher.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        settle();
        try {
            Method loadIssues = type.getMethod("loadIssues", boolean.class, boolean.class);
            loadIssues.invoke(activity, false, true);
            settle();
        } catch (NoSuchMethodException e) {
            // nothing stands behind a licence check in this activity
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + " shows:");
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== over it, a dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/screenshot-" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
        server.stop();
    }

    /** Runs the main looper until it has had nothing to do for a second, or 15 seconds passed. */
    private static void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1000) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
