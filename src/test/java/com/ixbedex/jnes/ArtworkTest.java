/*
 * Checks that discovery fetches cover art through the JVM HTTP proxy settings, stores it
 * base64-encoded in the "restlet-cache" preferences under the ROM's CRC, and shows it in the grid.
 * ArtworkServer is started on the cover folder. The test then ages the ".checked" stamp and
 * refreshes twice: first against an unchanged modification time, then against a bare server that
 * sends no Last-Modified header.
 */
package com.ixbedex.jnes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import artwork.ArtworkServer;
import com.google.android.vending.licensing.util.Base64;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Cover art from the artwork stand-in, reached through the proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkTest {
    /**
     * Builds the grid row for a position and returns its cover bitmap's width: 8 means the fetched
     * cover, 64 the default cartridge icon.
     */
    private static int coverWidth(MainActivity activity, int position) {
        GameAdapter adapter = (GameAdapter) ((android.widget.GridView) activity.findViewById(R.id.gameview)).getAdapter();
        ImageView cover = adapter.getView(position, null, null).findViewById(R.id.coverImage);
        return ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void coversAreCachedAndShownAndStaleOnesAskedAgainWithIfModifiedSince() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        File zelda = TestRoms.write(new File(sd, "Zelda.nes"), TestRoms.rom());
        byte[] other = TestRoms.rom();
        // One changed byte gives the second ROM a different CRC, so only the first matches a cover
        // file.
        other[100] = 1;
        TestRoms.write(new File(sd, "Metroid.nes"), other);
        // The CRC as eight lowercase hex digits, e.g. 0x1a2b becomes "00001a2b"; it names the
        // cover file and prefixes every cache key.
        String key = String.format("%08x", new GameBrowseItem(zelda.getPath()).crc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        File cover = TestRoms.write(new File(sd.getParentFile(), "covers/" + key), png.toByteArray());

        // Port 0 lets the system pick a free port; the proxy properties send the app's plain HTTP
        // requests to that server whatever host they name.
        HttpServer server = ArtworkServer.start(0, cover.getParentFile());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            MainActivity activity = BrowserTest.start(Robolectric.buildActivity(MainActivity.class));
            SharedPreferences cache = activity.getSharedPreferences("restlet-cache", 0);
            String artwork = cache.getString(key + ".artwork", null);
            // The cached entry must decode to exactly the served PNG bytes.
            assertArrayEquals(png.toByteArray(), Base64.decode(artwork));
            // Metroid has no cover and keeps the cartridge icon
            assertEquals(64, coverWidth(activity, 0));
            // Title order puts the coverless game first, so the covered one sits at position 1.
            assertEquals(8, coverWidth(activity, 1));

            // a stamp older than its period asks again; the file changed but not its time, so 304
            cache.edit().putString(key + ".checked", "01-01-2020").commit();
            // Restoring the old modification time keeps Last-Modified the same, so the cached
            // bytes are expected unchanged and the stamp reset to today in dd-MM-yyyy form.
            long time = cover.lastModified();
            TestRoms.write(cover, new byte[] { 1, 2, 3 }).setLastModified(time);
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            BrowserTest.awaitDiscovery(activity);
            assertEquals(artwork, cache.getString(key + ".artwork", null));
            assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), cache.getString(key + ".checked", null));

            // a cover sent without Last-Modified is kept, and no date is sent for it next time
            server.stop(0);
            // This handler answers every path with status 200 and three bytes, and adds no
            // Last-Modified header.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, 3);
                exchange.getResponseBody().write(new byte[] { 1, 2, 3 });
                exchange.close();
            });
            server.start();
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            cache.edit().putString(key + ".checked", "01-01-2020").commit();
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            BrowserTest.awaitDiscovery(activity);
            assertArrayEquals(new byte[] { 1, 2, 3 }, Base64.decode(cache.getString(key + ".artwork", null)));
            // With no Last-Modified header, no ".updated" entry should be stored for the cover.
            assertFalse(cache.contains(key + ".updated"));
        } finally {
            // Stops whichever server is current and clears the proxy host so later tests do not
            // inherit it.
            server.stop(0);
            System.clearProperty("http.proxyHost");
        }
    }
}
