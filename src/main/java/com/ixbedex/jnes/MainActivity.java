/*
 * Front screen listing ROM files in a grid. onCreate starts a license check through
 * LicenseChecker, then either rebuilds the list from the saved instance state or starts a
 * RomDiscovery scan when external storage is usable. Tapping a game opens EmulationActivity with
 * the file path in the intent. The options menu toggles the search box, rescans and opens an
 * EmulatorSettings dialog. That dialog is kept in a field so onDestroy can dismiss it, along with
 * stopping discovery and releasing the license checker.
 */
package com.ixbedex.jnes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {
    private final String tag = "MainActivity";
    
    // placeholder salt, replace with the application's own random bytes
    private static final byte[] saltKey = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };
    
    private Dialog dialog;
    
    LicenseCheckerCallback licenseListener;
    LicenseChecker licenseManager;
    RomDiscovery discovery;
    /**
     * Created in onCreate, so it is bound to the main thread's looper.
     */
    Handler handler;
    
    /*
     * Builds the dialog shown when the license check fails, optionally
     * appending the reason
     */
    Dialog createLicenseDialog(boolean allowRetry, String reason)
    {
        // allowRetry picks both the body text and the positive button, retry or buy, and
        // RetryDialogListener is told which one it got. The dialog is returned without being
        // shown.
        StringBuilder reasonString = new StringBuilder(
            getString(allowRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body));

        if (reason != null) {
          reasonString.append("\n" + reason);
        }
        
        return new AlertDialog.Builder(this)
            .setTitle(R.string.unlicensed_dialog_title)
            .setMessage(reasonString.toString())
            .setPositiveButton(allowRetry ? R.string.retry_button : R.string.buy_button, new RetryDialogListener(this, allowRetry))
            .setNegativeButton(R.string.quit_button, new FinishDialogListener(this))
            .create();
    }
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupViews(Bundle savedInstanceState)
    {
        final GridView gridview = (GridView) findViewById(R.id.gameview);
        
        // search input
        EditText edittext = (EditText) findViewById(R.id.myFilter);
        edittext.addTextChangedListener(new SearchTextWatcher(this));
        
        // game grid
        gridview.setOnItemClickListener(new GameItemClickListener(this));
        
        // The list is rebuilt from "game-list" when present. The scroll key "game-visisble" must
        // keep this spelling to match onSaveInstanceState, and reads 0 if absent.
        if (savedInstanceState != null && savedInstanceState.containsKey("game-list"))
        {
            Logger.log(tag, "reading savedInstanceState");
            
            ArrayList<?> list = savedInstanceState.getParcelableArrayList("game-list");
            GameBrowseItem [] items = new GameBrowseItem [list.size()];
            
            int scrollY = savedInstanceState.getInt("game-visisble");
            
            list.toArray(items);
            gridview.setAdapter(new GameAdapter(this, items));
            
            // if supported (API 14+) we restore original scroll position
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {                
                gridview.setScrollY(scrollY);
            }
            
            gridview.requestFocus();
        }
        else
        {
            startDiscovery(true);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void launchGame(String path, byte [] data)
    {        
        // Checks that the file still exists, since the list may be stale. It then starts
        // EmulationActivity with the path under "request-game", the key EmulationActivity.onCreate
        // reads.
        File file = new File(path);
        if (!file.exists())
        {
            showErrorDialog("Unable to load", "Game file does not exist - please refresh list");
            return;
        }

        Intent intent = new Intent(getBaseContext(), EmulationActivity.class);
        intent.putExtra("request-game", path);        
        
        startActivityForResult(intent, 0);
    }
   
    private void startDiscovery(boolean continuation)
    {
        // Discovery starts only when storage is usable and none has been started yet.
        // discovery is never reset here, so later refreshes do nothing once it exists.
        if (isStorageAvailable() && discovery == null)
        {
            discovery = new RomDiscovery();
            GameListLoader loader = new GameListLoader(this, this);
            discovery.startDiscovery(continuation, this, loader);
        }
    }
    
    /**
     * Shows a dialog and returns false for each of the five listed problem states, including
     * read-only media. Any other state, such as removed or unmounted media, counts as available.
     */
    private boolean isStorageAvailable()
    {
        boolean status = false;
        String sdcardStatus = Environment.getExternalStorageState();
        
        if (sdcardStatus.equals(Environment.MEDIA_CHECKING))
        {
            showErrorDialog("Problem using sdcard", "Media is present and being disk-checked");
        }
        else if (sdcardStatus.equals(Environment.MEDIA_NOFS))
        {
            showErrorDialog("Problem using sdcard", "Media is present but is blank or is using an unsupported filesystem");
        }
        else if (sdcardStatus.equals(Environment.MEDIA_SHARED))
        {
            showErrorDialog("Problem using sdcard", "Media is not is being shared via USB mass storage");
        }
        else if (sdcardStatus.equals(Environment.MEDIA_UNMOUNTABLE))
        {
            showErrorDialog("Problem using sdcard", "Media is present but cannot be mounted");
        }
        else if (sdcardStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
            showErrorDialog("Problem using sdcard", "Media is present but read-only, saving game progress will not work");
        }
        else
        {
            status = true;
        }
        return status;
    }
    
    /**
     * The dialog cannot be cancelled with back, so it closes only through its OK button.
     */
    public void showErrorDialog(String title, String body)
    {        
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(body)
        .setInverseBackgroundForced(true)
        .setIcon(android.R.drawable.ic_menu_report_image)
        .setPositiveButton(getString(android.R.string.ok), new DismissDialogListener(this))
        .setCancelable(false)
        .create()
        .show();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.log(tag, "onCreate called");
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        GridView gridview = (GridView) findViewById(R.id.gameview);
        gridview.setEnabled(false);
        gridview.setVisibility(View.GONE);
               
        handler = new Handler();
        licenseListener = new LicenseCallback(this);
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        licenseManager = new LicenseChecker(getApplicationContext(), new ServerManagedPolicy(this,
                new AESObfuscator(saltKey, getPackageName(), androidID)), "YOUR_BASE64_LICENSE_PUBLIC_KEY");
        
        // The result reaches LicenseCallback; setupViews runs right after this call returns,
        // without waiting for a result.
        licenseManager.checkAccess(licenseListener);
        
        setupViews(savedInstanceState);
    }
  
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    { 
        Logger.log(tag, "onCreateOptionsMenu called");
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
    @Override
    public void onDestroy()
    {
        Logger.log(tag, "onDestroy called");
        
        // Each resource is released only if it exists: discovery stops, the license checker
        // unbinds its service, and a settings dialog still showing is dismissed so it is not
        // leaked with the window.
        if (discovery != null)
        {
            discovery.stopDiscovery();
        }
        
        if (licenseManager != null)
        {
            licenseManager.onDestroy();
            licenseManager = null;
        }
        
        if (dialog != null)
        {
            if (dialog.isShowing())
            {
                dialog.dismiss();
            }
            dialog = null;
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean status = true;
        
        switch (item.getItemId())
        {
        case android.R.id.home:
            onBackPressed();
            break;
            
        case R.id.menu_search:
            EditText txt = (EditText) findViewById(R.id.myFilter);
            // Toggles the filter box, the same way onSearchRequested does.
            txt.setVisibility((txt.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
            break;
            
        case R.id.menu_refresh:
            startDiscovery(false);
            break;
            
        case R.id.menu_settings:
            // Reads this activity's getPreferences file; each selection builds a new
            // EmulatorSettings and replaces the dialog reference.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            EmulatorSettings settings = new EmulatorSettings(prefs);
            dialog = settings.createDialog(this, getLayoutInflater());
            dialog.show();
            break;
            
        case R.id.menu_exit:
            finish();
            break;
            
        default:
            status = super.onOptionsItemSelected(item);
            break;        
        }
           
        return status;
    }
    
    @Override
    public boolean onSearchRequested()
    {
        // show or hide search textbox
        EditText txt = (EditText) findViewById(R.id.myFilter);
        txt.setVisibility((txt.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
 
        // don't start quick search
        return false;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Logger.log(tag, "onSaveInstanceState called");
        
        GridView gridview = (GridView) findViewById(R.id.gameview);
        GameAdapter adapter = (GameAdapter) gridview.getAdapter();
        
        // Before discovery has set an adapter no list is kept, and setupViews discovers again.
        if (adapter != null)
        {
            // copy current game list
            ArrayList<GameBrowseItem> list = new ArrayList<GameBrowseItem>(adapter.getCount());
            // Copies every entry of allItems, with getCount used only as the initial capacity, and
            // stores the scroll offset under the key setupViews reads.
            for (int i = 0; i < adapter.allItems.length; ++i)
            {
                list.add(adapter.allItems[i]);
            }
            outState.putInt("game-visisble", gridview.getScrollY());
            outState.putParcelableArrayList("game-list", list);
        }
        super.onSaveInstanceState(outState);
    }
}
