// Stand-in for the Google Mobile Ads banner view (not served here): a plain FrameLayout that
// shows no ad and only keeps the state its callers set.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdRequest request;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Loads an ad: the request is kept and, with no ad service, stays loading.
    public void a(AdRequest request) {
        this.request = request;
    }

    // Whether an ad is loading.
    public boolean a() {
        return request != null && !destroyed;
    }

    // Resume.
    public void b() {
        paused = false;
    }

    // Pause.
    public void c() {
        paused = true;
    }

    // Destroy.
    public void d() {
        destroyed = true;
    }

    public AdRequest getRequest() {
        return request;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
