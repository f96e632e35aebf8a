/*
 * Builds a horizontal toolbar of eight ItemCv buttons over a menu background and forwards every
 * button press to one listener supplied by the owner. The constructor sizes the bar, creates each
 * button with its serial number, wires each button's press callback to the shared
 * onItemActionListener field, and adds the buttons to an inner LinearLayout in display order.
 * Owners tell buttons apart by the serial number passed to onItemAction, not by position. Each
 * callback reads the field when the press arrives, so the listener can be registered or replaced
 * at any time. setViewPosition moves the bar by rewriting the margins of the same layout params
 * object.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.util.Lib;

public class ItemContanerCv extends FrameLayout {
	
	/**
	 * Position passed to the constructor and returned by the getters; setViewPosition leaves these
	 * unchanged.
	 */
	private int viewXpos;
	private int viewYpos;
	/**
	 * Flag reported by the isShown override; it changes only through setShown.
	 */
	private boolean isShown = true;
	
	/**
	 * Layout params of this bar; setViewPosition mutates this object and reapplies it, so the
	 * width, height and gravity set in the constructor are kept.
	 */
	private FrameLayout.LayoutParams rootParams = null;
	private ItemCv prevItemCv = null;
	private ItemCv nextItemCv = null;
	private ItemCv homeItemCv = null;
	private ItemCv penItemCv = null;
	private ItemCv colorItemCv = null;
	private ItemCv boxItemCv = null;
	private ItemCv networkItemCv = null;
	private ItemCv zoomItemCv =  null;
	
	/**
	 * Single receiver for all eight buttons; while it is null, presses are dropped.
	 */
	private OnItemActionListener onItemActionListener = null;
	
	public ItemContanerCv(Context context, int xPos, int yPos) {
		super(context);
		this.viewXpos = xPos;
		this.viewYpos = yPos;
		
		// Every size here goes through Lib.intRatio, with true for widths and x offsets and false
		// for heights and y offsets. The bar is 772 by 67 in those units, anchored top-left with a
		// left margin of 14.
		rootParams = new FrameLayout.LayoutParams(Lib.intRatio(context, true, 772) , Lib.intRatio(context, false, 67), Gravity.LEFT | Gravity.TOP);
		rootParams.setMargins(Lib.intRatio(context, true, 14), 0, 0, 0);
		setLayoutParams(rootParams);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_bg));
		
		// The inner row fills the same 772 by 67 area, so the buttons line up left to right over
		// the background.
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new FrameLayout.LayoutParams(Lib.intRatio(context, true, 772), Lib.intRatio(context, false, 67)));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		addView(layout);
		
		// Serial numbers run 0 to 7 and are what the listener receives. Prev gets a left margin of
		// 75, next 25 and the rest 30, all 6 from the top. Zoom uses the longer constructor with
		// isToggle true, so it stays pressed between taps. Color is the only button in color mode
		// and starts with a black box.
		prevItemCv = new ItemCv(context, R.drawable.back, 0, Lib.intRatio(context, true, 75),  Lib.intRatio(context, false, 6), false, 0);
		nextItemCv = new ItemCv(context, R.drawable.next, 1, Lib.intRatio(context, true, 25),  Lib.intRatio(context, false, 6), false, 0);
		homeItemCv = new ItemCv(context, R.drawable.m_home, 2, Lib.intRatio(context, true, 30),  Lib.intRatio(context, false, 6), false, 0);
		zoomItemCv = new ItemCv(context, R.drawable.m_zoom, 7, Lib.intRatio(context, true, 30),  Lib.intRatio(context, false, 6), true, false, 0);
		penItemCv = new ItemCv(context, R.drawable.m_pencil, 3, Lib.intRatio(context, true, 30),  Lib.intRatio(context, false, 6), false, 0);
		colorItemCv = new ItemCv(context, R.drawable.m_color, 4, Lib.intRatio(context, true, 30),  Lib.intRatio(context, false, 6), true, Color.BLACK);
		boxItemCv = new ItemCv(context, R.drawable.m_toolbox, 5, Lib.intRatio(context, true, 30),  Lib.intRatio(context, false, 6), false, 0);
		
		networkItemCv = new ItemCv(context, R.drawable.m_mode_individual, 6, Lib.intRatio(context, true, 30),  Lib.intRatio(context, false, 6), false, 0);
		
		// All eight callbacks do the same thing: look up the listener at press time and pass the
		// serial number and event through unchanged, so a listener set after construction still
		// gets every press.
		prevItemCv.setOnItemPressListemer(new ItemCv.ItemPressListener() {
			@Override
			public void onItemPress(int itemSerialNumber, MotionEvent event) {
				if(ItemContanerCv.this.onItemActionListener != null) {
					ItemContanerCv.this.onItemActionListener.onItemAction(itemSerialNumber, event);
				}
			}
		});
		
		nextItemCv.setOnItemPressListemer(new ItemCv.ItemPressListener() {
			@Override
			public void onItemPress(int itemSerialNumber, MotionEvent event) {
				if(ItemContanerCv.this.onItemActionListener != null) {
					ItemContanerCv.this.onItemActionListener.onItemAction(itemSerialNumber, event);
				}
			}
		});
		
		homeItemCv.setOnItemPressListemer(new ItemCv.ItemPressListener() {
			@Override
			public void onItemPress(int itemSerialNumber, MotionEvent event) {
				if(ItemContanerCv.this.onItemActionListener != null) {
					ItemContanerCv.this.onItemActionListener.onItemAction(itemSerialNumber, event);
				}
			}
		});
		
		penItemCv.setOnItemPressListemer(new ItemCv.ItemPressListener() {
			@Override
			public void onItemPress(int itemSerialNumber, MotionEvent event) {
				if(ItemContanerCv.this.onItemActionListener != null) {
					ItemContanerCv.this.onItemActionListener.onItemAction(itemSerialNumber, event);
				}
			}
		});
		
		colorItemCv.setOnItemPressListemer(new ItemCv.ItemPressListener() {
			@Override
			public void onItemPress(int itemSerialNumber, MotionEvent event) {
				if(ItemContanerCv.this.onItemActionListener != null) {
					ItemContanerCv.this.onItemActionListener.onItemAction(itemSerialNumber, event);
				}
			}
		});
		
		boxItemCv.setOnItemPressListemer(new ItemCv.ItemPressListener() {
			@Override
			public void onItemPress(int itemSerialNumber, MotionEvent event) {
				if(ItemContanerCv.this.onItemActionListener != null) {
					ItemContanerCv.this.onItemActionListener.onItemAction(itemSerialNumber, event);
				}
			}
		});
		
		networkItemCv.setOnItemPressListemer(new ItemCv.ItemPressListener() {
			@Override
			public void onItemPress(int itemSerialNumber, MotionEvent event) {
				if(ItemContanerCv.this.onItemActionListener != null) {
					ItemContanerCv.this.onItemActionListener.onItemAction(itemSerialNumber, event);
				}
			}
		});
		
		zoomItemCv.setOnItemPressListemer(new ItemCv.ItemPressListener() {
			@Override
			public void onItemPress(int itemSerialNumber, MotionEvent event) {
				if(ItemContanerCv.this.onItemActionListener != null) {
					ItemContanerCv.this.onItemActionListener.onItemAction(itemSerialNumber, event);
				}
			}
		});
		
		// Display order differs from serial order: zoom (7) sits fourth, between home and pen, so
		// code that matches presses must use the serial number.
		layout.addView(prevItemCv);
		layout.addView(nextItemCv);
		layout.addView(homeItemCv);
		layout.addView(zoomItemCv);
		layout.addView(penItemCv);
		layout.addView(colorItemCv);
		layout.addView(boxItemCv);
		layout.addView(networkItemCv);
	}
	
	public void setOnItemActionListener(OnItemActionListener listener) {
		this.onItemActionListener = listener;
	}
	
	/**
	 * Replaces all four margins: x and y become left and top, right and bottom become zero, and
	 * the left margin of 14 from the constructor is lost.
	 */
	public void setViewPosition(int x, int y) {
		rootParams.setMargins(x, y, 0, 0);
		setLayoutParams(rootParams);
	}
	
	public int getViewXpos() {
		return viewXpos;
	}

	public void setViewXpos(int viewXpos) {
		this.viewXpos = viewXpos;
	}

	public int getViewYpos() {
		return viewYpos;
	}

	public void setViewYpos(int viewYpos) {
		this.viewYpos = viewYpos;
	}

	/**
	 * Returns the flag alone, so callers get the value last given to setShown (true initially)
	 * whatever the view's actual visibility.
	 */
	@Override
	public boolean isShown() {
		return isShown;
	}

	public void setShown(boolean isShown) {
		this.isShown = isShown;
	}

	public FrameLayout.LayoutParams getRootParams() {
		return rootParams;
	}

	/**
	 * Only swaps the stored reference; the new object is not applied to the view until
	 * setLayoutParams runs, and setViewPosition then edits this new object.
	 */
	public void setRootParams(FrameLayout.LayoutParams rootParams) {
		this.rootParams = rootParams;
	}

	public ItemCv getPrevItemCv() {
		return prevItemCv;
	}

	/**
	 * Replaces only the field; the button already in the row keeps its place and its callback.
	 */
	public void setPrevItemCv(ItemCv prevItemCv) {
		this.prevItemCv = prevItemCv;
	}

	public ItemCv getNextItemCv() {
		return nextItemCv;
	}

	public void setNextItemCv(ItemCv nextItemCv) {
		this.nextItemCv = nextItemCv;
	}

	public ItemCv getHomeItemCv() {
		return homeItemCv;
	}

	public void setHomeItemCv(ItemCv homeItemCv) {
		this.homeItemCv = homeItemCv;
	}

	public ItemCv getPenItemCv() {
		return penItemCv;
	}

	public void setPenItemCv(ItemCv penItemCv) {
		this.penItemCv = penItemCv;
	}

	public ItemCv getColorItemCv() {
		return colorItemCv;
	}

	public void setColorItemCv(ItemCv colorItemCv) {
		this.colorItemCv = colorItemCv;
	}

	public ItemCv getBoxItemCv() {
		return boxItemCv;
	}

	public void setBoxItemCv(ItemCv boxItemCv) {
		this.boxItemCv = boxItemCv;
	}
	
	public ItemCv getNetworkItemCv() {
		return networkItemCv;
	}

	public void setNetworkItemCv(ItemCv networkItemCv) {
		this.networkItemCv = networkItemCv;
	}

	public ItemCv getZoomItemCv() {
		return zoomItemCv;
	}
	
	/**
	 * itemSerialNumber identifies which toolbar button fired, and event is the ACTION_UP event
	 * from ItemCv.
	 */
	public interface OnItemActionListener {
		void onItemAction(int itemSerialNumber, MotionEvent event);
	}
}
