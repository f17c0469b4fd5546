package com.talrivel.video.activities.launch;

import static com.talrivel.video.MainLooper.runFor;
import static com.talrivel.video.MainLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talrivel.video.R;
import com.talrivel.video.activities.main.MainActivity;
import com.talrivel.video.activities.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchActivityTest {

    private static final String[] STORAGE = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The app from its start, as Android starts it: the Application named in the manifest (made by
     * the host), then the LAUNCHER activity of the manifest, left to run on to the screen it opens.
     * It prints that screen's visible texts and writes a picture of it, start-screen.png, into the
     * build folder. The user allows the storage access the launch asks for.
     */
    @Test
    public void theAppStartsOnTheHomeScreen() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launch = start(launcher);

        Intent next = runUntil(() -> shadowOf(launch).getNextStartedActivity(), Duration.ofSeconds(20));
        Activity screen = start(next);
        runFor(Duration.ofSeconds(3));
        // A sliding page is pictured once it has come to rest. The slides' timer runs in real
        // time and the host draws no frames, so the window is drawn at each step, as a device
        // draws it, for a slide that has begun to move on.
        View window = screen.getWindow().getDecorView();
        runUntil(() -> {
            draw(window);
            return isAtRest(window);
        }, Duration.ofSeconds(10));

        List<String> texts = new ArrayList<>();
        collectVisibleTexts(window, texts);
        File png = new File(buildFolder(), "start-screen.png");
        writePicture(window, png);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        System.out.println("Picture: " + png.getAbsolutePath());

        assertTrue(screen instanceof MainActivity);
        assertTrue(texts.contains(app.getString(R.string.app_name)));
        assertTrue(launch.isFinishing());
    }

    /**
     * A link the launcher screen is opened with (a notification's) goes on to the home screen, and
     * the home screen opens even when the user refuses the storage access.
     */
    @Test
    public void theLaunchHandsItsLinkToTheHomeScreenWhateverThePermissionAnswer() {
        Uri link = Uri.parse("suggestion://?created=1500");
        Intent intent = new Intent(Intent.ACTION_VIEW, link)
                .setClass(app, LaunchActivity_.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Activity launch = start(intent);

        ShadowActivity.PermissionsRequest request = runUntil(() -> shadowOf(launch).getLastRequestedPermission(), Duration.ofSeconds(2));
        assertEquals(List.of(STORAGE), List.of(request.requestedPermissions));
        // The system's permission screen is the one screen opened while the user decides.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launch).getNextStartedActivity().getAction());
        runFor(Duration.ofSeconds(10));
        assertNull(shadowOf(launch).peekNextStartedActivity());

        launch.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent next = runUntil(() -> shadowOf(launch).getNextStartedActivity(), Duration.ofSeconds(20));

        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(link, next.getData());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse((next.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0);
        runFor(Duration.ofMillis(100));
        assertTrue(launch.isFinishing());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Activity start(Intent intent) {
        try {
            Class activityClass = Class.forName(intent.getComponent().getClassName());
            return (Activity) Robolectric.buildActivity(activityClass, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean isAtRest(View view) {
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            return pager.getScrollX() == pager.getCurrentItem() * pager.getWidth();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!isAtRest(group.getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void collectVisibleTexts(View view, List<String> texts) {
        // Hidden, transparent or scrolled out of the window (the slider's other pages): not seen.
        if (!view.isShown() || view.getAlpha() == 0f || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectVisibleTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void writePicture(View view, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The build folder: the one that holds the resource APK the build wrote for Robolectric.
     */
    private static File buildFolder() throws Exception {
        Properties config = new Properties();
        try (InputStream in = LaunchActivityTest.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }
}
