/*
 * Shows a full-screen calibration overlay for the connected pen type and takes it down when
 * calibration ends. The constructor checks the static connection flags in order, Equil, NeoLab,
 * then PenGen, and otherwise falls back to the Legato view, so just one of the four view fields is
 * set. That view is registered with PenService and added over the activity's content. Finishing
 * shows an info dialog and closes on its dismissal, while cancelling closes at once. Either path
 * hides the view, clears its field and notifies the OnOriginViewCloseListener. close and
 * setOriginViewRotate act on whichever field is still set.
 */
package com.tormelor.omniboard.lck1203.origin;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import com.tormelor.omniboard.lck1203.forSmartPhone.PenService;
import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.penconnect.EquilPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.NeoLabPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;
import com.tormelor.omniboard.lck1203.util.UtilDialog;

public class OriginViewBase {

    private Activity parentActivity;

    private OriginViewForLegato originView;
    private OriginViewForEquil originViewForEquil;
    private OriginViewForNeoLab originViewForNeoLab;
    private OriginViewForPenGen originViewForPenGen;

    /**
     * When rotate is true, the Equil, NeoLab and PenGen views are turned 180 degrees at creation.
     * The Legato view starts unturned, though setOriginViewRotate can turn it later. rotateOffset
     * is passed only to the NeoLab view.
     */
    public OriginViewBase(Activity activity, boolean rotate, int rotateOffset){
        parentActivity = activity;

        if (EquilPenCtrl.isEquilConnected) {
            originViewForEquil = new OriginViewForEquil(parentActivity);
            //setOnOriginEventListener: 오리진 종료 처리등 실제 오리진 처리가 끝난후 처리해야될것들.
            originViewForEquil.setOnOriginEventListener(new OriginViewForEquil.OnOriginEventListener() {
                @Override
                public void onOriginDone() {
                    // The view is closed by the dialog's dismiss listener, not by this callback,
                    // so the overlay stays in place while the dialog is shown.
                    String title = parentActivity.getString(R.string.str_calibration_done_title);
                    String message = parentActivity.getString(R.string.str_calibration_done_msg);
                    //성공하고 나면서 "닫힘"
                    UtilDialog.showInfoDialog( parentActivity, title, message ).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            originViewForEquil.setVisibility(View.GONE);
                            originViewForEquil = null;
                            // The listener is called without a null check, so
                            // setOnOriginViewCloseListener must be called before calibration can
                            // end.
                            onOriginViewCloseListener.OnOriginViewClose();
                        }
                    });
                }

                @Override
                public void onOriginCancel() {
                    originViewForEquil.setVisibility(View.GONE);
                    originViewForEquil = null;
                    onOriginViewCloseListener.OnOriginViewClose();
                }
            });
            // Registration happens before the view is added. In this class the view is afterwards
            // only set to GONE, never removed from the activity.
            PenService.getInstance().registerReceiver(parentActivity, originViewForEquil);
            if(rotate){
                originViewForEquil.setRotation(180f);
            }
            // addContentView adds rather than replaces, and MATCH_PARENT in both directions makes
            // the view cover the existing layout completely.
            parentActivity.addContentView(originViewForEquil, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        } else if(NeoLabPenCtrl.isConnected){

            // The find action item stays disabled while the NeoLab calibration runs. Finishing
            // (after the dialog), cancelling and close all enable it again.
            PenService.getInstance().setEnableFindActionItem(false);
            originViewForNeoLab = new OriginViewForNeoLab(parentActivity, rotateOffset);
            originViewForNeoLab.setOnOriginEventListener(new OriginViewForNeoLab.OnOriginEventListener() {
                @Override
                public void onOriginDone() {
                    String title = parentActivity.getString(R.string.str_calibration_done_title);
                    String message = parentActivity.getString(R.string.str_calibration_done_msg);
                    UtilDialog.showInfoDialog( parentActivity, title, message ).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            PenService.getInstance().setEnableFindActionItem(true);
                            originViewForNeoLab.setVisibility(View.GONE);
                            originViewForNeoLab = null;
                            onOriginViewCloseListener.OnOriginViewClose();
                        }
                    });
                }

                @Override
                public void onOriginCancel() {
                    PenService.getInstance().setEnableFindActionItem(true);
                    originViewForNeoLab.setVisibility(View.GONE);
                    originViewForNeoLab = null;
                    onOriginViewCloseListener.OnOriginViewClose();
                }
            });
            PenService.getInstance().registerReceiver(parentActivity, originViewForNeoLab);
            if(rotate){
                originViewForNeoLab.setRotation(180f);
            }
            parentActivity.addContentView(originViewForNeoLab, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else if(PenGenPenCtrl.isConnected){

            originViewForPenGen = new OriginViewForPenGen(parentActivity);
            originViewForPenGen.setOnOriginEventListener(new OriginViewForPenGen.OnOriginEventListener() {
                @Override
                public void onOriginDone() {
                    String title = parentActivity.getString(R.string.str_calibration_done_title);
                    String message = parentActivity.getString(R.string.str_calibration_done_msg);
                    UtilDialog.showInfoDialog( parentActivity, title, message ).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            originViewForPenGen.setVisibility(View.GONE);
                            originViewForPenGen = null;
                            onOriginViewCloseListener.OnOriginViewClose();
                        }
                    });
                }

                @Override
                public void onOriginCancel() {
                    originViewForPenGen.setVisibility(View.GONE);
                    originViewForPenGen = null;
                    onOriginViewCloseListener.OnOriginViewClose();
                }
            });
            PenService.getInstance().registerReceiver(parentActivity, originViewForPenGen);
            if(rotate){
                originViewForPenGen.setRotation(180f);
            }
            parentActivity.addContentView(originViewForPenGen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            // Used when none of the three connection flags is set.
            originView = new OriginViewForLegato(parentActivity);
            //setOnOriginEventListener: 오리진 종료 처리등 실제 오리진 처리가 끝난후 처리해야될것들.
            originView.setOnOriginEventListener(new OriginViewForLegato.OnOriginEventListener() {
                @Override
                public void onOriginDone() {
                    String title = parentActivity.getString(R.string.str_calibration_done_title);
                    String message = parentActivity.getString(R.string.str_calibration_done_msg);
                    //성공하고 나면서 "닫힘"
                    UtilDialog.showInfoDialog( parentActivity, title, message ).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            originView.setVisibility(View.GONE);
                            originView = null;
                            onOriginViewCloseListener.OnOriginViewClose();
                        }
                    });
                }

                @Override
                public void onOriginCancel() {
                    originView.setVisibility(View.GONE);
                    originView = null;
                    onOriginViewCloseListener.OnOriginViewClose();
                }
            });
            PenService.getInstance().registerReceiver(parentActivity, originView);
            parentActivity.addContentView(originView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Notified only when a view closes itself through done or cancel; close() never calls it.
     */
    private OnOriginViewCloseListener onOriginViewCloseListener;
    public void setOnOriginViewCloseListener(OnOriginViewCloseListener onOriginViewCloseListener){
        this.onOriginViewCloseListener = onOriginViewCloseListener;
    }
    public interface OnOriginViewCloseListener{
        public void OnOriginViewClose();
    }


    /**
     * Closes from outside without notifying onOriginViewCloseListener. It enables the find action
     * item for every pen type, then hides and clears the first non-null view field, which is the
     * one the constructor created. Once the view has closed, further calls only repeat the enable.
     */
    public void close(){
        PenService.getInstance().setEnableFindActionItem(true);

        if(originView != null){
            originView.setVisibility(View.GONE);
            originView = null;
        } else if(originViewForEquil != null){
            originViewForEquil.setVisibility(View.GONE);
            originViewForEquil = null;
        } else if(originViewForNeoLab != null){
            originViewForNeoLab.setVisibility(View.GONE);
            originViewForNeoLab = null;
        } else if( originViewForPenGen != null){
            originViewForPenGen.setVisibility(View.GONE);
            originViewForPenGen = null;
        }
    }

    /**
     * The degree is 180 when rotate is true and 0 otherwise, so passing false undoes an earlier
     * turn. It applies only to the view still set and does nothing after the view has closed.
     */
    public void setOriginViewRotate(boolean rotate){
        int degree = 0;
        if(rotate){
            degree = 180;
        }

        if(originView != null){
            originView.setRotation(degree);
        } else if(originViewForEquil != null){
            originViewForEquil.setRotation(degree);
        } else if(originViewForNeoLab != null){
            originViewForNeoLab.setRotation(degree);
        } else if( originViewForPenGen != null){
            originViewForPenGen.setRotation(degree);
        }
    }
}
