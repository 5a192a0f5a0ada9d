/*
 * Wraps the native emulator core and the Java thread that runs it. A state handed to the
 * constructor stays pending until resume restores it; resume then starts an EmulationRunner
 * thread, and stop halts and joins it. saveStateFile and loadStateFile stop a running thread
 * around their native call and restart it afterwards. resetGame always leaves the thread running.
 * saveState throws while the thread runs unless a pending state exists. getJoyData merges the
 * KeyBindings state with the touch overlay's buttons.
 */
package com.ixbedex.jnes;

import java.util.Arrays;

class EmulationThread
{
    private final String tag = "EmulationThread";
    
    /**
     * The save slot used by saveStateFile and loadStateFile; 0 is the default slot.
     */
    public int slot;
    public String romPath;
    /**
     * Non-null exactly while the emulation thread has been started and not yet stopped, which
     * isRunning reports.
     */
    private Thread thread;
    /**
     * The pending state from the constructor, restored and cleared by the next resume.
     */
    private byte [] savedState;
    private TouchInput touch;
    
    boolean soundEnabled;
    
    private KeyBindings joypad;
    
    public EmulationThread(String romPath, boolean stereoAudio, byte[] state, KeyBindings input)
    {
        slot = 0;
        joypad = input;
        this.romPath = romPath;
        thread = null;
        savedState = state;
        soundEnabled = stereoAudio;
    }
    
    /**
     * Main processing loop of emulation state
     * 
     * Terminated by call to halt(), runs indefinitely until then 
     * 
     * @param soundEnable
     *          Enable or disable audio output
     */
    final native void  emulate(boolean soundEnable);
    
    /**
     * Asks the core to halt, then waits up to 2.5 seconds for the thread to end. If it is still
     * alive it is interrupted, and the field is cleared either way so startThread can run again.
     */
    private synchronized void stopThread()
    {
        if (thread != null)
        {
            halt();
            
            try
            {
                thread.join(2500);
            }
            catch (InterruptedException ex)
            {
                Logger.log(tag, ex.getMessage());
            }
            
            if (thread.isAlive())
            {
                Logger.log(tag, "unable to exit emulation thread!");
                thread.interrupt();
            }
            thread = null;
        }
    }
    
    private native void  halt();
    
    private synchronized void startThread()
    {
        // A second start is refused: this throws while a thread is set, so callers must stop
        // first.
        if (thread != null)
        {
            throw new IllegalStateException();
        }
        thread = new EmulationRunner(this);

        Logger.log(tag, "starting");
        thread.start();
        thread.setPriority(Thread.NORM_PRIORITY + 1);
    }
    
    private native void  reset();
    
    private native void  restore(byte [] state);
    
    private native boolean  restoreFile(int slot);
    
    private native int   save(byte [] state);
    
    private native boolean  saveFile(int slot);
    
    public void setTouchInput(TouchInput touch)
    {
        this.touch = touch;
    }
    
    public synchronized boolean isRunning()
    {         
        return (thread != null);
    }

    public synchronized void resume()
    {        
        // Restores a pending state once, before the thread starts, then drops it so a later resume
        // does not rewind.
        if (savedState != null)
        {
            restore(savedState);
            savedState = null;
        }
        
        startThread();
    }
    
    public synchronized void stop()
    {        
        stopThread();
    }
    
    public native void  close();
    
    public synchronized void resetGame()
    {
        stopThread();
        reset();
        startThread();
    }
    
    /**
     * Returns a pending state unchanged if resume never consumed it. Otherwise the core writes
     * into a 1 MiB buffer, and the reported length is copied out, e.g. a return of 20000 gives a
     * 20000-byte array.
     */
    public synchronized byte [] saveState()
    {        
        byte [] state;
        
        if (savedState == null)
        {
            // The core is read only while the emulation thread is stopped; calling this while it
            // runs throws.
            if (thread != null)
            {
                throw new IllegalStateException();
            }            
            
            byte [] buffer = new byte[1024 * 1024];
            int length = save(buffer);
            state = Arrays.copyOf(buffer, length);
        }
        else
        {
            Logger.log(tag, "returning unused state");
            state = savedState;
        }
        return state;
    }
    
    public synchronized boolean saveStateFile()
    {
        boolean success;
                
        // A running thread is stopped for the write and restarted afterwards, whatever the result.
        if (thread == null)
        {
            success = saveFile(slot);
        }
        else
        {
            stopThread();
            success = saveFile(slot);
            startThread();
        }
        return success;
    }
    
    public synchronized boolean loadStateFile()
    {
        boolean success;

        if (thread == null)
        {
            success = restoreFile(slot);
        }
        else
        {
            stopThread();
            success = restoreFile(slot);
            startThread();
        }
        return success;
    }

    public native boolean   open(String path);
    public native void      renderTexture();
    
    /**
     * ORs the keyboard and touch-overlay bits, so a button pressed on either source reads as
     * pressed, e.g. keyboard 0x01 and overlay 0x08 give 0x09. The overlay is skipped until
     * setTouchInput has been called, and while it is disabled.
     */
    public byte getJoyData()
    {
        // keyboard controls
        byte keyState = joypad.getState();

        // touchscreen controls
        if (touch != null && touch.overlayEnabled)
        {
            keyState |= touch.getTouchOverlay().getButtonState();
        }
        
        return keyState;
    }
}
