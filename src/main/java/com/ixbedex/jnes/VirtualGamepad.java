package com.ixbedex.jnes;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Hashtable;

/**
 * The on-screen pad: a D-pad on the left, A and B on the right, Select and Start between them.
 * Button i sets bit i of the pad byte, in the bit order of KeyBindings.getState.
 */
public class VirtualGamepad
{
    /**
     * The index in this array is the bit in the pad byte: A is bit 0 and Right is bit 7.
     */
    private static final String [] words = { "A", "B", "Select", "Start", "Up", "Down", "Left", "Right" };
    // button side in dp for each entry of vpad_array
    private static final int [] sizes = { 48, 64, 80 };
    
    private final float density;
    private final Rect [] buttons = new Rect[words.length];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Must stay 0 to 2, because layoutButtons uses it as an index into sizes.
     */
    private int size = 1;
    private volatile byte buttonState;
    
    public VirtualGamepad(Resources resources)
    {
        density = resources.getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < buttons.length; ++i)
        {
            buttons[i] = new Rect();
        }
    }
    
    public void setSize(int size)
    {
        this.size = size;
    }
    
    /**
     * Places the buttons along the bottom edge of a width x height view. The row needs seven and a
     * half button sides, so buttons shrink where the view is too narrow for them not to overlap.
     */
    public void layoutButtons(int width, int height, Rect screen)
    {
        // Button side in pixels, capped at 2/15 of the width. At 64dp and density 3, b would be
        // 192, but a 1080-wide view caps it at 144.
        int b = Math.min((int)(sizes[size] * density), width * 2 / 15);
        int m = b / 4;
        // cx, cy is the D-pad centre, one and a half sides plus the margin m in from the
        // bottom-left corner.
        int cx = m + b * 3 / 2;
        int cy = height - m - b * 3 / 2;
        
        buttons[0].set(width - m - b, cy - b / 2, width - m, cy + b / 2);
        // B sits half a side lower than A, a quarter side to its left.
        buttons[1].set(width - m - b * 9 / 4, cy, width - m - b * 5 / 4, cy + b);
        // Select and Start are half height, either side of the centre with half a side between
        // them.
        buttons[2].set(width / 2 - b * 5 / 4, height - m - b / 2, width / 2 - b / 4, height - m);
        buttons[3].set(width / 2 + b / 4, height - m - b / 2, width / 2 + b * 5 / 4, height - m);
        buttons[4].set(cx - b / 2, cy - b * 3 / 2, cx + b / 2, cy - b / 2);
        buttons[5].set(cx - b / 2, cy + b / 2, cx + b / 2, cy + b * 3 / 2);
        buttons[6].set(cx - b * 3 / 2, cy - b / 2, cx - b / 2, cy + b / 2);
        buttons[7].set(cx + b / 2, cy - b / 2, cx + b * 3 / 2, cy + b / 2);
    }
    
    /**
     * A button is pressed while any pointer lies inside it.
     */
    public void updateTouches(Hashtable<?, ?> pointers)
    {
        int state = 0;
        for (Object value : pointers.values())
        {
            Point p = (Point)value;
            for (int i = 0; i < buttons.length; ++i)
            {
                if (buttons[i].contains(p.x, p.y))
                {
                    // A pointer inside two overlapping rects sets both bits.
                    state |= 1 << i;
                }
            }
        }
        // With Right pressed, bit 7 makes the byte negative, so the state must be compared as a
        // byte.
        buttonState = (byte)state;
    }
    
    public byte getButtonState()
    {
        return buttonState;
    }
    
    /**
     * Draws each button with its word, orange while pressed and grey otherwise.
     */
    public void draw(Canvas canvas)
    {
        // Read once so every button is drawn from the same state while touches update it.
        byte state = buttonState;
        for (int i = 0; i < buttons.length; ++i)
        {
            Rect r = buttons[i];
            paint.setColor(((state >> i) & 1) != 0 ? 0xD0E06010 : 0x90505050);
            canvas.drawRect(r, paint);
            paint.setColor(0xFFFFFFFF);
            // The text fits half the height or 1.6 widths per letter. Select at b = 144 gets
            // min(36, 38.4) = 36.
            paint.setTextSize(Math.min(r.height() / 2f, r.width() * 1.6f / words[i].length()));
            // Subtracting the middle of ascent and descent centres the text vertically.
            canvas.drawText(words[i], r.exactCenterX(), r.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
