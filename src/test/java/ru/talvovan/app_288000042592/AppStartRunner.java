package ru.talvovan.app_288000042592;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a launcher would (the Application from the manifest, then the launcher
 * activity), prints the screen's visible texts and writes its screenshot to target/screenshots/.
 * The app's server is the stand-in server (stubs/server), started here; base_url points at it.
 * Run it with: mvn -B test -Dtest=AppStartRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartRunner {
    @Test
    public void start() throws Exception {
        server.StandInServer standIn = new server.StandInServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("App_Settings_Prefs_File", android.content.Context.MODE_PRIVATE)
                .edit().putString("base_url", standIn.baseUrl()).commit();
        System.out.println("Stand-in server: " + standIn.baseUrl());
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        for (String text : TestUi.texts(root)) {
            if (!text.isEmpty()) texts.append("\n  ").append(text);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":" + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        standIn.stop();
    }

    /** Starts the manifest's launcher activity with the launcher's intent. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
