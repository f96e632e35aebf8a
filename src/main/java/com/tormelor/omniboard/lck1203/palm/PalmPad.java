/*
 * Builds a panel that can be dragged by a handle view and sits in one of three layouts: opening
 * upward from displayHeight, sliding in from the left edge, or sliding in from displayWidth. Each
 * setup method clears the children, recomputes sizes and layout params, and rebuilds a background
 * view plus a handle. The handle's touch listener moves the whole panel through its margins and
 * slides the handle along its track. A double tap on the handle cycles vertical → horizontal left
 * → horizontal right → vertical. On release, moveBtnAni posts messages to aniHandler, which snaps
 * the handle to the nearer end of its track in 30 px steps.
 */
package com.tormelor.omniboard.lck1203.palm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.util.Lib;

/**
 * The panel positions itself only through margins on its own FrameLayout.LayoutParams, so its
 * parent must honour FrameLayout margins. All size fields are overwritten each time the layout
 * mode changes.
 */
public class PalmPad extends FrameLayout
{
    /**
     * Milliseconds allowed from the first ACTION_DOWN to the second ACTION_UP for the pair to
     * count as a double tap.
     */
    private static final int DOUBLE_CLICK_DURATION = 1000;

    /**
     * Both display values are read once in the constructor and bound every panel and handle
     * position in all three modes.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * Given by the caller and used as the panel height in both horizontal modes; the vertical mode
     * uses its own height instead.
     */
    private int maxHeight;

    private int palmPadWidth;
    private int palmPadHeight;
    /**
     * Handle size is swapped between modes: the vertical mode uses 57 wide by 50 high and the
     * horizontal modes use 50 wide by 57 high, both passed through Lib.intRatio.
     */
    private int btnWidth;
    private int btnHeight;
    /**
     * How far the background is inset from the panel's edge, so this strip of the handle sticks
     * out beyond the background.
     */
    private int btnVisibleWidth;
    private int btnVisibleHeight;
    private FrameLayout.LayoutParams bgLayoutParam;  // layout of the whole pad
    private FrameLayout.LayoutParams moveBtnLP;      // layout of the move button

    /**
     * Touch position recorded on ACTION_DOWN in the handle's own coordinates; MOVE and UP deltas
     * are measured from it and it is not updated while dragging.
     */
    private int prevTouchPosY;
    private int prevTouchPosX;

    /**
     * clickCount counts completed taps inside the current window; firstClickTime is the event time
     * of the first press, or -1 when no window is open.
     */
    private int clickCount = 0;
    private long firstClickTime = -1;

    private FrameLayout moveBtn;    // pad's move button
    private Context context;

    /**
     * Animation loop for the handle. Each message moves it at most 30 px toward MOVE_TO and posts
     * another message until it arrives, so the movement is spread across several turns of the
     * handler's message queue.
     */
    private Handler aniHandler = new Handler()
    {
        public void handleMessage(Message message)
        {
            int move_to = message.getData().getInt("MOVE_TO");
            boolean isX = message.getData().getBoolean("IS_X");
            // Stays -1 when the handle already sits at the target, and then the loop ends without
            // a layout update.
            int next = -1;

            if (isX)   // x
            {
                if (moveBtnLP.leftMargin > move_to)       // moving left
                {
                    // Example moving left from 100 to 0: 70, 40, 10, then 0 after clamping, where
                    // next equals the target and no further message is posted.
                    next = moveBtnLP.leftMargin - 30;
                    if (next < 0)
                        next = 0;
                }
                else if (moveBtnLP.leftMargin < move_to)  // moving right
                {
                    next = moveBtnLP.leftMargin + 30;
                    // Example moving right with a track end of 1023 from 950: 980, 1010, then 1040
                    // is clamped to 1023, which ends the loop.
                    if (next > (displayWidth - btnWidth))
                        next = displayWidth - btnWidth;
                }
                if (next >= 0)
                {
                    // Resetting the top margin to 0 matches the vertical mode, the only mode that
                    // animates along x, where the handle always sits at the top of the panel.
                    moveBtnLP.setMargins(next, 0, 0, 0);
                    moveBtn.setLayoutParams(moveBtnLP);
                    if (next != move_to)    // does not arrive at the destination
                        moveBtnAni(move_to, isX);
                }
            }
            else  // y
            {
                if (moveBtnLP.topMargin > move_to)       // moving up
                {
                    next = moveBtnLP.topMargin - 30;
                    if (next < 0)
                        next = 0;
                }
                else if (moveBtnLP.topMargin < move_to)  // moving down
                {
                    next = moveBtnLP.topMargin + 30;
                    if (next > (palmPadHeight - btnHeight))
                        next = palmPadHeight - btnHeight;
                }

                if (next >= 0)
                {
                    // Only the top margin changes, so the handle keeps its horizontal position in
                    // the side modes, flush left or at the panel's right edge.
                    moveBtnLP.topMargin = next;
                    moveBtn.setLayoutParams(moveBtnLP);
                    if (next != move_to)    // does not arrive at the destination
                        moveBtnAni(move_to, isX);
                }
            }
        }
    };


    /**
     * maxHeight is stored for the horizontal modes; the panel always starts in the vertical
     * layout.
     */
    public PalmPad(Context context, int maxHeight)
    {
        super(context);

        this.context = context;
        this.displayWidth = Lib.getDisplaySize(context, true);
        this.displayHeight = Lib.getActualWindowSize(context, false);
        this.maxHeight = maxHeight;

        // Must run after the display sizes are set, because every margin it computes depends on
        // them.
        setVerticalPalmPad();
    }

    /**
     * Vertical layout: the panel is palmPadHeight plus btnVisibleHeight tall. Its top margin of
     * displayHeight - btnHeight leaves only the handle's height in view until it is dragged up.
     */
    private void setVerticalPalmPad()
    {
        // Clears double-tap state so the tap that triggered the mode switch cannot count toward
        // the next switch.
        this.clickCount = 0;
        this.firstClickTime = -1;

        // Drops the previous mode's background and handle; new views and layout params are then
        // built, and the fields are re-pointed to them.
        this.removeAllViews();

        btnWidth = Lib.intRatio(this.context, true, 57);
        btnHeight = Lib.intRatio(this.context, false, 50);
        btnVisibleHeight = Lib.intRatio(this.context, false, 30);
        palmPadHeight = Lib.intRatio(this.context, false, 1137);

        bgLayoutParam = new FrameLayout.LayoutParams(displayWidth, palmPadHeight + btnVisibleHeight);
        // Collapsed position. Dragging may move the top margin between displayHeight -
        // palmPadHeight (fully open) and this value.
        bgLayoutParam.setMargins(0, displayHeight - btnHeight, 0, 0);
        this.setLayoutParams(bgLayoutParam);

        FrameLayout palmPad = new FrameLayout(context);
        palmPad.setBackgroundResource(R.drawable.zipper_bg);
        FrameLayout.LayoutParams btnBgLP = new FrameLayout.LayoutParams(displayWidth, palmPadHeight);
        // Starting the background btnVisibleHeight down lets the top of the handle, placed at 0,
        // rise above the background's edge.
        btnBgLP.setMargins(0, btnVisibleHeight, 0, 0);
        palmPad.setLayoutParams(btnBgLP);
        this.addView(palmPad);

        moveBtn = new FrameLayout(context);
        moveBtn.setBackgroundResource(R.drawable.zipper_v);
        moveBtnLP = new FrameLayout.LayoutParams(btnWidth, btnHeight);
        // The handle starts at the right end of its horizontal track, displayWidth - btnWidth.
        moveBtnLP.setMargins(displayWidth - btnWidth, 0, 0, 0);
        moveBtn.setLayoutParams(moveBtnLP);
        // Always returns true, so the handle consumes ACTION_DOWN and receives the later MOVE and
        // UP events of the same gesture.
        moveBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                int curY;
                int curX;
                int deltaY;
                int deltaX;
                int next_x;

                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        // Start point for this gesture's deltas, also taken on taps that later
                        // prove to be the second half of a double tap.
                        prevTouchPosY = (int) event.getY();
                        prevTouchPosX = (int) event.getX();
                        // Opens a new double-tap window on the first press. A later press more
                        // than 1000 ms after the window opened restarts it with this press as the
                        // first.
                        if (clickCount == 0)
                            firstClickTime = event.getEventTime();
                        else
                        {
                            // too late click - invalid
                            if ((event.getEventTime() - firstClickTime) > DOUBLE_CLICK_DURATION)
                            {
                                clickCount = 0;
                                firstClickTime = event.getEventTime();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        curY = (int) event.getY();
                        curX = (int) event.getX();

                        // check double tap
                        if (firstClickTime > 0 &&
                                (event.getEventTime() - firstClickTime) <= DOUBLE_CLICK_DURATION)
                        {
                            // Example: press at 5000 and release at 5100 give clickCount 1; press
                            // at 5400 and release at 5500 are still within 1000 ms of 5000, so
                            // clickCount becomes 2 and the mode switches.
                            clickCount++;
                            if (clickCount >= 2)
                            {
                                // set to horizontal left status
                                setHorizontalLeftPalmPad();

                                // Returning here skips the drag and snap code, because the views
                                // it would update were just replaced by the new mode.
                                return true;
                            }
                        }
                        else
                        {
                            // A release past the window, for example a long press, clears the
                            // state so the next press starts a fresh window.
                            clickCount = 0;
                            firstClickTime = -1;
                        }

                        deltaY = curY - prevTouchPosY;
                        deltaX = curX - prevTouchPosX;

                        // BackGround Move.
                        if ((bgLayoutParam.topMargin + deltaY) >= (displayHeight - palmPadHeight) &&
                                (bgLayoutParam.topMargin + deltaY) <= (displayHeight - btnHeight))
                        {
                            // A step that would leave the allowed range is dropped as a whole
                            // rather than clamped, so the panel stays where it was for this event.
                            bgLayoutParam.setMargins(0, (bgLayoutParam.topMargin + deltaY), 0, 0);
                            setLayoutParams(bgLayoutParam);
                        }

                        // Button Move.
                        next_x = moveBtnLP.leftMargin + deltaX;
                        // Unlike the panel, the handle is clamped to 0..displayWidth - btnWidth.
                        if (moveBtnLP.leftMargin + deltaX < 0)
                            next_x = 0;
                        else if (moveBtnLP.leftMargin + deltaX > (displayWidth - btnWidth))
                            next_x = displayWidth - btnWidth;

                        moveBtnLP.setMargins(next_x, 0, 0, 0);
                        moveBtn.setLayoutParams(moveBtnLP);

                        // Button Adjust after moving..
                        if (next_x < (displayWidth - btnWidth) / 2)   // left
                            moveBtnAni(0, true);
                        else    // right
                            moveBtnAni(displayWidth - btnWidth, true);
                        // Snap example: with displayWidth 1080 and btnWidth 57 the track is
                        // 0..1023 with midpoint 511, so a release at 400 animates to 0 and one at
                        // 600 to 1023.
                        break;

                    // Same drag handling as ACTION_UP without the double-tap check and the snap,
                    // so the handle only settles at an end once released.
                    case MotionEvent.ACTION_MOVE:
                        curY = (int) event.getY();
                        curX = (int) event.getX();

                        deltaY = curY - prevTouchPosY;
                        deltaX = curX - prevTouchPosX;

                        // BackGround Move.
                        if ((bgLayoutParam.topMargin + deltaY) >= (displayHeight - palmPadHeight) &&
                                (bgLayoutParam.topMargin + deltaY) <= (displayHeight - btnHeight))
                        {
                            bgLayoutParam.setMargins(0, (bgLayoutParam.topMargin + deltaY), 0, 0);
                            setLayoutParams(bgLayoutParam);
                        }

                        // Button Move.
                        next_x = moveBtnLP.leftMargin + deltaX;
                        if (moveBtnLP.leftMargin + deltaX < 0)
                            next_x = 0;
                        else if (moveBtnLP.leftMargin + deltaX > (displayWidth - btnWidth))
                            next_x = displayWidth - btnWidth;

                        moveBtnLP.setMargins(next_x, 0, 0, 0);
                        moveBtn.setLayoutParams(moveBtnLP);

                        break;
                }
                return true;
            }
        });
        this.addView(moveBtn);

        // Returning true consumes every touch on the background, so touches on the panel never
        // reach views behind it.
        palmPad.setOnTouchListener(new View.OnTouchListener()
        {  // TOUCH NULLIFY AREA
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
    }

    /**
     * Horizontal-left layout: the panel is palmPadWidth plus btnVisibleWidth wide and maxHeight
     * tall, with the handle on its right edge.
     */
    private void setHorizontalLeftPalmPad()
    {
        this.clickCount = 0;
        this.firstClickTime = -1;

        // Same rebuild order as the vertical mode: reset the tap state, clear the children, then
        // recompute sizes before any margin uses them.
        this.removeAllViews();

        btnWidth = Lib.intRatio(this.context, true, 50);
        btnHeight = Lib.intRatio(this.context, false, 57);
        btnVisibleWidth = Lib.intRatio(this.context, true, 30);
        palmPadWidth = Lib.intRatio(this.context, true, 686);
        palmPadHeight = maxHeight;

        bgLayoutParam = new FrameLayout.LayoutParams(palmPadWidth + btnVisibleWidth, palmPadHeight);
        // A negative left margin pushes all but the rightmost btnWidth off the left edge. Dragging
        // may raise it to 0, where the panel is fully in view.
        bgLayoutParam.setMargins((btnWidth - (palmPadWidth + btnVisibleWidth)), displayHeight - palmPadHeight, 0, 0);
        this.setLayoutParams(bgLayoutParam);

        FrameLayout palmPad = new FrameLayout(context);
        palmPad.setBackgroundResource(R.drawable.zipper_bg_horizontal_left);
        FrameLayout.LayoutParams btnBgLP = new FrameLayout.LayoutParams(palmPadWidth, palmPadHeight);
        // The background fills from the left, leaving the last btnVisibleWidth of the panel for
        // the protruding handle.
        btnBgLP.setMargins(0, 0, 0, 0);
        palmPad.setLayoutParams(btnBgLP);
        this.addView(palmPad);

        moveBtn = new FrameLayout(context);
        moveBtn.setBackgroundResource(R.drawable.zipper_h_l);

        moveBtnLP = new FrameLayout.LayoutParams(btnWidth, btnHeight);
        // The handle sits at the panel's right edge and at the bottom end of its vertical track.
        moveBtnLP.setMargins(palmPadWidth + btnVisibleWidth - btnWidth, palmPadHeight - btnHeight, 0, 0);
        moveBtn.setLayoutParams(moveBtnLP);
        moveBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                int curY;
                int curX;
                int deltaY;
                int deltaX;
                int next_y;

                switch (action)
                {
                    // Identical double-tap bookkeeping to the vertical mode; the shared fields
                    // were reset when this layout was built.
                    case MotionEvent.ACTION_DOWN:
                        prevTouchPosY = (int) event.getY();
                        prevTouchPosX = (int) event.getX();
                        if (clickCount == 0)
                            firstClickTime = event.getEventTime();
                        else
                        {
                            // too late click - invalid
                            if ((event.getEventTime() - firstClickTime) > DOUBLE_CLICK_DURATION)
                            {
                                clickCount = 0;
                                firstClickTime = event.getEventTime();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        curY = (int) event.getY();
                        curX = (int) event.getX();

                        // check double tap
                        if (firstClickTime > 0 &&
                                (event.getEventTime() - firstClickTime) <= DOUBLE_CLICK_DURATION)
                        {
                            clickCount++;
                            if (clickCount >= 2)
                            {
                                // set to horizontal right status
                                setHorizontalRightPalmPad();

                                return true;
                            }
                        }
                        else
                        {
                            clickCount = 0;
                            firstClickTime = -1;
                        }

                        deltaY = curY - prevTouchPosY;
                        deltaX = curX - prevTouchPosX;

                        // BackGround Move.
                        if ((bgLayoutParam.leftMargin + deltaX) >= (btnWidth - (palmPadWidth + btnVisibleWidth)) &&
                                (bgLayoutParam.leftMargin + deltaX) <= 0)
                        {
                            // Only x deltas move the panel here, within [btnWidth - (palmPadWidth
                            // + btnVisibleWidth), 0]; steps outside that range are dropped for
                            // this event.
                            bgLayoutParam.leftMargin += deltaX;
                            setLayoutParams(bgLayoutParam);
                        }

                        // Button Move.
                        next_y = moveBtnLP.topMargin + deltaY;
                        // The handle slides vertically, clamped to 0..palmPadHeight - btnHeight.
                        if (moveBtnLP.topMargin + deltaY < 0)
                            next_y = 0;
                        else if (moveBtnLP.topMargin + deltaY > (palmPadHeight - btnHeight))
                            next_y = palmPadHeight - btnHeight;

                        moveBtnLP.topMargin = next_y;
                        moveBtn.setLayoutParams(moveBtnLP);

                        // Button Adjust after moving..
                        if (next_y < (palmPadHeight - btnHeight) / 2)   // top
                            moveBtnAni(0, false);
                        else    // bottom
                            moveBtnAni(palmPadHeight - btnHeight, false);

                        // The release has already started the snap to the nearer of top (0) or
                        // bottom (palmPadHeight - btnHeight), split at their midpoint.
                        break;

                    // The drag is applied live, without the snap, until the finger lifts.
                    case MotionEvent.ACTION_MOVE:
                        curY = (int) event.getY();
                        curX = (int) event.getX();

                        deltaY = curY - prevTouchPosY;
                        deltaX = curX - prevTouchPosX;

                        // BackGround Move.
                        if ((bgLayoutParam.leftMargin + deltaX) >= (btnWidth - (palmPadWidth + btnVisibleWidth)) &&
                                (bgLayoutParam.leftMargin + deltaX) <= 0)
                        {
                            bgLayoutParam.leftMargin += deltaX;
                            setLayoutParams(bgLayoutParam);
                        }

                        // Button Move.
                        next_y = moveBtnLP.topMargin + deltaY;
                        if (moveBtnLP.topMargin + deltaY < 0)
                            next_y = 0;
                        else if (moveBtnLP.topMargin + deltaY > (palmPadHeight - btnHeight))
                            next_y = palmPadHeight - btnHeight;

                        moveBtnLP.topMargin = next_y;
                        moveBtn.setLayoutParams(moveBtnLP);

                        break;
                }
                return true;
            }
        });
        this.addView(moveBtn);

        palmPad.setOnTouchListener(new View.OnTouchListener()
        {  // TOUCH NULLIFY AREA
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
    }

    /**
     * Horizontal-right layout: a mirror of the left mode, with the panel placed at displayWidth -
     * btnWidth so only the handle strip shows, and the handle on the panel's left edge.
     */
    private void setHorizontalRightPalmPad()
    {
        this.clickCount = 0;
        this.firstClickTime = -1;

        this.removeAllViews();

        btnWidth = Lib.intRatio(this.context, true, 50);
        btnHeight = Lib.intRatio(this.context, false, 57);
        btnVisibleWidth = Lib.intRatio(this.context, true, 30);
        palmPadWidth = Lib.intRatio(this.context, true, 686);
        palmPadHeight = maxHeight;

        bgLayoutParam = new FrameLayout.LayoutParams(palmPadWidth + btnVisibleWidth, palmPadHeight);
        // Collapsed position. Dragging left may reduce it down to displayWidth - palmPadWidth.
        bgLayoutParam.setMargins(displayWidth - btnWidth, displayHeight - palmPadHeight, 0, 0);
        this.setLayoutParams(bgLayoutParam);

        FrameLayout palmPad = new FrameLayout(context);
        palmPad.setBackgroundResource(R.drawable.zipper_bg_horizontal_right);
        FrameLayout.LayoutParams btnBgLP = new FrameLayout.LayoutParams(palmPadWidth, palmPadHeight);
        // The background is shifted right by btnVisibleWidth so the handle, at left margin 0,
        // protrudes past its left edge.
        btnBgLP.setMargins(btnVisibleWidth, 0, 0, 0);
        palmPad.setLayoutParams(btnBgLP);
        this.addView(palmPad);

        moveBtn = new FrameLayout(context);
        moveBtn.setBackgroundResource(R.drawable.zipper_h_r);
        moveBtnLP = new FrameLayout.LayoutParams(btnWidth, btnHeight);
        // The handle starts at the bottom end of its vertical track.
        moveBtnLP.setMargins(0, palmPadHeight - btnHeight, 0, 0);
        moveBtn.setLayoutParams(moveBtnLP);
        moveBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                int curY;
                int curX;
                int deltaY;
                int deltaX;
                int next_y;

                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        prevTouchPosY = (int) event.getY();
                        prevTouchPosX = (int) event.getX();
                        if (clickCount == 0)
                            firstClickTime = event.getEventTime();
                        else
                        {
                            // too late click - invalid
                            if ((event.getEventTime() - firstClickTime) > DOUBLE_CLICK_DURATION)
                            {
                                clickCount = 0;
                                firstClickTime = event.getEventTime();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        curY = (int) event.getY();
                        curX = (int) event.getX();

                        // check double tap
                        if (firstClickTime > 0 &&
                                (event.getEventTime() - firstClickTime) <= DOUBLE_CLICK_DURATION)
                        {
                            clickCount++;
                            if (clickCount >= 2)
                            {
                                // set to vertical status
                                setVerticalPalmPad();

                                return true;
                            }
                        }
                        else
                        {
                            clickCount = 0;
                            firstClickTime = -1;
                        }

                        deltaY = curY - prevTouchPosY;
                        deltaX = curX - prevTouchPosX;

                        // BackGround Move.
                        if ((bgLayoutParam.leftMargin + deltaX) >= (displayWidth - palmPadWidth) &&
                                (bgLayoutParam.leftMargin + deltaX) <= (displayWidth - btnWidth))
                        {
                            // Allowed range is displayWidth - palmPadWidth .. displayWidth -
                            // btnWidth; steps outside it are dropped for this event.
                            bgLayoutParam.leftMargin += deltaX;
                            setLayoutParams(bgLayoutParam);
                        }

                        // Button Move.
                        next_y = moveBtnLP.topMargin + deltaY;
                        if (moveBtnLP.topMargin + deltaY < 0)
                            next_y = 0;
                        else if (moveBtnLP.topMargin + deltaY > (palmPadHeight - btnHeight))
                            next_y = palmPadHeight - btnHeight;

                        // The handle is clamped the same way as in the left mode, and the release
                        // snap below uses the same midpoint rule.
                        moveBtnLP.topMargin = next_y;
                        moveBtn.setLayoutParams(moveBtnLP);

                        // Button Adjust after moving..
                        if (next_y < (palmPadHeight - btnHeight) / 2)   // top
                            moveBtnAni(0, false);
                        else    // bottom
                            moveBtnAni(palmPadHeight - btnHeight, false);

                        break;

                    case MotionEvent.ACTION_MOVE:
                        curY = (int) event.getY();
                        curX = (int) event.getX();

                        deltaY = curY - prevTouchPosY;
                        deltaX = curX - prevTouchPosX;

                        // BackGround Move.
                        if ((bgLayoutParam.leftMargin + deltaX) >= (displayWidth - palmPadWidth) &&
                                (bgLayoutParam.leftMargin + deltaX) <= (displayWidth - btnWidth))
                        {
                            bgLayoutParam.leftMargin += deltaX;
                            setLayoutParams(bgLayoutParam);
                        }

                        // Button Move.
                        next_y = moveBtnLP.topMargin + deltaY;
                        if (moveBtnLP.topMargin + deltaY < 0)
                            next_y = 0;
                        else if (moveBtnLP.topMargin + deltaY > (palmPadHeight - btnHeight))
                            next_y = palmPadHeight - btnHeight;

                        moveBtnLP.topMargin = next_y;
                        moveBtn.setLayoutParams(moveBtnLP);

                        break;
                }
                return true;
            }
        });
        this.addView(moveBtn);

        palmPad.setOnTouchListener(new View.OnTouchListener()
        {  // TOUCH NULLIFY AREA
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
    }

    /**
     * Schedules the handle animation. move_to is a target margin in pixels and isX selects the
     * left margin, when true, or the top margin, when false.
     */
    private void moveBtnAni(int move_to, boolean isX)
    {
        Message message = aniHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("MOVE_TO", move_to);
        data.putBoolean("IS_X", isX);
        message.setData(data);
        // Posting instead of moving directly lets aniHandler walk the handle in 30 px steps, with
        // each step handled as its own message.
        aniHandler.sendMessage(message);
    }
}
