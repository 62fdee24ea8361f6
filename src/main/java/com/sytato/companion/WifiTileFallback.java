/*
 * The accessibility service 局域镜像 · 无线调试守护: a fallback for phones that hold back
 * BootReceiver. The system binds an enabled accessibility service after boot, and binding it starts
 * the guard. It reads no events and performs nothing.
 */
package com.sytato.companion;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/** Starts WatchdogService when bound, if the guard is on and granted. */
public final class WifiTileFallback extends AccessibilityService {
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        WatchdogService.restore(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
