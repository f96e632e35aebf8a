/*
 * Draws a mode bar with a four-segment selector image, a watch toggle image and four text labels,
 * and turns taps into mode changes. A release on the selector is hit-tested against selectorRect.
 * If it lands on a different segment, currentBlock is updated,
 * OnNetworkSelectListener.onModeChange is called and both images are swapped. setMode applies the
 * same image changes from code without calling the listener. The shared isWatchable flag, true
 * only in block 1, decides whether a release on the watch image reaches onWatchChange.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.util.Lib;

public class NetworkContanerCv extends FrameLayout {

    private Paint                   textPaint;
    /**
     * Hit areas of the four segments, in coordinates local to networkSelectorIv, because they are
     * tested against the touch events that view receives.
     */
    private Rect []                 selectorRect;
    /**
     * Selected segment index, 0 to 3 when set by touch. It starts at 1 to match the individual
     * selector image and the enabled watch image set in the constructor; changing one without the
     * other leaves the images out of step with the index.
     */
    private int                     currentBlock = 1;
    /**
     * Index of the segment hit by the last ACTION_UP. A release outside every segment leaves the
     * current block.
     */
    private int                     findBlock = -1;
    /**
     * True only while block 1 is selected; the watch image's release handler reads it to decide
     * whether to notify.
     */
    private boolean                 isWatchable = true ;

    private ImageView               networkSelectorIv;
    private ImageView               goggleIv;
    private TextView                masterTv;
    private TextView                individualTv;
    private TextView                presenterTv;
    private TextView                discussionTv;



    private FrameLayout.LayoutParams rootParams;

    /**
     * Callback for the owner: onModeChange receives the new segment index, and onWatchChange a
     * release on the watch image while watching is allowed.
     */
    public interface OnNetworkSelectListener {
        void onModeChange(int mode);
        void onWatchChange(boolean isWatchable);
    }

    private OnNetworkSelectListener onNetworkSelectListener;

    /**
     * l and t become the left and top margins of this view inside its FrameLayout parent; all
     * sizes pass through Lib.intRatio.
     */
    public NetworkContanerCv(Context context, int l, int t) {
        super(context);

        this.rootParams = new FrameLayout.LayoutParams(Lib.intRatio(context,true,418),Lib.intRatio(context,false,55));
        this.rootParams.setMargins(l,t,0,0);
        this.setLayoutParams(this.rootParams);
        this.setBackgroundResource(R.drawable.mode_popup_button_bg);

        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setTextSize( Lib.floatRatio(context,false, 15.0f) );
        this.textPaint.setColor(0xff333333);
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        this.selectorRect = new Rect[4];

        // Segment width uses integer division, so any remainder is dropped. With a scaled width of
        // 337, w is 84 and the rects cover x 0-84, 84-168, 168-252 and 252-336, leaving x 336
        // outside every segment. Rect height matches the selector image height.
        int w = Lib.intRatio(context,true,337)/4;
        for(int i=0;i<selectorRect.length;i++) {
            this.selectorRect[i] = new Rect(w*i,0,w*(i+1),Lib.intRatio(context,false,36));

        }

        FrameLayout.LayoutParams selectorParam;

        networkSelectorIv = new ImageView(context);
        selectorParam = new FrameLayout.LayoutParams(Lib.intRatio(context,true,337),Lib.intRatio(context,false,36));
        selectorParam.setMargins(Lib.intRatio(context,true,15),Lib.intRatio(context,false,7),0,0);
        networkSelectorIv.setImageResource(R.drawable.mode_popup_button_individual);
        networkSelectorIv.setLayoutParams(selectorParam);
        networkSelectorIv.setScaleType(ImageView.ScaleType.FIT_XY);
        addView( networkSelectorIv );

        goggleIv = new ImageView(context);
        selectorParam = new FrameLayout.LayoutParams(Lib.intRatio(context,true,46),Lib.intRatio(context,false,37));
        selectorParam.setMargins(Lib.intRatio(context,true,360),Lib.intRatio(context,false,6),0,0);
        goggleIv.setImageResource( R.drawable.mode_popup_watch_able );
        goggleIv.setLayoutParams(selectorParam);
        goggleIv.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(goggleIv);





        // Label i is shifted w*i to the right so it sits over segment i; using the same w as the
        // hit rects keeps labels and hit areas aligned.
        masterTv= new TextView(context);
        FrameLayout.LayoutParams masterParam = new FrameLayout.LayoutParams(w,FrameLayout.LayoutParams.WRAP_CONTENT);
        masterParam.setMargins(Lib.intRatio(context,true,16)+w*0,Lib.intRatio(context,false,13),0,0);
        masterTv.setLayoutParams(masterParam);
        masterTv.setGravity(Gravity.CENTER);
        masterTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.floatRatio( getContext(),false, 15.0f ) );
        masterTv.setText( context.getString(R.string.str_master_mode_btn) );
        addView(masterTv);

        individualTv= new TextView(context);
        FrameLayout.LayoutParams individualParam = new FrameLayout.LayoutParams(w,FrameLayout.LayoutParams.WRAP_CONTENT);
        individualParam.setMargins(Lib.intRatio(context,true,16)+w*1,Lib.intRatio(context,false,13),0,0);
        individualTv.setLayoutParams(individualParam);
        individualTv.setGravity(Gravity.CENTER);
        individualTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.floatRatio( getContext(),false, 15.0f ) );
        individualTv.setText( context.getString(R.string.str_individual_mode_btn) );
        addView(individualTv);


        presenterTv= new TextView(context);
        FrameLayout.LayoutParams presenterParam = new FrameLayout.LayoutParams(w,FrameLayout.LayoutParams.WRAP_CONTENT);
        presenterParam.setMargins(Lib.intRatio(context,true,16)+w*2,Lib.intRatio(context,false,13),0,0);
        presenterTv.setLayoutParams(presenterParam);
        presenterTv.setGravity(Gravity.CENTER);
        presenterTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.floatRatio( getContext(),false, 15.0f ) );
        presenterTv.setText( context.getString(R.string.str_presenter_mode_btn) );
        addView(presenterTv);

        discussionTv= new TextView(context);
        FrameLayout.LayoutParams discussionParam = new FrameLayout.LayoutParams(w,FrameLayout.LayoutParams.WRAP_CONTENT);
        discussionParam.setMargins(Lib.intRatio(context,true,16)+w*3,Lib.intRatio(context,false,13),0,0);
        discussionTv.setLayoutParams(discussionParam);
        discussionTv.setGravity(Gravity.CENTER);
        discussionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.floatRatio( getContext(),false, 15.0f ) );
        discussionTv.setText( context.getString(R.string.str_discuss_mode_btn) );
        addView(discussionTv);



        // Returning true on ACTION_DOWN and ACTION_MOVE keeps the gesture delivered to this view
        // so that ACTION_UP arrives; the choice is made only on release.
        networkSelectorIv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:

                        return true;

                    case MotionEvent.ACTION_MOVE:

                        return true;
                    case MotionEvent.ACTION_UP:
                        // Seeding with currentBlock makes a release outside all rects change
                        // nothing. Event coordinates are relative to networkSelectorIv, the same
                        // space as selectorRect, and Rect.contains excludes the right and bottom
                        // edges.
                        findBlock = currentBlock;
                        for(int i = 0;i<selectorRect.length;i++) {
                            if(selectorRect[i].contains((int)event.getX(),(int)event.getY())) {
                                findBlock = i;
                                break;
                            }
                        }
                        if(findBlock != currentBlock) {
                            currentBlock = findBlock;
                            // The listener is called before the images change and only ever
                            // receives values 0 to 3.
                            if(null != onNetworkSelectListener) onNetworkSelectListener.onModeChange( currentBlock );
                            // Same mapping as setMode: only block 1 enables watching, while blocks
                            // 0, 2 and 3 show the disabled watch image.
                            switch (currentBlock){
                                case 0:
                                    networkSelectorIv.setImageResource(R.drawable.mode_popup_button_master);
                                    isWatchable = false;
                                    goggleIv.setImageResource(R.drawable.mode_popup_watch_disable);
                                    invalidate();
                                    break;
                                case 1:
                                    networkSelectorIv.setImageResource(R.drawable.mode_popup_button_individual);
                                    isWatchable = true;
                                    goggleIv.setImageResource(R.drawable.mode_popup_watch_able);
                                    invalidate();
                                    break;
                                case 2:
                                    networkSelectorIv.setImageResource(R.drawable.mode_popup_button_presenter);
                                    isWatchable = false;
                                    goggleIv.setImageResource(R.drawable.mode_popup_watch_disable);
                                    invalidate();
                                    break;
                                case 3:
                                    networkSelectorIv.setImageResource(R.drawable.mode_popup_button_discussion);
                                    isWatchable = false;
                                    goggleIv.setImageResource(R.drawable.mode_popup_watch_disable);
                                    invalidate();
                                    break;
                            }
                        }



                        return false;
                }
                return false;
            }
        });



        // A release on the watch image notifies only while isWatchable is true, so the argument
        // passed is always true.
        goggleIv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:

                        return true;

                    case MotionEvent.ACTION_MOVE:

                        return true;
                    case MotionEvent.ACTION_UP:

                        if( isWatchable ){
                            if(null != onNetworkSelectListener) onNetworkSelectListener.onWatchChange( isWatchable );
                        }
                        return false;
                }
                return false;
            }
        });

    }

    /**
     * Applies a mode from code. It updates the index and images as a touch would, but never calls
     * the listener. An equal mode returns at once; a value outside 0 to 3 is stored with no image
     * change.
     */
    public void setMode(int mode) {
        if(this.currentBlock == mode) return;
        this.currentBlock = mode;
        switch (mode){
            case 0:
                networkSelectorIv.setImageResource(R.drawable.mode_popup_button_master);
                isWatchable = false;
                goggleIv.setImageResource(R.drawable.mode_popup_watch_disable);
                invalidate();
                break;
            case 1:
                networkSelectorIv.setImageResource(R.drawable.mode_popup_button_individual);
                isWatchable = true;
                goggleIv.setImageResource(R.drawable.mode_popup_watch_able);
                invalidate();
                break;
            case 2:
                networkSelectorIv.setImageResource(R.drawable.mode_popup_button_presenter);
                isWatchable = false;
                goggleIv.setImageResource(R.drawable.mode_popup_watch_disable);
                invalidate();
                break;
            case 3:
                networkSelectorIv.setImageResource(R.drawable.mode_popup_button_discussion);
                isWatchable = false;
                goggleIv.setImageResource(R.drawable.mode_popup_watch_disable);
                invalidate();
                break;
        }
    }

    public void setOnNetworkSelectListener(OnNetworkSelectListener onNetworkSelectListener) {
        this.onNetworkSelectListener = onNetworkSelectListener;
    }

    public int getCurrentBlock() {
        return currentBlock;
    }

    /**
     * Sets only the index. The images and isWatchable stay as they were, and a later setMode with
     * the same value returns early without updating them.
     */
    public void setCurrentBlock(int currentBlock) {
        this.currentBlock = currentBlock;
    }
}
