/*
 * Hosts one running game. onCreate reads the ROM path from the launching intent, builds
 * EmulatorSettings and creates an EmulationThread with any state to restore. It then shows an
 * EmulationView over that thread, or a dialog that closes the activity if the ROM cannot be
 * opened. The restore state comes first from the instance bundle and otherwise from a
 * gzip-and-Base64 auto-save kept in shared preferences. Key presses go to the KeyBindings taken
 * from the settings, which the thread reads through getJoyData. The options menu drives save
 * slots, file saves, restores and reset through the thread, and onDestroy auto-saves, when
 * enabled, before closing it.
 */
package com.ixbedex.jnes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class EmulationActivity extends Activity {
    private final String tag = "EmulationActivity";
    
    /**
     * Stays null until a ROM opens successfully, so every lifecycle method checks it before use.
     */
    private EmulationView display;
    private KeyBindings input;
    
    EmulationThread thread; 
    
    /**
     * The dialog cannot be cancelled, so the only way out is OK, whose FinishOnClickListener
     * closes this activity.
     */
    private void showUnsupportedDialog()
    {    
        new AlertDialog.Builder(this)
            .setTitle("Jnes")
            .setMessage("This game is unsupported at this time")
            .setInverseBackgroundForced(true)
            .setIcon(android.R.drawable.ic_menu_report_image)
            .setPositiveButton(getString(android.R.string.ok), new FinishOnClickListener(this))
            .setCancelable(false)
            .create()
            .show();
    }
    
    /**
     * Builds a fresh EmulatorSettings on each call and keeps its KeyBindings, which both the key
     * handlers here and the thread use. An explicit saveState from the instance bundle wins over
     * the auto-save, which is looked up only when none was passed and auto-save is on in settings.
     */
    private void loadGame(final String romPath, byte [] saveState)
    {
        EmulatorSettings settings = new EmulatorSettings(this);
        input = settings.keyBindings;
        
        // attempt to load auto-save state
        if (saveState == null && settings.autoSave)
        {
            saveState = loadAutoSave(romPath);
        }
        
        // create thread and attempt to load game
        thread = new EmulationThread(romPath, settings.stereoAudio, saveState, input);
        // open is native, so it depends on the System.loadLibrary call in onCreate having run. On
        // failure no content view is set and only the dialog appears.
        if (!thread.open(romPath))
        {            
            showUnsupportedDialog();            
        }
        else
        {
            // The title drops the directory, the extension and the first letters-only
            // parenthesised token, e.g. "/roms/Game (U).nes" gives "Game ".
            setTitle(GameBrowseItem.getTitleFromPath(romPath));
            
            // instantiate view
            display = new EmulationView(this, thread);
            display.setGamepadEnabled(settings.vpadEnable);
            display.setZapperEnabled(settings.zapperEnable);
            display.setGamepadSize(settings.vpadSize);
            display.setGraphicsFilter(settings.filterEnable);
            setContentView(display);
        }
    }

    /**
     * Reverses autoSave: Base64-decode, gunzip in 1 KiB reads into a growable buffer, and return
     * the bytes. It returns null when nothing is stored or when decoding or decompression fails,
     * because data is assigned only after the whole stream has been read.
     */
    private byte[] loadAutoSave(final String romPath)
    {
        ByteArrayOutputStream dstream = null;
        byte[] data = null;
        
        // prefer new auto-save location
        String compressed = getSharedPreferences("auto-saves", MODE_PRIVATE).getString(romPath, null);
        // The fallback key is "autosave:" plus the path in MainActivity's preferences. Nothing
        // here removes that entry, and autoSave writes only to the "auto-saves" file.
        if (compressed == null)
        {
            // see if we have an auto-save state in the older location
            compressed = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE).getString("autosave:" + romPath, null);
        }
        
        if (compressed != null)
        {
            try
            {
                // 16 KiB is only the initial capacity; the stream grows as needed.
                dstream = new ByteArrayOutputStream(16*1024);
                byte [] decode = Base64.decode(compressed);        
                ByteArrayInputStream estream = new ByteArrayInputStream(decode);
                byte [] wsbuf = new byte[1024];
                
                GZIPInputStream  zstream = new GZIPInputStream(estream);
                int count;
                while ((count = zstream.read(wsbuf)) != -1)
                {
                    dstream.write(wsbuf, 0, count);
                }
                data = dstream.toByteArray();
                zstream.close();
                dstream.close();
            
                Logger.log(tag, "Load rom auto-save complete");
            }
            catch (IOException ex)
            {
                Logger.log(tag, "IOException reading state: %s", ex.getMessage());
            }
            catch (Base64DecoderException ex)
            {
                Logger.log(tag, "Base64DecoderException reading state: %s", ex.getMessage());
            }                    
        }
        
        return data;
    }
    
    /**
     * Stores the current emulator state under the ROM path in the "auto-saves" preferences, as
     * gzip output encoded in Base64 so it fits a string preference, which is the format
     * loadAutoSave expects. saveState returns the unused pending state when the game never
     * resumed; otherwise it needs the emulation thread stopped.
     */
    private void autoSave()
    {
        byte[] data = thread.saveState();
        ByteArrayOutputStream dstream = null;
        
        SharedPreferences prefs = getSharedPreferences("auto-saves", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        
        try
        {
            // zip save state
            dstream = new ByteArrayOutputStream(512);
            GZIPOutputStream  zstream = new GZIPOutputStream(dstream);
            zstream.write(data);
            // Closing the gzip stream writes its trailer, so dstream holds a complete gzip stream
            // only after this call.
            zstream.close();
            String compressed = Base64.encode(dstream.toByteArray());
            
            Logger.log(tag, "Auto-save compressed to %d, encoded %d, from %d",
                    dstream.size(), compressed.length(), data.length); 

            // save compressed save state
            edit.putString(thread.romPath, compressed);
            // commit writes synchronously, so the entry is stored before onDestroy goes on to
            // close the thread.
            edit.commit();            
        }
        catch (IOException ex) 
        {
            Logger.log(tag, "Error during compression: %s", ex.getMessage());
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        byte [] data = null;
            
        Logger.log(tag, "onCreate called");
        
        // The no-title feature must be requested before any content is set, so it comes ahead of
        // super.onCreate and loadGame. It is requested only on API 10 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
 
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Loads the native library behind EmulationThread's native methods; it must come before
        // loadGame, which calls open.
        System.loadLibrary("jnes");
        
        Bundle extras = getIntent().getExtras();        
        // Without extras nothing is loaded and the activity stays empty, with display and thread
        // left null for the null checks below.
        if (extras != null)
        {
            String romPath = extras.getString("request-game");
            
            if (savedInstanceState != null)
            {
                Logger.log(tag, "onCreate reading state");
                // This is the state written by onSaveInstanceState under "x-state", present only
                // when the activity is being recreated.
                data = savedInstanceState.getByteArray("x-state");
            }

            loadGame(romPath, data);
        }     
    }
  
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_emulation, menu);
        return true;
    }
        
    @Override
    public void onDestroy()
    {
        Logger.log(tag, "onDestroy called");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The auto-save is taken before thread.close, and the field is then cleared so later
        // checks see no game.
        if (thread != null)
        {        
            // Reads the "auto-save" flag from MainActivity's preferences, defaulting to true. This
            // is not the EmulatorSettings value checked in loadGame.
            boolean enable = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE).getBoolean("auto-save", true);
            if (enable)
            {
                autoSave();
            }
            
            thread.close();
            thread = null;
        }
        super.onDestroy();
    }

    // Intercept keyboard events and forward to joypad key bindings
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev)
    {
        boolean status = true;
        // Keys that are not reserved are recorded in KeyBindings and consumed by returning true.
        // Reserved keys get the default Activity handling, which decides the return value.
        if (!KeyBindings.isReservedKey(keyCode, ev))
        {
            input.setPressed(keyCode, true);
        }
        else
        {
            status = super.onKeyDown(keyCode, ev);
        }
        return status;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent ev)
    {
        boolean status = true;
        // Mirrors onKeyDown by clearing the pressed flag, so each bound key's state follows the
        // physical key.
        if (!KeyBindings.isReservedKey(keyCode, ev))
        {
            input.setPressed(keyCode, false);
        }
        else
        {
            status = super.onKeyUp(keyCode, ev);
        }
        return status;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean status =  true;
        
        switch (item.getItemId())
        {
        case R.id.menu_slot:
            {
                String [] items ={ "Default", 
                                   "Slot 1",
                                   "Slot 2",
                                   "Slot 3",
                                   "Slot 4"
                                 };
                
                // slot is 0 for Default and 1 to 4 for the numbered slots, so it must stay between
                // 0 and 4 to index items directly. A check mark is appended to the current entry,
                // e.g. slot 2 shows "Slot 2" with the mark.
                int position = thread.slot;
                items[position] += "  \u2713";
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Save State Slot");
                builder.setIcon(android.R.drawable.ic_menu_set_as);
                builder.setItems(items, new ChoiceClickListener(this, this, items));
                builder.show();    
            }
            break;
            
        case R.id.menu_save:
            // saveStateFile stops and restarts the emulation thread around the write if it is
            // running; false is reported as a write error.
            if (!thread.saveStateFile())
            {
                Toast.makeText(this, "Error writing save data", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(this, "State saved", Toast.LENGTH_SHORT).show();
            }
            break;
            
        case R.id.menu_restore:
            // Only failure is reported; a successful restore shows no toast.
            if (!thread.loadStateFile())
            {
                Toast.makeText(this, "No save state was found", Toast.LENGTH_SHORT).show();
            }
            break;
            
        case R.id.menu_reset:
            // resetGame stops the emulation thread, resets the core and starts the thread again,
            // so the game runs afterwards even if it had been stopped.
            thread.resetGame();
            break;
            
        // Handled with no action, so the menu event still counts as consumed.
        case R.id.menu_settings:
            break;
            
        default:
            status = super.onOptionsItemSelected(item);
        }
           
        return status;
    }
    
    @Override
    public void onPause()
    {
        Logger.log(tag, "onPause called");
        // display is null when no game opened, so the forwarding to the view is skipped.
        if (display != null)
        {
            display.onPause();
        }
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        Logger.log(tag, "onResume called");
        if (display != null)
        {
            display.onResume();
        }
        super.onResume();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Logger.log(tag, "onSaveInstanceState called");
        if (thread != null)
        {                  
            // The display is paused before saveState, which throws IllegalStateException if the
            // emulation thread is still running and no unused state is pending.
            if (display != null)
            {
                display.onPause();
            }
            
            byte [] data = thread.saveState();
            // onCreate reads this back and passes it to loadGame ahead of any auto-save.
            outState.putByteArray("x-state", data);
        }
        super.onSaveInstanceState(outState);
    }
}
