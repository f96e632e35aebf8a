/*
 * Stacks a NetworkContentsCv and a NetworkContanerCv in one frame and funnels their callbacks into
 * a single OnNetworkStateListener. Mode changes, watch presses, list selections and refresh
 * presses each map to one listener method. Each relay reads the listener field when the event
 * fires, so the listener can be set after construction.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tormelor.omniboard.lck1203.util.Lib;

public class NetworkRefineCv extends FrameLayout {


    public interface OnNetworkStateListener {
        public void onModeChanged(int mode);
        public void onListPressed(int position, View view);
        public void onWatchPressed();
        public void onRefreshPressed();
    }

    private OnNetworkStateListener onNetworkStateListener = null;

    private FrameLayout.LayoutParams rootParams = null;

    private NetworkContanerCv networkContaner = null;
    private NetworkContentsCv networkContentsCv = null;

    public NetworkRefineCv(Context context, int l, int t) {
        super(context);

        this.rootParams = new FrameLayout.LayoutParams(Lib.intRatio(context,true,418),Lib.intRatio(context,true,564));
        this.rootParams.setMargins(l,t,0,0);
        this.setLayoutParams(this.rootParams);


        // Starts hidden. Nothing in this class shows it, so the owner reaches it through
        // getNetworkContentsCv to change its visibility.
        networkContentsCv = new NetworkContentsCv(context);
        networkContentsCv.setVisibility( View.INVISIBLE );
        networkContentsCv.setOnContentChangedListener(new NetworkContentsCv.OnContentChangedListener() {
            @Override
            public void onSelect(int position, View view) {
                if( null != onNetworkStateListener ) onNetworkStateListener.onListPressed( position , view );
            }

            @Override
            public void onRefresh() {
                if( null != onNetworkStateListener ) onNetworkStateListener.onRefreshPressed();
            }
        });
        // Added before the mode bar, so the bar, added last, is drawn on top where both overlap at
        // the top-left corner.
        this.addView( networkContentsCv );





        this.networkContaner = new NetworkContanerCv(context,0,0);
        this.networkContaner.setOnNetworkSelectListener(new NetworkContanerCv.OnNetworkSelectListener() {
            @Override
            public void onWatchChange(boolean isWatchable) {
                // The boolean is dropped; it is always true when this fires, because the bar
                // reports only while watching is allowed.
                if( null != onNetworkStateListener ) onNetworkStateListener.onWatchPressed();
            }

            @Override
            public void onModeChange(int mode) {
                // Only modes 0 to 3 are forwarded, which are the only values the bar's touch
                // handler produces.
                switch (mode){
                    case 0:
                        if( null != onNetworkStateListener ) onNetworkStateListener.onModeChanged( mode );
                        break;
                    case 1:
                        if( null != onNetworkStateListener ) onNetworkStateListener.onModeChanged( mode );
                        break;
                    case 2:
                        if( null != onNetworkStateListener ) onNetworkStateListener.onModeChanged( mode );
                        break;
                    case 3:
                        if( null != onNetworkStateListener ) onNetworkStateListener.onModeChanged( mode );
                        break;
                }

            }
        });
        addView( networkContaner );
    }


    public void setOnNetworkStateListener(OnNetworkStateListener onNetworkStateListener) {
        this.onNetworkStateListener = onNetworkStateListener;
    }

    /**
     * Reuses the same params object; calling setLayoutParams again makes the parent lay this view
     * out with the new margins.
     */
    public void setViewPosition(int l, int t){
        this.rootParams.setMargins(l,t,0,0);
        this.setLayoutParams(this.rootParams);
    }

    public NetworkContanerCv getNetworkContaner() {
        return networkContaner;
    }

    /**
     * Replaces only the field. The bar already added as a child and wired to the listener stays in
     * place.
     */
    public void setNetworkContaner(NetworkContanerCv networkContaner) {
        this.networkContaner = networkContaner;
    }

    public NetworkContentsCv getNetworkContentsCv() {
        return networkContentsCv;
    }

    /**
     * Replaces only the field. The panel already in the layout keeps its relay to the listener.
     */
    public void setNetworkContentsCv(NetworkContentsCv networkContentsCv) {
        this.networkContentsCv = networkContentsCv;
    }
}
