/*
 * Builds a fixed-size popup toolbox that holds five BoxItemCv buttons in one row and funnels each
 * button's tap to a single OnItemActionListener. The constructor loads the background, creates the
 * buttons with their serial numbers and margins, adds them as children, and wires each one to
 * forward into the shared listener field. Because that field is read at tap time, the listener can
 * be set at any point after construction. The popup itself swallows touches that land between
 * buttons.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.util.Lib;

/**
 * 工具box的view.包含5个text box item.
 * 
 */
public class BoxRefineCv extends FrameLayout {

	/**
	 * Shared target of all five button forwarders; while it is null, taps are dropped.
	 */
	private OnItemActionListener onItemActionListener = null;

	/**
	 * Kept so setViewPosition can change the margins without building new params.
	 */
	private FrameLayout.LayoutParams rootParams = null;

	private BoxItemCv saveBoxItemCv = null;
	private BoxItemCv caliBoxItemCv = null;
	private BoxItemCv mouseBoxItemCv = null;
	private BoxItemCv newPageBoxItemCv = null;
	private BoxItemCv trashCanBoxItemCv = null;

	/**
	 * Values in the units Lib.intRatio takes, applied before scaling.
	 */
	private final int startItemPosX = 18;
	private final int itemGapWidth = 72;
	
	/**
	 * Constructor
	 * @param context
	 * @param leftMgn
	 * @param topMgn
	 */
	public BoxRefineCv(Context context,int leftMgn, int topMgn) {
		super(context);

		// The popup takes the Lib.intRatio values for 370 by 80 and is pinned to its parent's
		// top-left, so the margins act as offsets from that corner.
		rootParams = new FrameLayout.LayoutParams(Lib.intRatio(context, true,
				370), Lib.intRatio(context, false, 80), android.view.Gravity.TOP
				| android.view.Gravity.LEFT);
		rootParams.setMargins(leftMgn, topMgn, 0, 0);
		setLayoutParams(rootParams);
		setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.toolbox_popup_bg));

		// Buttons sit at x = 18 + 72 * i before scaling, which gives 18, 90, 162, 234 and 306, all
		// at y 15; with a 45-wide button the last one ends at 351, inside the 370 width.
		saveBoxItemCv = new BoxItemCv(context, R.drawable.toolbox_popup_save,
				R.drawable.toolbox_popup_save_disable, 0, Lib.intRatio(context, true,
						startItemPosX), Lib.intRatio(context, false, 15));
		caliBoxItemCv = new BoxItemCv(context, R.drawable.toolbox_popup_calibration, 
				R.drawable.toolbox_popup_calibration_disable, 1,Lib.intRatio(context,
				true, startItemPosX + itemGapWidth), Lib.intRatio(context, false,
				15));
		mouseBoxItemCv = new BoxItemCv(context, R.drawable.toolbox_popup_mouse, 
				R.drawable.toolbox_popup_mouse_disable, 2, Lib.intRatio(context, true,
				startItemPosX + itemGapWidth * 2), Lib.intRatio(context,
				false, 15));
		newPageBoxItemCv = new BoxItemCv(context, R.drawable.toolbox_popup_new, 
				R.drawable.toolbox_popup_new_disable, 3, Lib.intRatio(context, true,
				startItemPosX + itemGapWidth * 3), Lib.intRatio(context,
				false, 15));
		// This button carries serial number 5, so listeners see 0, 1, 2, 3 and 5, and no button
		// reports 4.
		trashCanBoxItemCv = new BoxItemCv(context,
				R.drawable.toolbox_popup_delete,
				R.drawable.toolbox_popup_delete_disable, 5, Lib.intRatio(context,
						true, startItemPosX + itemGapWidth * 4), Lib.intRatio(
						context, false, 15));

		addView(saveBoxItemCv);
		addView(caliBoxItemCv);
		addView(mouseBoxItemCv);
		addView(newPageBoxItemCv);
		addView(trashCanBoxItemCv);

		// Each forwarder passes on the button's own serial number, not one fixed here, and does
		// nothing while no action listener is set.
		saveBoxItemCv.setOnItemPressListener(new BoxItemCv.ItemPressListener() {

			@Override
			public void onItemPress(int serialNumber, MotionEvent event) {
				if (onItemActionListener != null)
					onItemActionListener.onItemAction(serialNumber, event);
			}
		});

		caliBoxItemCv.setOnItemPressListener(new BoxItemCv.ItemPressListener() {

			@Override
			public void onItemPress(int serialNumber, MotionEvent event) {
				if (onItemActionListener != null)
					onItemActionListener.onItemAction(serialNumber, event);
			}
		});

		mouseBoxItemCv.setOnItemPressListener(new BoxItemCv.ItemPressListener() {

			@Override
			public void onItemPress(int serialNumber, MotionEvent event) {
				if (onItemActionListener != null)
					onItemActionListener.onItemAction(serialNumber, event);
			}
		});

		newPageBoxItemCv.setOnItemPressListener(new BoxItemCv.ItemPressListener() {

			@Override
			public void onItemPress(int serialNumber, MotionEvent event) {
				if (onItemActionListener != null)
					onItemActionListener.onItemAction(serialNumber, event);
			}
		});

		trashCanBoxItemCv
				.setOnItemPressListener(new BoxItemCv.ItemPressListener() {

					@Override
					public void onItemPress(int serialNumber, MotionEvent event) {
						if (onItemActionListener != null)
							onItemActionListener
									.onItemAction(serialNumber, event);
					}
				});
	}

	/**
	 * interface for action on text box item
	 *
	 */
	public interface OnItemActionListener {
		public void onItemAction(int serialNumber, MotionEvent event);
	}

	/**
	 * Replaces any earlier listener; passing null silences all five buttons.
	 */
	public void setOnItemActionListener(OnItemActionListener listener) {
		onItemActionListener = listener;
	}
	/**
	 * 變更位置
	 * @param leftMgn	左側邊距
	 * @param topMgn	上側邊距
	 */
	public void setViewPosition(int leftMgn, int topMgn) {

		// Reuses the same params object and reapplies it so the parent lays the popup out again at
		// the new offsets.
		rootParams.setMargins(leftMgn, topMgn, 0, 0);
		setLayoutParams(rootParams);
	}

	public BoxItemCv getSaveBoxItemCv() {
		return saveBoxItemCv;
	}

	/**
	 * Replaces only the stored reference; the child added in the constructor stays in the layout
	 * and keeps its forwarder, and the same holds for the other item setters.
	 */
	public void setSaveBoxItemCv(BoxItemCv saveBoxItemCv) {
		this.saveBoxItemCv = saveBoxItemCv;
	}

	public BoxItemCv getCaliBoxItemCv() {
		return caliBoxItemCv;
	}

	public void setCaliBoxItemCv(BoxItemCv caliBoxItemCv) {
		this.caliBoxItemCv = caliBoxItemCv;
	}

	public BoxItemCv getMouseBoxItemCv() {
		return mouseBoxItemCv;
	}

	public void setMouseBoxItemCv(BoxItemCv mouseBoxItemCv) {
		this.mouseBoxItemCv = mouseBoxItemCv;
	}

	public BoxItemCv getNewPageBoxItemCv() {
		return newPageBoxItemCv;
	}

	public void setNewPageBoxItemCv(BoxItemCv newPageBoxItemCv) {
		this.newPageBoxItemCv = newPageBoxItemCv;
	}

	public BoxItemCv getTrashCanBoxItemCv() {
		return trashCanBoxItemCv;
	}

	public void setTrashCanBoxItemCv(BoxItemCv trashCanBoxItemCv) {
		this.trashCanBoxItemCv = trashCanBoxItemCv;
	}

	/**
	 * Consuming every touch that no button took keeps it from reaching views behind the popup.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

}
