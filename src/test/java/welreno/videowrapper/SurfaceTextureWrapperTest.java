/*
 * Checks that SurfaceTextureWrapper sees a frame drawn through its Surface, that stopping it
 * invalidates the surface, and that an interrupt ends the wait with false; each test's ten-second
 * timeout turns a wait that never returns into a failure.
 */
package welreno.videowrapper;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTextureWrapperTest {
    @Test(timeout = 10000)
    public void drawnFrameUpdatesTheTexture() {
        SurfaceTextureWrapper wrapper = new SurfaceTextureWrapper();
        wrapper.setDefaultBufferSize(16, 16);
        wrapper.attachToGLContext(1);
        Surface surface = wrapper.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.RED);
        surface.unlockCanvasAndPost(canvas);
        // Posting the red canvas is what should let the wait return true.
        assertTrue(wrapper.waitAndUpdateTexImage());
        wrapper.stopFrameAvailableHandler();
        // After stopping, the surface taken from the wrapper must no longer be valid.
        assertFalse(surface.isValid());
    }

    @Test(timeout = 10000)
    public void interruptEndsTheWaitWithoutAFrame() {
        SurfaceTextureWrapper wrapper = new SurfaceTextureWrapper();
        // The interrupt flag is set before the wait starts, and no frame is ever drawn, so the
        // wait must end through the interrupt and return false.
        Thread.currentThread().interrupt();
        assertFalse(wrapper.waitAndUpdateTexImage());
        wrapper.stopFrameAvailableHandler();
    }
}
