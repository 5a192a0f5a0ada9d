/*
 * Robolectric tests of MainActivity's game browser. They cover licence dialogs, card states, ROM
 * discovery and sorting, search, refresh, settings, rotation and launching the emulator. Shared
 * helpers start the activity, poll the main looper until discovery finishes, and feed the licence
 * listener an allow; ArtworkTest reuses start and awaitDiscovery. Each test starts with the card
 * mounted and HTTP proxied to a local port with nothing listening, so artwork requests fail
 * quickly.
 */
package com.ixbedex.jnes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The game browser's jobs, run from MainActivity behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Root of the shadowed external storage, where each test writes its ROM files.
     */
    private File sd;
    /**
     * Kept so a test can destroy or recreate the same activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void storage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sd = Environment.getExternalStorageDirectory();
        // artwork requests go to a port that refuses them
        try (ServerSocket closed = new ServerSocket(0)) {
            // Port 0 yields a free port; the socket closes when the block ends, leaving nothing
            // listening there.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    /**
     * Runs every task already queued on the main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the browser, waits for discovery and lets the licence check pass. */
    static MainActivity start(ActivityController<MainActivity> controller) throws Exception {
        // setup() drives the activity through create, start and resume.
        MainActivity activity = controller.setup().get();
        awaitDiscovery(activity);
        // The licence answer is fed straight to the listener; the idle lets the UI react to it.
        activity.licenseListener.allow(0x100);
        idle();
        return activity;
    }

    /** Lets the main looper run until the condition holds or five seconds pass. */
    static void await(java.util.function.BooleanSupplier condition) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds. It returns silently on timeout, so every
        // caller asserts the condition afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
            idle();
        }
    }

    static void awaitDiscovery(MainActivity activity) throws Exception {
        // Discovery counts as finished once the field is null.
        await(() -> activity.discovery == null);
        assertNull("discovery finished", activity.discovery);
    }

    private MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        return start(controller);
    }

    private File rom(String name) throws Exception {
        // TestRoms.rom() produces an image that discovery accepts, unlike the short files other
        // tests write.
        return TestRoms.write(new File(sd, name), TestRoms.rom());
    }

    private static GameAdapter adapter(MainActivity activity) {
        return (GameAdapter) ((GridView) activity.findViewById(R.id.gameview)).getAdapter();
    }

    private static String titles(MainActivity activity) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter(activity).getCount(); ++i) {
            GameBrowseItem item = adapter(activity).getItemAt(i);
            // Each item becomes "title/region", e.g. "Castle/EUR"; the trim drops the trailing
            // space a title keeps, seen as "Castle " in the grid row.
            s.append(item.title.trim()).append('/').append(item.region).append(' ');
        }
        return s.toString().trim();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void licenceRefusalShowsBuyAndQuitAndHidesTheGrid() throws Exception {
        // No allow is sent here, so the test expects the not-licensed dialog among those shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitDiscovery(activity);
        AlertDialog dialog = null;
        // Every shown dialog is searched, since the newest need not be the licence one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if ("Application not licensed".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                dialog = (AlertDialog) d;
            }
        }
        assertNotNull(dialog);
        assertEquals(View.GONE, activity.findViewById(R.id.gameview).getVisibility());
        assertEquals("Buy", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Buy should start a VIEW intent whose data ends with the app's id.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().endsWith("id=com.ixbedex.jnes"));
        // The other button should finish the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retryCodeChecksAgainAndErrorsShowTheirNumber() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitDiscovery(activity);
        // With this code the dialog should offer Retry, and pressing it should run the check
        // again.
        activity.licenseListener.dontAllow(291);
        idle();
        AlertDialog retry = latestAlert();
        assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        int shown = ShadowDialog.getShownDialogs().size();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the check ran again and was refused again
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Buy", latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // An application error should show its number, here "Application error: 3".
        activity.licenseListener.applicationError(3);
        idle();
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("Application error: 3"));
        // An allow after earlier refusals should still show and enable the grid.
        activity.licenseListener.allow(0x100);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gameview).getVisibility());
        assertTrue(activity.findViewById(R.id.gameview).isEnabled());
    }

    @Test
    public void unusableCardStatesShowTheirErrorAndSkipDiscovery() throws Exception {
        // Each of these card states should skip discovery, leave the grid without an adapter and
        // show the sdcard alert.
        String[] states = { Environment.MEDIA_CHECKING, Environment.MEDIA_NOFS, Environment.MEDIA_SHARED,
                Environment.MEDIA_UNMOUNTABLE, Environment.MEDIA_MOUNTED_READ_ONLY };
        for (String state : states) {
            ShadowEnvironment.setExternalStorageState(state);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            assertNull(state, activity.discovery);
            assertNull(state, adapter(activity));
            boolean shown = false;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                shown |= "Problem using sdcard".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
            }
            assertTrue(state, shown);
            // Clears shown dialogs so each state is checked only against its own alert.
            ShadowDialog.reset();
        }
    }

    @Test
    public void discoveryListsValidRomsSortedWithRegionsAndCachesFolders() throws Exception {
        // Inputs are a root ROM, a nested one and a zipped one, plus a 64-byte .nes, a 200-byte
        // zip entry, a ROM in a hidden folder and a ROM named .txt; only the first three should be
        // listed.
        rom("Zelda (U).nes");
        rom("games/deep/Castle (EU).nes");
        TestRoms.zip(new File(sd, "games/adventure (J).zip"), "adventure.nes", TestRoms.rom());
        TestRoms.write(new File(sd, "bad.nes"), new byte[64]);
        TestRoms.zip(new File(sd, "small.zip"), "small.nes", new byte[200]);
        rom(".hidden/Hidden.nes");
        rom("notes.txt");
        MainActivity activity = start();
        // Sorting ignores case, since plain code order would put "Castle" before "adventure". Tags
        // map (J) to JAP, (EU) to EUR and (U) to US, and are cut from the title.
        assertEquals("adventure/JAP Castle/EUR Zelda/US", titles(activity));
        // A zipped game keeps the zip file's path.
        assertEquals(new File(sd, "games/adventure (J).zip").getPath(), adapter(activity).getItemAt(0).path);
        // The folder list cached after discovery is expected to be just the card root.
        assertEquals(sd.getPath(), activity.getPreferences(0).getString("browser-directories", null));
        // The progress dialog must be closed once discovery ends.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // the grid row shows the title, the region and the cartridge icon
        View row = adapter(activity).getView(1, null, null);
        assertEquals("Castle ", ((TextView) row.findViewById(R.id.labelText)).getText().toString());
        assertEquals("EUR", ((TextView) row.findViewById(R.id.regionText)).getText().toString());
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.coverImage)).getDrawable());
    }

    @Test
    public void emptyCardSaysNoGamesFoundAndFailuresShowAnError() throws Exception {
        start();
        // An empty card should end with the "No games found" alert.
        assertEquals("No games found", String.valueOf(shadowOf(latestAlert()).getTitle()));
        // Destroyed before a second activity is built from fresh.
        controller.destroy();

        // a cached folder list that is not text makes discovery fail
        controller = Robolectric.buildActivity(MainActivity.class);
        // An int stored under a key discovery reads as a string should throw ClassCastException,
        // whose name must appear in the error alert.
        controller.get().getPreferences(0).edit().putInt("browser-directories", 1).commit();
        controller.setup();
        // Discovery fails off the main thread, so the alert is polled for.
        await(() -> "An error occurred".equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        assertEquals("An error occurred", String.valueOf(shadowOf(latestAlert()).getTitle()));
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("ClassCastException"));
    }

    @Test
    public void backOnTheProgressDialogStopsTheArtworkPass() throws Exception {
        rom("One.nes");
        rom("Two.nes");
        // A listening socket replaces the refusing port, so the first artwork request stays open
        // until answered.
        try (ServerSocket artwork = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(artwork.getLocalPort()));
            controller = Robolectric.buildActivity(MainActivity.class);
            MainActivity activity = controller.setup().get();
            // Taken while discovery is still running.
            android.app.ProgressDialog progress = activity.discovery.progressDialog;
            // accept blocks until discovery sends its first artwork request.
            try (Socket first = artwork.accept()) {
                // the first game's request is open: press back, then let it end with 404
                new Thread(() -> {
                    try {
                        // The 300 ms delay keeps that request open while back is pressed on the
                        // dialog.
                        Thread.sleep(300);
                        first.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }).start();
                progress.onBackPressed();
                idle();
            }
            awaitDiscovery(activity);
            // Waits 500 ms for a second connection; the timeout is the pass, since back should
            // stop the remaining artwork requests.
            artwork.setSoTimeout(500);
            try (Socket second = artwork.accept()) {
                fail("the second game was asked after back");
            } catch (java.net.SocketTimeoutException expected) {
            }
            // Stopping the artwork pass must still list both games.
            assertEquals(2, adapter(activity).getCount());
        }
    }

    @Test
    public void searchTogglesTheBoxAndFiltersTheGrid() throws Exception {
        rom("Zelda (U).nes");
        rom("Metroid.nes");
        MainActivity activity = start();
        EditText box = activity.findViewById(R.id.myFilter);
        // The filter box starts hidden; the search item shows it, and onSearchRequested hides it
        // again and returns false.
        assertEquals(View.GONE, box.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertFalse(activity.onSearchRequested());
        assertEquals(View.GONE, box.getVisibility());
        // Upper-case text should still match; filtering lands later, so the count is polled.
        box.setText("ZEL");
        awaitCount(activity, 1);
        assertEquals("Zelda/US", titles(activity));
        box.setText("");
        awaitCount(activity, 2);
    }

    private static void awaitCount(MainActivity activity, int count) throws Exception {
        await(() -> adapter(activity).getCount() == count);
        assertEquals(count, adapter(activity).getCount());
    }

    @Test
    public void refreshRescansTheCard() throws Exception {
        rom("Zelda.nes");
        MainActivity activity = start();
        // Added after the first scan, in a new subfolder.
        rom("later/Metroid.nes");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        awaitDiscovery(activity);
        // Names without a region tag get region Unknown.
        assertEquals("Metroid/Unknown Zelda/Unknown", titles(activity));
    }

    @Test
    public void exitFinishes() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsAreSavedOnCancelAndKeysCanBeRemapped() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox sound = dialog.findViewById(R.id.stereoAudioCheckBox);
        CheckBox vpad = dialog.findViewById(R.id.vpadEnableCheckBox);
        // Defaults: sound off, pad on.
        assertFalse(sound.isChecked());
        assertTrue(vpad.isChecked());
        sound.setChecked(true);
        vpad.setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.zapperEnableCheckBox)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.filterEnableCheckBox)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.autoSaveCheckBox)).setChecked(false);
        ((Spinner) dialog.findViewById(R.id.vpadSpinner)).setSelection(2);

        ((android.widget.TabHost) dialog.findViewById(R.id.tabhost)).setCurrentTab(1);
        ListView keys = dialog.findViewById(R.id.listView1);
        idle();
        keys.requestFocus();
        // Tapping row 0 should leave it waiting for a key.
        keys.performItemClick(null, 0, 0);
        assertTrue(((KeyMapping) keys.getAdapter().getItem(0)).waitingForKey);
        // reserved keys are left to the framework
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(((KeyMapping) keys.getAdapter().getItem(0)).waitingForKey);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
        assertEquals("W", ((KeyMapping) keys.getAdapter().getItem(0)).getKeyName());
        // Cancelling should still save; the values are read back through a new EmulatorSettings
        // and the preferences.
        dialog.cancel();
        idle();

        EmulatorSettings saved = new EmulatorSettings(activity);
        assertTrue(saved.stereoAudio && saved.zapperEnable);
        assertFalse(saved.vpadEnable || saved.filterEnable || saved.autoSave);
        assertEquals(2, saved.vpadSize);
        // Row 0 is stored as player 1's Up key.
        assertEquals(KeyEvent.KEYCODE_W, activity.getPreferences(0).getInt("player1-up", 0));

        // the button puts the default keys back
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // The dialog's button1 then restores the default bindings.
        dialog = ShadowDialog.getLatestDialog();
        ((Button) dialog.findViewById(R.id.button1)).performClick();
        dialog.cancel();
        idle();
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, activity.getPreferences(0).getInt("player1-up", 0));
    }

    @Test
    public void rotationKeepsTheWholeListAndScrollWithoutRescanning() throws Exception {
        rom("Zelda (U).nes");
        rom("Metroid.nes");
        // rotated before discovery has listed anything (the card was shared): it runs then
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Recreated once the card is mounted, the new activity should run the discovery the first
        // one skipped.
        MainActivity activity = controller.recreate().get();
        awaitDiscovery(activity);
        activity.licenseListener.allow(0x100);
        idle();
        ((EditText) activity.findViewById(R.id.myFilter)).setText("zel");
        awaitCount(activity, 1);
        // Filter and scroll are set so recreation can be checked against them.
        activity.findViewById(R.id.gameview).setScrollY(7);
        // Added after discovery, so clearing the filter later would give three games if recreation
        // rescanned, not two.
        rom("Castle.nes");
        activity = controller.recreate().get();
        idle();
        // The recreated activity should start no discovery and keep the scroll offset.
        assertNull(activity.discovery);
        assertEquals(7, activity.findViewById(R.id.gameview).getScrollY());
        ((EditText) activity.findViewById(R.id.myFilter)).setText("");
        awaitCount(activity, 2);
    }

    @Test
    public void tappingAGameStartsTheEmulatorOrReportsAMissingFile() throws Exception {
        File zelda = rom("Zelda.nes");
        rom("Metroid.nes");
        MainActivity activity = start();
        GridView grid = activity.findViewById(R.id.gameview);
        // Position 1 holds the first ROM written, which sorts second.
        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmulationActivity.class.getName(), intent.getComponent().getClassName());
        // The game path travels in the "request-game" extra.
        assertEquals(zelda.getPath(), intent.getStringExtra("request-game"));

        // With its file deleted, tapping the same item should start nothing and show "Unable to
        // load".
        zelda.delete();
        grid.performItemClick(null, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Unable to load", String.valueOf(shadowOf(latestAlert()).getTitle()));
    }
}
