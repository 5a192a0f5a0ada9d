/*
 * Starts MainActivity as a launcher would, with the SD card filled from the roms folder, and waits
 * for BrowserTest.awaitDiscovery. It then draws the window and each dialog still showing into one
 * bitmap and writes it as a PNG. Native graphics mode lets draw() produce real pixels.
 */
package com.ixbedex.jnes;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (see README): runs MainActivity as the launcher does, with the SD card holding
 * the files of the folder -Droms names, and saves the screen with its dialogs as the PNG -Dscreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Set before the copy and the launch, so the app finds the card mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Defaults to "roms" in the working directory; if that is not a folder, nothing is copied.
        Path roms = new File(System.getProperty("roms", "roms")).toPath();
        Path sd = Environment.getExternalStorageDirectory().toPath();
        if (Files.isDirectory(roms)) {
            try (Stream<Path> files = Files.walk(roms)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    // Keeps each file's path under the folder, e.g. roms/nes/a.nes becomes
                    // nes/a.nes on the card; Files.copy throws if that copy already exists.
                    Path copy = sd.resolve(roms.relativize(file));
                    if (Files.isRegularFile(file)) {
                        Files.createDirectories(copy.getParent());
                        Files.copy(file, copy);
                    }
                }
            }
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        BrowserTest.awaitDiscovery(activity);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the shot covers the whole window.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                canvas.save();
                // Centres each dialog, e.g. a 600 by 400 dialog on a 1080 by 1920 shot is drawn at
                // (240, 760); restore undoes the shift before the next one.
                canvas.translate((shot.getWidth() - view.getWidth()) / 2f, (shot.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }
        // Defaults to target/screen.png; PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
