/*
 * Draws the emulated picture and the optional touch pad with the OpenGL ES 1.x fixed pipeline, and
 * forwards every touch to a TouchInput it also hands to the EmulationThread. onSizeChanged runs on
 * the UI thread: it fits the visible lines into the view and gives the same geometry to
 * TouchInput. Each onDrawFrame binds texture 0 and lets the thread fill it, then draws it. It
 * re-uploads the pad into texture 1 only when the pad's button state has changed, and blends it on
 * top.
 */
package com.ixbedex.jnes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the emulated screen and the touch pad over it, and passes touches to TouchInput. The
 * 256x240 frame sits in a 256x256 texture; its middle 224 lines are shown, scaled to fit, centred
 * horizontally at the top of the view.
 */
class EmulationView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    private static final int frameWidth = 256;
    /**
     * Of the 240 frame lines, the first 8 are skipped and the next 224 drawn, which also drops the
     * last 8.
     */
    private static final int visibleHeight = 224;
    
    private final EmulationThread thread;
    private final TouchInput touch;
    private final int [] textures = new int[2];
    private final FloatBuffer vertices = newBuffer();
    private final FloatBuffer texCoords = newBuffer();
    // set on the UI thread, drawn on the GL thread
    private volatile Rect screen = new Rect();
    private boolean linearFilter = true;
    private Bitmap overlay;
    private final Rect overlayRect = new Rect();
    /**
     * Button state last uploaded into texture 1. Integer.MIN_VALUE lies outside the byte range,
     * and the byte is widened to int when compared, so the first frame after onSurfaceChanged
     * always redraws the pad.
     */
    private int overlayState;
    
    public EmulationView(Context context, EmulationThread thread)
    {
        super(context);
        this.thread = thread;
        touch = new TouchInput(context);
        thread.setTouchInput(touch);
        setRenderer(this);
    }
    
    private static FloatBuffer newBuffer()
    {
        // Eight floats of four bytes hold the x,y of a quad's four corners; GL vertex pointers
        // need direct buffers in native byte order.
        return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
    
    private static int powerOfTwo(int n)
    {
        // Smallest power of two not below n. For 480, 479 has top bit 256, doubled to 512; 512
        // also gives 512. For n of 0 or 1 the shift yields 0 and the max lifts it to 1.
        return Math.max(1, Integer.highestOneBit(n - 1) << 1);
    }
    
    public void setGamepadEnabled(boolean enabled)
    {
        touch.overlayEnabled = enabled;
    }
    
    public void setZapperEnabled(boolean enabled)
    {
        touch.zapperEnabled = enabled;
    }
    
    public void setGamepadSize(int size)
    {
        touch.getTouchOverlay().setSize(size);
    }
    
    public void setGraphicsFilter(boolean linear)
    {
        linearFilter = linear;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Largest scale that fits both 256 columns and 224 lines. A 768x1024 portrait view gets
        // min(3, 4.57) = 3, so the picture is 768x672 with left 0, at the top of the view.
        float scale = Math.min((float)w / frameWidth, (float)h / visibleHeight);
        int left = (w - (int)(frameWidth * scale)) / 2;
        screen = new Rect(left, 0, w - left, (int)(visibleHeight * scale));
        touch.setScreen(w, h, screen, scale);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        touch.onTouchEvent(event, 0);
        return true;
    }
    
    @Override
    public void onPause()
    {
        // The emulation is halted before the GL thread pauses and resumed only after it restarts,
        // in mirrored order.
        thread.stop();
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        thread.resume();
    }
    
    private void drawQuad(GL10 gl, Rect r, float u, float v0, float v1)
    {
        // Corners go top-left, top-right, bottom-left, bottom-right, the order a four-vertex
        // triangle strip needs for two triangles. position(0) rewinds after the puts because GL
        // reads from the buffer's position.
        vertices.put(r.left).put(r.top).put(r.right).put(r.top).put(r.left).put(r.bottom).put(r.right).put(r.bottom).position(0);
        texCoords.put(0).put(v0).put(u).put(v0).put(0).put(v1).put(u).put(v1).position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        gl.glGenTextures(2, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, frameWidth, frameWidth, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }
    
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Top and bottom are swapped so y grows downward from the top left, letting Android Rect
        // pixel coordinates go straight into the vertices.
        gl.glOrthof(0, width, height, 0, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Rounded up to powers of two, e.g. 720x1280 becomes 1024x2048; only the view-sized corner
        // is drawn.
        overlay = Bitmap.createBitmap(powerOfTwo(width), powerOfTwo(height), Bitmap.Config.ARGB_8888);
        overlayRect.set(0, 0, width, height);
        overlayState = Integer.MIN_VALUE;
    }
    
    @Override
    public void onDrawFrame(GL10 gl)
    {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        int filter = linearFilter ? GL10.GL_LINEAR : GL10.GL_NEAREST;
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
        thread.renderTexture();
        // A u of 1 takes all 256 columns; v runs from 8/256 = 0.03125 to 232/256 = 0.90625,
        // covering the 224 visible lines.
        drawQuad(gl, screen, 1, 8f / frameWidth, (8f + visibleHeight) / frameWidth);
        
        if (touch.overlayEnabled)
        {
            VirtualGamepad pad = touch.getTouchOverlay();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]);
            if (pad.getButtonState() != overlayState)
            {
                // redraw the pad only when a button changes
                overlayState = pad.getButtonState();
                overlay.eraseColor(Color.TRANSPARENT);
                pad.draw(new Canvas(overlay));
                // GL's default minification filter uses mipmaps, which this texture lacks, so
                // without this the texture would be incomplete.
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, overlay, 0);
            }
            gl.glEnable(GL10.GL_BLEND);
            // Only the view-sized part of the bitmap is stretched over the view: a 720-wide view
            // in a 1024-wide bitmap gives u = 0.703.
            drawQuad(gl, overlayRect, (float)overlayRect.right / overlay.getWidth(),
                    0, (float)overlayRect.bottom / overlay.getHeight());
            gl.glDisable(GL10.GL_BLEND);
        }
    }
}
