package com.dravora.cwt.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dravora.cwt.network.ConnectionManager;

/**
 * 
 * Implements gesture touchpad used in remote control.
 * 
 */

public class TouchPadView extends View 
{	
	/**
	 * Bounds for setSensitivity; the default of 50 lies inside them.
	 */
	private final int sensitivityMax = 100;
    private final int sensitivityMin = 8;	

	private TouchpadEventListener listener;

	protected long lastMoveTime;
	private float lastX = 0, lastY = 0;
	private long downTime = 0;
	private long lastUpTime = 0;
	private int sensitivity = 50;
	private boolean tapPending;
	private Handler handler;
	private Runnable tapRunnable;
	private boolean dragging;

	
	public TouchPadView(Context context) {
        super(context);
    }

    public TouchPadView(Context context, AttributeSet attrs) {
        super(context, attrs);       
    }

    public TouchPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }    
    
	/**
	 * 
	 * @return sensitivity level
	 */
	public int getSensitivity() {
		return sensitivity;
	}


	/**
	 * 
	 * @param sensitivity new sensitivity level
	 */
	public void setSensitivity(int sensitivity) {
		// Out-of-range values fall back to the minimum rather than being clamped, so 150 becomes
		// 8, not 100.
		if (sensitivity < sensitivityMin || sensitivity > sensitivityMax)
            sensitivity = sensitivityMin;
		this.sensitivity = sensitivity;
	}

		
	/**
	 * set event listener that is fired once a complete gesture is detected on the
	 * touch pad
	 * 
	 * @param listener
	 */
	public void setOnTouchpadEventListener(TouchpadEventListener listener) {
		this.listener = listener;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true claims the whole gesture so later move and up events arrive.
		boolean retval = true;
		if (listener == null) {
			retval = super.onTouchEvent(ev);
		} else {
			// The raw action is not masked, so multi-pointer actions match no case and are
			// ignored.
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:            
				lastX = ev.getX();
				lastY = ev.getY();
				downTime = System.currentTimeMillis();
				// A press within 225 ms of the last release, while a tap is still waiting, turns
				// that tap into a drag and cancels its callback.
				if ((System.currentTimeMillis() - lastUpTime) < 225) {
					if (tapPending && handler != null) {
						// cancel runnable
						handler.removeCallbacks(tapRunnable);		
						
						// tap followed by press starts a drag
						ConnectionManager.sendPacket((byte) 52, null);
						
						listener.onDrag(true);
						dragging = true;
						tapPending = false;
					}
				}
				break;
			case MotionEvent.ACTION_UP:                
				if (dragging) {
					listener.onDrag(false);					
					dragging = false;
				} else if (System.currentTimeMillis() - downTime < 225) {
					tapPending = true;
					handler = new Handler();
					tapRunnable = new Runnable() {
						public void run() {
							tapPending = false;
							listener.onSingleTap();
						}
					};
					handler.postDelayed(tapRunnable, 225);
				}
                lastUpTime = System.currentTimeMillis();
                break;
			case MotionEvent.ACTION_MOVE:
				lastMoveTime = System.currentTimeMillis();
				// Scale factor is sensitivity*3/100: 50 gives 1.5, so a 10 px move reports 15; the
				// range 8..100 gives 0.24..3.
				double sens = (((double) sensitivity) * 3) / 100;
				double dX = (ev.getX() - lastX) * sens;
				double dY = (ev.getY() - lastY) * sens;
				// Large deltas truncate toward zero; small ones round, so 0.6 sends 1 but 0.4
				// sends 0 and is lost, since lastX/lastY still advance.
				int dx = (int) dX;
				int dy = (int) dY;
				if (Math.abs(dX) < 1) {
					dx = (int) Math.round(dX);
				}
				if (Math.abs(dY) < 1) {
					dy = (int) Math.round(dY);
				}
				lastX = ev.getX();
				lastY = ev.getY();
				listener.onMove(dx, dy);
				break;
			}
		}
		return retval;
	}

	public interface TouchpadEventListener {
		/**
		 * Called to notify an registered object that an 'move'
		 * event was detected
		 * 
		 * @param x horizontal movement
		 * @param y vertical movement
		 */
		public void onMove(int x, int y);

		/**
		 * Called to notify an registered object that an 'single-tap'
		 * event was detected
		 * 
		 */
		public void onSingleTap();

		/**
		 * Called to notify an registered object that a drag
		 * started or ended
		 * 
		 * @param down true when the drag starts
		 */
		public void onDrag(boolean down);
	}
}
