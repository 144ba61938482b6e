/*
 * Shows an image as a floating overlay window that the user can drag and tap. createScanTouch must
 * run first: it fills the shared layout params and adds the view to the WindowManager. Every later
 * move or resize edits those same params and calls updateViewLayout. Touch down starts a fade-in
 * through the handler, and move and up reposition the window. Up also schedules a fade-out after
 * half a second and reports a click when the finger moved less than five pixels.
 */
package com.solrilin.barcodemanager;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * @Class: ScanTouchManager
 * @Description: implement a floatting navigator button
 */
public class ScanTouchManager extends ImageView {

    // position to move the button to
    private float rawX;
    private float rawY;
    /**
     * Where the finger landed inside the view, kept so the window's corner follows the finger
     * without jumping.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    /**
     * Position at touch down, compared at touch up to tell a tap from a drag.
     */
    private float downRawX;
    private float downRawY;
    private WindowManager windowManager = (WindowManager) getContext()
            .getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    private WindowManager.LayoutParams windowParams = null;
    private OnClickListener clickListener;
    /**
     * Starts at 100, the same value createScanTouch sets, and the handler keeps it between 100 and
     * 255.
     */
    private int alpha = 100;
    /**
     * Set by the timer thread after touch up; it stops the fade-in loop and lets the fade-out loop
     * keep running.
     */
    boolean longPressed;

    public ScanTouchManager(Context context, WindowManager.LayoutParams l) {
        super(context);
        windowParams = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        System.out.println("statusBarHeight:" + statusBarHeight);

        rawX = event.getRawX();
        // frame.top is subtracted so the y used for the window is counted from the top of the
        // visible frame, not from the screen edge.
        rawY = event.getRawY()-statusBarHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                // The flag is cleared first so the fade-in message keeps rescheduling itself until
                // alpha reaches 255.
                handler.sendEmptyMessage(1);
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                downRawX = rawX;
                downRawY = rawY;
                Log.i("tag", "startX" + touchOffsetX + "====startY"
                        + touchOffsetY);
                break;

            case MotionEvent.ACTION_MOVE:
                updatePosition();
                break;

            case MotionEvent.ACTION_UP:
                updatePosition();
                // Half a second after release the flag is set and the fade-out begins on the
                // handler; the thread itself only sleeps and posts.
                new Thread() {
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(500);
                            longPressed = true;
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                        }
                    }
                }.start();
                touchOffsetY = 0;
                touchOffsetX = 0;
                // Example: down at (200, 300) and up at (203, 302) moves 3 and 2 pixels, both
                // under five, so the listener is called; a move of 5 pixels on either axis counts
                // as a drag.
                if ((Math.abs(rawX - downRawX) < 5) && (Math.abs(rawY - downRawY) < 5)) {
                    if (clickListener != null)
                        clickListener.onClick(this);
                }
                break;
        }
        return true;
    }

    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Fade-in steps by 50 every 100 ms: 100, 150, 200, 250, then capped at 255.
            if (msg.what == 1 && alpha < 255) {
                alpha += 50;
                if (alpha > 255) {
                    alpha = 255;
                }
                setAlpha(alpha);
                invalidate();
                if (!longPressed && alpha < 255)
                    handler.sendEmptyMessageDelayed(1, 100);
            } else if (msg.what == 0 && alpha > 0) {
                // Fade-out steps by 10 every 100 ms down to the floor of 100, so from 255 it takes
                // sixteen steps.
                alpha -= 10;
                if (alpha < 100)
                    alpha = 100;
                setAlpha(alpha);
                invalidate();
                if (longPressed && alpha > 100)
                    handler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    private void updatePosition() {
        // Example: a finger at raw (300, 500) that touched the view at (40, 30) puts the window
        // corner at (260, 470).
        windowParams.x = (int) (rawX - touchOffsetX);
        windowParams.y = (int) (rawY - touchOffsetY);
        windowManager.updateViewLayout(this, windowParams);
    }

    public void createScanTouch() {
        try {
            // If the asset cannot be opened, the exception is dropped and the window is still
            // added without an image.
            setImageBitmap(BitmapFactory.decodeStream(getContext().getAssets().open("scantouch_button.png")));
        } catch (Exception e1) {
        }
        setAlpha(100);

        windowParams.type = WindowManager.LayoutParams.TYPE_PHONE; // 设置window
        // type
        windowParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明

        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; // 设置Window flag

        windowParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗口至左上角
        // Starting position and 100-pixel size; with left-top gravity, x and y are offsets from
        // the top-left corner.
        windowParams.x = 480;
        windowParams.y = 340;

        windowParams.width = 100;
        windowParams.height = 100;

        windowManager.addView(this, windowParams);
    }

    public void removeScanTouch() {
        // Only valid after createScanTouch has added the view.
        windowManager.removeView(this);
    }

    public void setScanTouchSize(int size) {
        windowParams.width = size;
        windowParams.height = size;
        windowManager.updateViewLayout(this, windowParams);
    }

    public void setScanTouchPosition(int x, int y) {
        windowParams.x = x;
        windowParams.y = y;
        windowManager.updateViewLayout(this, windowParams);
    }
}
