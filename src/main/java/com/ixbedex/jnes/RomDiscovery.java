/*
 * Finds NES ROMs on external storage and caches artwork for them. startDiscovery shows a
 * cancelable progress dialog, optionally clears cached state, and starts a DiscoveryThread that
 * calls discoverGames. That method scans directories recursively, sorts the items by title and
 * saves the directories holding them. It then fetches artwork per CRC into the restlet-cache
 * preferences and posts nextAction. stopDiscovery sets a volatile flag checked by every scan and
 * download loop.
 */
package com.ixbedex.jnes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("rawtypes")
public class RomDiscovery {
    private final String tag = "RomDiscovery";

    /**
     * Created by startDiscovery. DiscoveryThread nulls it when a run ends, so readers on other
     * threads check for null.
     */
    ProgressDialog progressDialog;
	Thread discoveryThread;
	/**
	 * Volatile, so the value set by stopDiscovery on the UI thread is seen by the discovery
	 * thread's loops.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * Set from the sorted list before the artwork refresh starts; stays null until a run gets that
	 * far.
	 */
	private GameBrowseItem[] games;
	
	public RomDiscovery() {
	}

	/**
	 * A plain .nes file gives an item when its header matches. A zip is judged by its first
	 * non-directory .nes entry over 256 bytes, and that entry alone decides: a bad header there
	 * gives null even if a later entry is valid. Zip items carry the entry's CRC. I/O and zip
	 * errors are swallowed and give null.
	 */
	private GameBrowseItem createItem(final String path, final String ext) {
		ZipFile zipFile = null;
		InputStream in = null;

		try {
			if (ext.equalsIgnoreCase(".zip")) {
				zipFile = new ZipFile(path);
				Enumeration entries = zipFile.entries();
				while(entries.hasMoreElements() && !this.stopRequested) {
					ZipEntry entry = (ZipEntry)entries.nextElement();
					// getSize is -1 when the size is unknown, so such entries are skipped along
					// with those of 256 bytes or less.
					if (!entry.isDirectory() && entry.getSize() > 256) {
				        int dot = entry.getName().lastIndexOf(".");    
				        if (dot > 0) {
				        	String entryExt = entry.getName().substring(dot);
					        if (entryExt.equalsIgnoreCase(".nes")) {
								long crc = entry.getCrc();
								in = zipFile.getInputStream(entry);
								boolean isNesFile = isNesRom(in);
								in.close();
								zipFile.close();
								
								/* only create a game browse item for valid NES files */
				            	return isNesFile ? new GameBrowseItem(path, crc) : null;
							}
				        }
					}
				}
				zipFile.close();
			} else if (ext.equalsIgnoreCase(".nes")) {
				in = new FileInputStream(path);
				boolean isNesFile = isNesRom(in);
				in.close();
				
				/* only create a game browse item for valid NES files */
            	return isNesFile ? new GameBrowseItem(path) : null;
			}
		} catch (ZipException e) {
		} catch (IOException e) {
		}

		return null;
	}

	/**
	 * Returns data only for a 200 response with a known length that is read in full. A 304 Not
	 * Modified, other statuses and short bodies give null. A 500, 501 or 503 throws, and
	 * refreshArtwork catches that outside its loop, ending the whole refresh.
	 */
	private ArtworkData downloadArtwork(AndroidHttpClient client, String urlFormat, long crc, String lastModified) throws IOException {
		final String url = String.format(urlFormat, crc);
		InputStream content = null;
		try {
			HttpGet getRequest = new HttpGet(url);
			if (lastModified != null && lastModified != "") {
				getRequest.addHeader("If-Modified-Since", lastModified);
			}
			final HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			final HttpEntity entity = response.getEntity();

			if (statusCode == HttpStatus.SC_OK) {
				long length = (entity != null) ? entity.getContentLength() : -1;
				// An unknown length (-1) or one too big for a byte array gives null without
				// reading the body.
				if (length >= 0 && length <= Integer.MAX_VALUE) {
					content = entity.getContent();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					long remaining = length;
					while (remaining > 0) {
						int n = content.read(buffer, 0, (int) Math.min(buffer.length, remaining));
						if (n == -1) {
							break;
						} else {
							out.write(buffer, 0, n);
							remaining -= n;
						}
					}
					// An early end of stream leaves remaining above zero, so a truncated body
					// gives null instead of partial artwork.
					if (remaining == 0) {
						Header  hdr = response.getFirstHeader("Last-Modified");
						ArtworkData artwork = new ArtworkData();
						artwork.data = out.toByteArray();
						// A Last-Modified header is cached and sent back next time as
						// If-Modified-Since; without one no date is kept.
						artwork.lastModified = (hdr != null) ? hdr.getValue() : null;
						return artwork;
					}
				}
				return null;
			}

			/* drain the body of any other response */
			if (entity != null) {
				content = entity.getContent();
				while (content.read() != -1); 
			}

			switch (statusCode) {
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			case HttpStatus.SC_NOT_IMPLEMENTED:
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
				throw new IOException("Halting artwork download server returned HTTP 500");
			}
			return null;
		} finally {
			if (content != null) {
				content.close();
			}
		}
	}

	/**
	 * Puts the delimiter only between items: ["/a", "/b"] gives "/a,/b", and an empty collection
	 * gives "".
	 */
	private static String join(Collection<String> s, String delimiter) {
	    StringBuilder builder = new StringBuilder();
	    Iterator<String> iter = s.iterator();
	    while (iter.hasNext()) {
	        builder.append(iter.next());
	        if (!iter.hasNext()) {
	          break;                  
	        }
	        builder.append(delimiter);
	    }
	    return builder.toString();
	}

	/**
	 * Depth-first walk that adds an item per supported file. Hidden files are skipped, and so are
	 * hidden directories together with everything under them.
	 */
	private void scanDirectory(File dir, ArrayList games) {
		/* is this a real directory ? */
		File[] files = dir.listFiles();
		
		if (files == null)
			return;
		
		/* filter on extensions that are supported */
		for (int i = 0; i < files.length; i++) {
			if (this.stopRequested) {
				return;
			}
        	if (files[i].isDirectory()) {
        		if (files[i].isHidden() == false) {
        			scanDirectory(files[i], games);
        		}
        	} else if (files[i].isHidden() == false) {
		        int dot = files[i].getName().lastIndexOf(".");
        	    if (dot > 0) {
        	    	 String ext = files[i].getName().substring(dot);
        	    	 if (ext.equalsIgnoreCase(".zip") || ext.equalsIgnoreCase(".nes")) {
        	    		 GameBrowseItem item = createItem(files[i].getAbsolutePath(), ext);
        	    		 if (item != null) {
        	    			 games.add(item);
        	    		 }
        	    	 }
        	    }
        	}
        }
	}

	/**
	 * Runs on DiscoveryThread, which reports any exception. A stop during scanning returns before
	 * games is set or nextAction runs. A stop during the artwork refresh only ends that loop, so
	 * nextAction still runs with the found list.
	 */
	void discoverGames(Activity activity, Runnable nextAction) throws PackageManager.NameNotFoundException, Base64DecoderException {
		ArrayList games = new ArrayList();
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		String prefDirectories = prefs.getString("browser-directories", "");
		String[] dirs;
		
		// With the default empty string, the external storage root (when mounted) and
		// /mnt/extSdCard (when it is a directory) are searched. Otherwise the comma-separated list
		// from saveDirectories is used.
		if (prefDirectories == "") {
			ArrayList<String> dirlist = new ArrayList<String>();
			String state = Environment.getExternalStorageState();
			if (state.contentEquals(Environment.MEDIA_MOUNTED) || state.contentEquals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				File root = Environment.getExternalStorageDirectory();
				dirlist.add(root.getPath());
			} else {
				Logger.log(tag, "Storage is currently unavailable: %s", state);
			}
			File sdcard = new File("/mnt/extSdCard");
			if (sdcard.isDirectory()) {
				dirlist.add(sdcard.getPath());
			}

			dirs = new String[dirlist.size()];
			dirlist.toArray(dirs);
		} else {
			dirs = prefDirectories.split(",");
			Logger.log(tag, "Using cached directories: %d", dirs.length);
		}
		for (String name : dirs) {
			File root = new File(name);
			Logger.log(tag, "Searching for games: %s", name);
			scanDirectory(root, games);
			if (this.stopRequested) {
				return;
			}
		}
		Logger.log(tag, "Found %d games", games.size());
		Collections.sort(games, new GameNameComparator(this));

		activity.runOnUiThread(new ProgressMessageRunnable(this));
		// Saved before the artwork refresh, so the directory cache survives a stopped or failed
		// refresh.
		saveDirectories(activity, games);
		this.games = new GameBrowseItem[games.size()];
		games.toArray(this.games);

		this.refreshArtwork(activity, games);

		activity.runOnUiThread(nextAction);
	}

	/**
	 * Null or empty games writes a null value. Otherwise the unique parent directories are sorted,
	 * and any directory under one already kept is dropped, since scanDirectory recursion still
	 * covers it. Example: /s/a, /s/a/x and /s/ab sort in that order, /s/a/x is dropped, and
	 * "/s/a,/s/ab" is stored.
	 */
	private static void saveDirectories(Activity activity, ArrayList games) {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();

		ArrayList dirs = new ArrayList();
		if (games == null || games.size() <= 0) {
			e.putString("browser-directories", null);
		} else {
			ArrayList unique = new ArrayList();
			Iterator iter = games.iterator();

			while (iter.hasNext()) {
				GameBrowseItem item = (GameBrowseItem) iter.next();
				File f = new File(item.path);
				String parent = f.getParent();
				if (!unique.contains(parent))
					unique.add(parent);
			}
			
			// Sorting places each directory before its subdirectories, because a prefix sorts
			// first; the covering check below relies on this.
			Collections.sort(unique);

			/* keep only directories not already covered by a kept parent */
			boolean skip = false;
			iter = unique.iterator();
			while (iter.hasNext()) {
				String dir = (String) iter.next();

				skip = false;
				Iterator iter2 = dirs.iterator();
				while (iter2.hasNext()) {
					String parent = (String) iter2.next();
					// The separator keeps a directory such as /a/bc from counting as covered by
					// /a/b.
					if (dir.startsWith(parent + File.separator)) {
						skip = true;
						break;
					}
				}

				if (!skip)
					dirs.add(dir);
			}
			e.putString("browser-directories", join(dirs, ","));
		}
		e.commit();
	}

	/**
	 * Consumes only the first four bytes. A short first read counts as not a ROM.
	 */
	private static boolean isNesRom(InputStream in) throws IOException {
    	byte[] header = new byte[4];
    	
    	if (in.read(header, 0, 4) == 4) {
    		ByteBuffer bb = ByteBuffer.wrap(header);
    		bb.order(ByteOrder.LITTLE_ENDIAN);
    		int magic = bb.getInt();
    		
			/* iNES header magic: "NES" followed by 0x1A */
			if (magic == 0x1a53454e) {
    			return true;
    		}
    	}
    	return false;
	}

	/**
	 * Removes each "<crc>.checked" date whose "<crc>.artwork" entry is absent, so games that got
	 * no artwork are checked again on the next refresh. For example, "001a2b3c.checked" survives
	 * only alongside "001a2b3c.artwork".
	 */
	private void pruneCheckCache(Activity activity) {
    	SharedPreferences cache = activity.getSharedPreferences("restlet-cache", Context.MODE_PRIVATE);
    	Set<String> keys = cache.getAll().keySet();
    	SharedPreferences.Editor editor = cache.edit();

    	for (String key: keys) {
    		if (key.endsWith(".checked")) {
    			String[] parts = key.split("\\.");
    			if (cache.contains(parts[0] + ".artwork") == false) {
    				Logger.log(tag, "Removing: %s", key);
    				editor.remove(key);
    			} else {
    	    		Logger.log(tag, "Keeping: %s", key);
    			}
    		}
    	}
    	editor.commit();
	}

	/**
	 * For each game with a positive CRC, the game is skipped if it was checked recently. Otherwise
	 * its artwork is fetched and stored Base64-encoded as <crc>.artwork, with its Last-Modified
	 * value as <crc>.updated. Today is then recorded as <crc>.checked. Each game is committed on
	 * its own, so finished entries persist if the loop stops.
	 */
	@SuppressLint("SimpleDateFormat")
	private void refreshArtwork(Activity activity, ArrayList games) throws PackageManager.NameNotFoundException, Base64DecoderException {
		Logger.log(tag, "Refreshing artwork");
    	SharedPreferences cache = activity.getSharedPreferences("restlet-cache", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = cache.edit();
    	SimpleDateFormat dtf = new SimpleDateFormat("dd-MM-yyyy");
    	String today = dtf.format(new Date());
    	long now = System.currentTimeMillis();
    	long totalBytes = 0;

		// Create client
        PackageManager pm = activity.getPackageManager();
        PackageInfo pInfo =
                pm.getPackageInfo(activity.getPackageName(), 0);
        String version = pInfo.versionName;
		AndroidHttpClient client = AndroidHttpClient.newInstance(String.format("Jnes/%s;Android/%s", version, Build.VERSION.RELEASE));
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
	    HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setTcpNoDelay(params, true);
		
        byte[] decoded = Base64.decode("aHR0cDovL3d3dy5qYWJvc29mdC5jb20vcmVzdGxldC9qbmVzL3JvbXMvJTA4eC9hcnR3b3Jr");
		String urlFormat = new String(decoded);
		Random rng = new Random();

		try {
			Iterator iter = games.iterator();
			while (iter.hasNext() && !this.stopRequested) {
				GameBrowseItem item = (GameBrowseItem) iter.next();
				if (item.crc > 0) {
					// Eight zero-padded lowercase hex digits: CRC 0x1a2b3c gives the key
					// "001a2b3c".
					String key = String.format("%08x", item.crc);

					String date = cache.getString(String.format("%s.checked", key), null);
					if (date != null) {
						try {
							Date lastChecked = dtf.parse(date);
							/* recheck after 15 days (30 when artwork is cached) plus a random jitter */
							long jitter = DateUtils.DAY_IN_MILLIS * (rng.nextInt() % 4);
							// Because nextInt() can be negative, the jitter spans -3 to +3 days.
							// Example: with artwork cached, maxAge is 30 days, and a jitter of +2
							// keeps the game skipped until more than 32 days have passed.
							long maxAge = cache.contains(String.format("%s.artwork", key))
									      ? (DateUtils.DAY_IN_MILLIS * 15 * 2) 
									      : DateUtils.DAY_IN_MILLIS * 15;
							if ((now - lastChecked.getTime() <= (maxAge + jitter))) {
								Logger.log(tag, "Skipped checking: %s (%08x)", item.title, item.crc);
								continue;
							}
						} catch (ParseException e) {
							editor.remove(String.format("%s.checked", key));
							editor.commit();
						}
					}
					// Sent as If-Modified-Since; a 304 reply gives null and leaves the cached
					// artwork in place.
					String lastModified = cache.getString(String.format("%s.updated", key), null);
					ArtworkData artwork = downloadArtwork(client, urlFormat, item.crc, lastModified);
					if (artwork != null) {
						totalBytes += artwork.data.length;
						editor.putString(String.format("%s.artwork", key), Base64.encode(artwork.data));
						editor.putString(String.format("%s.updated", key), artwork.lastModified);
					}
					// Recorded whether or not artwork came back, so a game without artwork waits
					// out the interval unless pruneCheckCache removes the date first.
					editor.putString(String.format("%s.checked", key), today);
					editor.commit();
				}
			}
		} catch (IOException e) {
        	// The catch sits outside the loop, so one failed request stops all remaining
        	// downloads; discoverGames still posts nextAction.
        	Logger.log(tag, e.toString());
		} finally {
			client.close();
		}
		Logger.log(tag, "Refreshing complete: %d bytes downloaded in %d milliseconds", totalBytes, System.currentTimeMillis() - now);
	}

	/**
	 * Must run on the UI thread because it shows a dialog, and cancelling that dialog calls
	 * stopDiscovery. With continuation false, the cached directories and the check dates without
	 * artwork are cleared first.
	 */
	public void startDiscovery(boolean continuation, Activity activity, Runnable nextAction) {
		progressDialog = ProgressDialog.show(activity, "", "Searching SD card for games", true);
	    progressDialog.setCancelable(true);
	    progressDialog.setOnCancelListener(new DiscoveryCancelListener(this));

	    if (!continuation) {
			/* full reset */
	    	saveDirectories(activity, null);
			pruneCheckCache(activity);
		}

		discoveryThread = new DiscoveryThread(this, activity, nextAction);
		discoveryThread.start();
	}

	public GameBrowseItem[] getGames() {
		return this.games;
	}

	/**
	 * Called from the dialog's cancel callback, so it can block the UI thread for up to 5 s while
	 * joining. The field is copied first because the thread nulls it on exit.
	 */
	public void stopDiscovery() {
		Thread t = discoveryThread;
		
		if (t != null) {
			this.stopRequested = true;
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Logger.log(tag, e.getMessage());
			}
			if (t.isAlive()) {
				Logger.log(tag, "unable to exit discovery thread!");
				t.interrupt();
			}
			this.discoveryThread = null;
		}
	}
}
