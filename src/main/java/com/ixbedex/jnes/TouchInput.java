/*
 * Keeps the current touch points, keyed by pointer id, and turns them into two inputs. The
 * VirtualGamepad overlay receives the whole table after each event. When zapperEnabled, the first
 * point found inside the game screen rectangle becomes zapperPos, scaled into game-screen units,
 * and zapperPressed is set. setScreen must be called before touches arrive with the zapper on,
 * because updateZapper reads the rectangle and scale it stores.
 */
package com.ixbedex.jnes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.Enumeration;
import java.util.Hashtable;

public class TouchInput 
{
    public boolean zapperEnabled;
    public boolean overlayEnabled;
    /**
     * Allocated on the first zapper hit and reused after that; it keeps its last value when no
     * point is on the screen.
     */
    public Point zapperPos;
    public boolean zapperPressed;
    
    // scaling information to properly calculate zapper pointer position
    private Rect screenRect;
    /**
     * View pixels per game pixel; touch offsets are divided by it.
     */
    private float scale;
    
    private VirtualGamepad touchOverlay;
    private Resources resources;
    
    // table of screen touch points, indexed by api provided touchID
    private Hashtable pointers = new Hashtable();
    
    public TouchInput(Context context)
    {
        zapperEnabled = false;
        zapperPos = null;
        zapperPressed = false;
        
        overlayEnabled = true;

        resources = context.getResources();
        touchOverlay = new VirtualGamepad(resources);
    }

    private void updateZapper()
    {
        if (zapperEnabled)
        {
            Point sample;
            // Hashtable enumeration order is unspecified, so with several fingers on the screen
            // any one of them may be chosen.
            for (Enumeration<?> e = pointers.elements(); e.hasMoreElements(); )
            {
                sample = (Point)e.nextElement();
                if (screenRect.contains(sample.x, sample.y))
                {
                    zapperPressed = true;

                    // screen is scaled and translated
                    float zx = (sample.x - screenRect.left) / scale;
                    // Worked example with scale 3 and screenRect.left 120: a touch at (420, 300)
                    // gives zx = (420 - 120) / 3 = 100 and zy = 300 / 3 + 8 = 108.
                    float zy = sample.y / scale + 8;
                    
                    if (zapperPos == null)
                    {
                        zapperPos = new Point();
                    }

                    zapperPos.x = (int)zx;
                    zapperPos.y = (int)zy;
                    return;
                }
            }

            // No point lies inside the screen, so the zapper reads as released and its position
            // stays as it was.
            zapperPressed = false;
        }
    }
    
    public VirtualGamepad getTouchOverlay()
    {
        return touchOverlay;
    }
    
    /**
     * Stores the mapping that updateZapper uses and lays out the overlay buttons for the given
     * view size and screen rectangle.
     */
    public void setScreen(int width, int height, Rect screen, float scale)
    {
        this.screenRect = screen;
        this.scale = scale;
        touchOverlay.layoutButtons(width, height, screen);
    }
    
    /**
     * heightOffset is subtracted from every stored y before the zapper and the overlay see the
     * point.
     */
    public void onTouchEvent(MotionEvent event, int heightOffset)
    {
        int index;
        int pid;    // pointer id
        
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_CANCEL:            
        case MotionEvent.ACTION_UP:
        {
            // UP and CANCEL end the gesture, so every pointer still in the event is dropped. The
            // int ids box to Integer, matching the keys that put stored.
            for (index = 0; index < event.getPointerCount(); ++index)
            {
                pid = event.getPointerId(index);
                pointers.remove(pid);
            }
            break;
        }
        
        case MotionEvent.ACTION_DOWN:             
        case MotionEvent.ACTION_MOVE:
            // DOWN and MOVE refresh the position of every pointer in the event, adding any that is
            // not yet present.
            for (index = 0; index < event.getPointerCount(); ++index)
            {
                pid = event.getPointerId(index);
                pointers.put(pid, new Point(
                    (int)event.getX(index), (int)event.getY(index) - heightOffset));
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // if finger (tap) released, remove from list
            pid = event.getPointerId(event.getActionIndex());
            pointers.remove(pid);
            break;
            
        case MotionEvent.ACTION_POINTER_DOWN:             
            // if finger (tap) added, add to pointer list
            index = event.getActionIndex();
            pid = event.getPointerId(index);
            pointers.put(pid, new Point(
                (int)event.getX(index), (int)event.getY(index) - heightOffset));
            break;
        }
        
        // update zapper if touchscreen enabled
        updateZapper();
        
        // if overlay gamepad enabled, update touch positions
        if (overlayEnabled)
        {
            // The overlay gets the same table, including any point that was also used for the
            // zapper.
            touchOverlay.updateTouches(pointers);
        }
    }
}
