/*
 * The touch service the user enables as 局域镜像触控. Sharing hands it the paired computer's
 * commands during a session; it reads no screen content.
 */
package com.sytato.companion;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.view.accessibility.AccessibilityEvent;

/** Performs taps, swipes, back and home in screen pixels. */
public final class Controls extends AccessibilityService {

    /** The bound service, or null while the system has not bound it. */
    static volatile Controls service;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        service = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        service = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        service = null;
        super.onDestroy();
    }

    void tap(float x, float y) {
        Path point = new Path();
        point.moveTo(x, y);
        stroke(point, 50);
    }

    void swipe(float x1, float y1, float x2, float y2, long ms) {
        Path line = new Path();
        line.moveTo(x1, y1);
        line.lineTo(x2, y2);
        stroke(line, ms);
    }

    /** Throws IllegalArgumentException for a negative point or a duration below 1 ms. */
    private void stroke(Path path, long ms) {
        dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, ms)).build(), null, null);
    }

    void back() {
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    void home() {
        performGlobalAction(GLOBAL_ACTION_HOME);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
