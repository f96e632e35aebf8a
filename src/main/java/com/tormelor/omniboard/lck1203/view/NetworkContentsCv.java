/*
 * Builds a panel with a refresh image above a ListView without dividers, and reports taps to one
 * OnContentChangedListener. A list item click becomes onSelect with its position and row view, and
 * a completed touch on the refresh image becomes onRefresh. No adapter is set here; list content
 * is supplied through the ListView returned by getLv.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.util.Lib;

public class NetworkContentsCv extends FrameLayout {

    public interface OnContentChangedListener {
        void onSelect(int position, View view);
        void onRefresh();
    }

    private OnContentChangedListener onContentChangedListener;



    private FrameLayout.LayoutParams        rootParams;
    private ListView lv;
    private ImageView refreshIv;
    public NetworkContentsCv(Context context) {
        super(context);

        this.rootParams = new FrameLayout.LayoutParams(Lib.intRatio(context,true,418),Lib.intRatio(context,true,564));
        this.rootParams.setMargins(0,0,0,0);
        this.setLayoutParams(this.rootParams);
        this.setBackgroundResource(R.drawable.mode_popup_list_bg);


        FrameLayout.LayoutParams refreshParam;
        refreshIv = new ImageView(context);
        refreshParam = new FrameLayout.LayoutParams(Lib.intRatio(context,true,111),Lib.intRatio(context,false,25));
        refreshParam.setMargins(Lib.intRatio(context,true,15),Lib.intRatio(context,false,70),0,0);
        refreshIv.setLayoutParams(refreshParam);
        refreshIv.setScaleType(ImageView.ScaleType.FIT_XY);
        refreshIv.setImageResource(R.drawable.mode_popup_refresh);
        addView(refreshIv);

        // Placed at a scaled top margin of 115 so the list starts below the refresh image, which
        // ends at 70 + 25 = 95 in the same units.
        lv = new ListView(context);
        FrameLayout.LayoutParams lvParam = new FrameLayout.LayoutParams(Lib.intRatio(context,true,418),Lib.intRatio(context,false,439));
        lvParam.setMargins(0,Lib.intRatio(context,false,115),0,0);
        lv.setLayoutParams(lvParam);
        lv.setDividerHeight(0);
        addView(lv);







        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(null!=onContentChangedListener)onContentChangedListener.onSelect( position , view );
            }
        });



        // ACTION_DOWN shows the pressed drawable and returns true so the rest of the gesture,
        // including ACTION_UP, comes here. ACTION_UP restores the normal drawable and then fires
        // onRefresh, wherever the finger is released.
        refreshIv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        refreshIv.setImageResource(R.drawable.mode_popup_refresh_selected);
                        return true;

                    case MotionEvent.ACTION_MOVE:

                        return true;
                    case MotionEvent.ACTION_UP:
                        refreshIv.setImageResource(R.drawable.mode_popup_refresh);

                        if(null!=onContentChangedListener)onContentChangedListener.onRefresh();

                        return false;
                }
                return false;
            }
        });


    }

    public ListView getLv() {
        return lv;
    }

    /**
     * Replaces only the field. The ListView already added to the layout, with its click listener,
     * stays on screen, and getLv then returns the new one.
     */
    public void setLv(ListView lv) {
        this.lv = lv;
    }


    public void setOnContentChangedListener(OnContentChangedListener onContentChangedListener) {
        this.onContentChangedListener = onContentChangedListener;
    }
}
