/*
 * Drives EmulationActivity through Robolectric on a test ROM written to external storage, and
 * checks it by reading the emulated program's RAM out of the running thread's save state. Each
 * test opens the screen with open(), which keeps the controller and activity in fields so that
 * ram(), screen() and touch() can act on them and close() can tear down a screen still alive.
 * Settings go into the MainActivity preferences before open(), and a test that reopens destroys
 * the previous screen first. In the RAM, $03 holds the pad bits, $04 the $4017 read and $07 a
 * frame counter, and resets() works out restarts from $05 and $06.
 */
package com.ixbedex.jnes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.google.android.vending.licensing.util.Base64;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The emulation screen's jobs, on a game started as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class EmulationTest {
    private File game;
    /**
     * Set by open(); close() uses both to destroy a screen the test left running.
     */
    private ActivityController<EmulationActivity> controller;
    private EmulationActivity activity;

    @Before
    public void rom() throws Exception {
        // Written again before each test; for this name the first test expects the title "Zelda ".
        game = TestRoms.write(new File(Environment.getExternalStorageDirectory(), "Zelda (U).nes"), TestRoms.rom());
    }

    @After
    public void close() {
        // Skipped when the test already destroyed its last screen itself, as the reopening tests
        // do.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static SharedPreferences settings() {
        // Same name as the app's settings and mode 0 (private), so values put here before open()
        // are the ones the new screen sees.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    private EmulationActivity open(String path) {
        // setup() runs create, start and resume, so the emulation thread is already running when
        // this returns.
        controller = Robolectric.buildActivity(EmulationActivity.class, new Intent().putExtra("request-game", path));
        return activity = controller.setup().get();
    }

    /** The program's RAM after a few frames; the emulation pauses while it is read. */
    private byte[] ram() throws Exception {
        // Lets frames run first, so the frame counter at $07 has moved between two calls.
        Thread.sleep(150);
        controller.pause();
        // TestRoms.ram finds the 64 RAM bytes in the state by the A5 5A C3 mark the program writes
        // at $00.
        byte[] ram = TestRoms.ram(activity.thread.saveState());
        controller.resume();
        return ram;
    }

    private int resets() throws Exception {
        // For example, with a power-on fill of 0x00, the first start leaves $06 at 1 and gives 1 -
        // 0 - 1 = 0; after one reset $06 is 2, giving 1.
        return TestRoms.resets(ram());
    }

    private View screen() {
        // The emulation view, the first child of the content frame; touches and the pad layout use
        // its size.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void touch(int action, float x, float y) {
        // Sent straight to the view, with down and event times 0 and no meta state.
        screen().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void opensNesAndZipGamesAndRunsFrames() throws Exception {
        open(game.getPath());
        assertEquals("Zelda ", activity.getTitle().toString());
        assertTrue(activity.thread.isRunning());
        // $07 counts NMIs, so two reads 150 ms apart differ only while frames run.
        byte frame = ram()[7];
        assertNotEquals(frame, ram()[7]);
        controller.pause().stop().destroy();

        // The same ROM inside a zip, under another entry name, must run too.
        open(TestRoms.zip(new File(game.getParent(), "Castle.zip"), "castle.nes", TestRoms.rom()).getPath());
        frame = ram()[7];
        assertNotEquals(frame, ram()[7]);
    }

    @Test
    public void unsupportedFilesShowADialogThatClosesTheScreen() throws Exception {
        // 100 zero bytes with no NES header, and a zip whose only entry is not a ROM; both must
        // end in the same dialog.
        File[] files = { TestRoms.write(new File(game.getParent(), "bad.nes"), new byte[100]),
                TestRoms.zip(new File(game.getParent(), "empty.zip"), "readme.txt", new byte[300]) };
        for (File file : files) {
            open(file.getPath());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("This game is unsupported at this time", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            BrowserTest.idle();
            assertTrue(activity.isFinishing());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void soundPlaysOnlyWhenEnabled() throws Exception {
        AtomicInteger bytes = new AtomicInteger();
        // Each buffer the AudioTrack shadow receives adds its length, so 0 means nothing was
        // written to any track.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
        open(game.getPath());
        // Only lets frames run; with default settings no audio may arrive.
        ram();
        assertEquals(0, bytes.get());
        controller.pause().stop().destroy();

        settings().edit().putBoolean("stereo-audio", true).commit();
        open(game.getPath());
        // the first AudioTrack loads slowly under Robolectric
        BrowserTest.await(() -> bytes.get() > 0);
        assertTrue(bytes.get() > 0);
    }

    @Test
    public void keysReachThePadAndReservedKeysGoToTheFramework() throws Exception {
        // Bound to pad A, bit 0 of $03; Right is bit 7, so A with Right reads 0x81 and Right alone
        // 0x80.
        settings().edit().putInt("player1-a", KeyEvent.KEYCODE_Z).commit();
        open(game.getPath());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_Z, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z)));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals((byte) 0x81, ram()[3]);
        activity.onKeyUp(KeyEvent.KEYCODE_Z, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z));
        // A reserved key returns false, which leaves it to the framework.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals((byte) 0x80, ram()[3]);
    }

    @Test
    public void turboPressesEveryOtherFrameAndAltBackCanBeBound() {
        // KeyBindings on its own with default bindings; each getState call counts as one frame,
        // and X turns A on for alternate calls, 8 of 16.
        KeyBindings keys = new KeyBindings();
        keys.setPressed(KeyEvent.KEYCODE_BUTTON_X, true);
        int pressed = 0;
        for (int frame = 0; frame < 16; ++frame) {
            pressed += keys.getState() & 0x01;
        }
        assertEquals(8, pressed);
        KeyEvent back = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        KeyEvent altBack = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, KeyEvent.META_ALT_ON);
        // Plain Back is kept for the framework, but Back with Alt held can be bound.
        assertTrue(KeyBindings.isReservedKey(KeyEvent.KEYCODE_BACK, back));
        assertFalse(KeyBindings.isReservedKey(KeyEvent.KEYCODE_BACK, altBack));
    }

    /** The buttons of a pad of this size laid out on the screen, in the order of their bits. */
    private List<Rect> padButtons(int size) {
        List<Rect> buttons = new ArrayList<>();
        VirtualGamepad pad = new VirtualGamepad(activity.getResources());
        pad.setSize(size);
        pad.layoutButtons(screen().getWidth(), screen().getHeight(), null);
        // The Canvas records each rect the pad draws instead of drawing it; copying keeps each
        // bound even if the passed Rect changes later.
        pad.draw(new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                buttons.add(new Rect(r));
            }
        });
        return buttons;
    }

    @Test
    public void touchPadPressesEachButtonAloneOnlyWhenEnabled() throws Exception {
        // Sizes 0 to 2, each on a fresh screen with the size written before open().
        for (int size = 0; size < 3; ++size) {
            settings().edit().putInt("vpad-size", size).commit();
            open(game.getPath());
            List<Rect> buttons = padButtons(size);
            for (int i = 0; i < buttons.size(); ++i) {
                float x = buttons.get(i).exactCenterX(), y = buttons.get(i).exactCenterY();
                touch(MotionEvent.ACTION_DOWN, x, y);
                // A touch at a button's centre must set only that button's bit, e.g. the third
                // button gives 1 << 2 = 0x04.
                assertEquals("size " + size + ", button " + i, (byte) (1 << i), ram()[3]);
                touch(MotionEvent.ACTION_UP, x, y);
            }
            // With every button released the pad reads 0.
            assertEquals(0, ram()[3]);
            controller.pause().stop().destroy();
        }

        // With the pad disabled, a touch on button 0's spot presses nothing.
        settings().edit().putBoolean("vpad-enable", false).commit();
        open(game.getPath());
        Rect a = padButtons(1).get(0);
        touch(MotionEvent.ACTION_DOWN, a.exactCenterX(), a.exactCenterY());
        assertEquals(0, ram()[3]);
    }

    @Test
    public void zapperTriggerFollowsTouchesOnTheScreen() throws Exception {
        // The on-screen pad is off, so the touch goes to the zapper and not to a pad button.
        settings().edit().putBoolean("zapper-enable", true).putBoolean("vpad-enable", false).commit();
        open(game.getPath());
        touch(MotionEvent.ACTION_DOWN, screen().getWidth() / 2f, 50);
        // Bit 4 of the $4017 read, copied to $04, follows the trigger: set while the finger is
        // down and clear after it lifts.
        assertEquals(0x10, ram()[4] & 0x10);
        touch(MotionEvent.ACTION_UP, screen().getWidth() / 2f, 50);
        assertEquals(0, ram()[4] & 0x10);
    }

    @Test
    public void slotChooserSetsTheSlot() {
        open(game.getPath());
        shadowOf(activity).clickMenuItem(R.id.menu_slot);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first item, the default slot, carries a tick after two spaces.
        assertEquals("Default  \u2713", shadowOf(dialog).getItems()[0].toString());
        // The list index is the slot number: item 2 sets slot 2.
        shadowOf(dialog).clickOnItem(2);
        assertEquals(2, activity.thread.slot);
    }

    @Test
    public void saveAndRestoreUseTheSlotFile() throws Exception {
        open(game.getPath());
        // Slot 3 saves next to the game as its path plus ".ss3", which does not exist yet, so
        // restore first reports no state.
        activity.thread.slot = 3;
        shadowOf(activity).clickMenuItem(R.id.menu_restore);
        assertEquals("No save state was found", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals("State saved", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(game.getPath() + ".ss3").isFile());
        shadowOf(activity).clickMenuItem(R.id.menu_reset);
        assertEquals(1, resets());
        shadowOf(activity).clickMenuItem(R.id.menu_restore);
        // Restoring the state saved before the reset brings the count back to 0, which shows the
        // file was loaded.
        assertEquals(0, resets());
    }

    @Test
    public void resetRestartsTheGame() throws Exception {
        open(game.getPath());
        // A fresh open counts as the first start, so there are no resets since power-on.
        assertEquals(0, resets());
        shadowOf(activity).clickMenuItem(R.id.menu_reset);
        assertEquals(1, resets());
    }

    @Test
    public void leavingAutoSavesAndOpeningResumesUnlessDisabled() throws Exception {
        open(game.getPath());
        shadowOf(activity).clickMenuItem(R.id.menu_reset);
        // The RAM read lets frames run after the reset, so the reset shows in the state saved on
        // destroy.
        resets();
        controller.pause().stop().destroy();
        // Destroying the screen stored an auto-save under the game's path.
        assertNotNull(activity.getSharedPreferences("auto-saves", 0).getString(game.getPath(), null));
        open(game.getPath());
        // Reopening resumes that state, so the reset is still counted.
        assertEquals(1, resets());
        controller.pause().stop().destroy();

        // the same state from a gzip writer that flushes, so empty blocks come before the end
        SharedPreferences saves = activity.getSharedPreferences("auto-saves", 0);
        // The stored string is Base64 of gzip data; the raw state is unpacked here so it can be
        // packed again.
        byte[] state = new GZIPInputStream(new ByteArrayInputStream(
                Base64.decode(saves.getString(game.getPath(), null)))).readAllBytes();
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        // With sync flush on, flush() byte-aligns the deflate stream, so each 00 00 00 FF FF
        // written straight into the buffer is an empty stored block between the data and the final
        // block from close().
        GZIPOutputStream out = new GZIPOutputStream(gzip, true);
        out.write(state);
        out.flush();
        for (int i = 0; i < 200; ++i) {
            gzip.write(new byte[] { 0, 0, 0, (byte) 0xff, (byte) 0xff });
        }
        out.close();
        saves.edit().putString(game.getPath(), Base64.encode(gzip.toByteArray())).commit();
        open(game.getPath());
        // The screen must still restore this stream and count 1 reset.
        assertEquals(1, resets());
        controller.pause().stop().destroy();

        settings().edit().putBoolean("auto-save", false).commit();
        open(game.getPath());
        // With auto-save off, the stored state is not used and the game starts with no resets.
        assertEquals(0, resets());
    }

    @Test
    public void rotationKeepsTheRunningState() throws Exception {
        // Auto-save is off, so after recreate the count can only come from state kept across the
        // recreation.
        settings().edit().putBoolean("auto-save", false).commit();
        open(game.getPath());
        shadowOf(activity).clickMenuItem(R.id.menu_reset);
        resets();
        // recreate() gives a new activity, so the field is replaced for ram() and close().
        activity = controller.recreate().get();
        byte[] ram = ram();
        assertEquals(1, TestRoms.resets(ram));
        // Frames still advance in the recreated screen.
        assertNotEquals(ram[7], ram()[7]);
    }
}
