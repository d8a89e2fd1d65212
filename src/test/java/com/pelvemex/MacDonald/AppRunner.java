/*
 * Starts one activity under Robolectric after registering each declared service that is not an
 * IntentService as the answer to bindService, so the screen binds real instances during its setup.
 * It then runs five rounds that start every queued IntentService, run its worker looper and idle
 * the main looper, letting broadcasts and posted work settle. Finally it walks the window's view
 * tree depth-first to print visible texts and draws the decor view into a PNG.
 */
package com.pelvemex.MacDonald;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a person would tap it: the launcher screen, or the
 * activity named by -Dactivity=Name. Runs the services the screen starts, then prints the texts
 * the screen shows and saves a screenshot under target/. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // The name is looked up in this test class's package and also names the screenshot file.
        String name = System.getProperty("activity", "MainActivity");
        // The host binds the app's bound services for real.
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            Class<? extends Service> service = Class.forName(info.name).asSubclass(Service.class);
            // IntentServices are not bound here; they are started by the screen and run in the
            // loop below.
            if (!IntentService.class.isAssignableFrom(service)) {
                Intent intent = new Intent(app, service);
                // Each service is created and bound once; the same binder is registered for every
                // action below, so every bind intent reaches this one instance.
                android.os.IBinder binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
                // null matches a bind intent without an action; the others get the package name in
                // front, as in package + ".audio.action.START".
                for (String action : new String[] {null, "audio.action.START", "audio.action.PLAY", "AudioCache.action.START"}) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                            action == null ? null : app.getPackageName() + "." + action, null, app, service),
                            intent.getComponent(), binder);
                }
            }
        }
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        // TRACK_INDEX 0 lets a screen that reads a track index open the first item.
        Activity activity = Robolectric.buildActivity(type, new Intent().putExtra("TRACK_INDEX", 0))
                .setup().get();
        // Work run in one round can start further services or post more main-looper tasks, so a
        // fixed five rounds bounds the wait.
        for (int round = 0; round < 5; round++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> service = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(service)) {
                    // startCommand only queues the intent; idling the worker looper, reached
                    // through IntentService's private field, runs onHandleIntent before moving on.
                    Service instance = Robolectric.buildService(service, started).create().startCommand(0, 1).get();
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(instance)).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        print(root);
        // A width or height of 0, as for a view that was never laid out, becomes 1 so the bitmap
        // can be created.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist there.
        File file = new File("target", "screenshot-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so only shown strings are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
