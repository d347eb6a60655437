package com.peldeto.sa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.example.marque.DeployApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, in its host here, Robolectric: the application from the manifest
 * (which starts SmartAppService), then the launcher activity, then each screen that the previous one
 * opens. It prints the class of each screen and writes a PNG of it under target/screens/.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * The deploy API is its stand-in of stubs/: add -Dsa.deployed=US (country codes, comma-separated) to
 * have it answer that the companion app is deployed there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final int MAX_SCREENS = 6;

    @Test
    public void start() throws Exception {
        System.setProperty("sa.deploy.url",
                new DeployApiServer(0, System.getProperty("sa.deployed", "").split(",")).url());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            settle();
            System.out.println("Screen " + screen + ": " + activityClass.getName());
            shoot(activity.getWindow().getDecorView(), screen + "-" + activityClass.getSimpleName());
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null && activity instanceof FragmentActivity) {
                for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                        Dialog dialog = ((DialogFragment) fragment).getDialog();
                        System.out.println("Dialog on it: " + fragment.getClass().getName());
                        shoot(dialog.getWindow().getDecorView(), screen + "-" + fragment.getClass().getSimpleName());
                    }
                }
            }
            if (intent != null && intent.getComponent() == null) {
                System.out.println("It asks another app for: " + intent);
                intent = null;
            }
        }
    }

    /** Lets the screens' own threads (the splash waits two seconds) post their work, then runs it. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void shoot(View view, String name) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getPath());
    }
}
