/*
 * Blocks a consumer thread until the SurfaceTexture gets a new frame, then latches that frame into
 * the GL texture. Frame callbacks run on their own handler thread and set a shared ready flag
 * under the lock, signalling the condition that waitAndUpdateTexImage waits on.
 */
package welreno.videowrapper;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SurfaceTextureWrapper
{
	private boolean ready = false;
	private final Lock lock = new ReentrantLock();
	private final Condition cond = lock.newCondition();
	private SurfaceTexture surfaceTexture;
	private Surface surface;

	private HandlerThread fa_ht;
	
	public SurfaceTextureWrapper() {

		// Created detached from any GL context, so attachToGLContext must run on the GL thread
		// before updateTexImage can succeed.
		surfaceTexture = new SurfaceTexture(false);				
		surface = new Surface(surfaceTexture);
		
		
		fa_ht = new HandlerThread("SurfaceTextureFrameAvailableHandler");
		fa_ht.start();
		Handler fa_h = new Handler(fa_ht.getLooper());
		
		surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(), fa_h);
	}

	
	public void stopFrameAvailableHandler()
	{
		fa_ht.quit();
		// No frame can be signalled any more, so the surface and its buffers are let go too.
		surface.release();
		surfaceTexture.release();
	}
	
	private class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener
	{

		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture)
		{
			lock.lock();
			try {
				ready = true;
				cond.signal();
			}
			finally {
				lock.unlock();
			}
		}
	}
		
	public Surface getSurface()
	{
		return surface;
	}

	public void setDefaultBufferSize(int width, int height)
	{
		surfaceTexture.setDefaultBufferSize(width, height);
	}
	
	public void attachToGLContext(int tex) {
	
		surfaceTexture.attachToGLContext(tex);
	}
	
	public boolean waitAndUpdateTexImage() {
				
				
		lock.lock();
		
		try {
			// The loop re-checks after spurious wakeups; several frames arriving before one wait
			// set the flag only once.
			while(!ready)
			{
				cond.await();
			}

			// Cleared first so the next call blocks until a later frame is signalled.
			ready = false;
			surfaceTexture.updateTexImage();
			
		}
		catch(InterruptedException e) {

			// On interrupt no texture update happens and the flag keeps its value.
			return false;
			
		}
		finally {
			lock.unlock();
		}
		
		return true;
	}
}
