/*
 * Runs a two-point calibration that ties screen positions to pen coordinates for an Equil pen. In
 * the first phase the user drags two crosshair targets by touch, which fix the top-left and
 * bottom-right corners of a rectangle, and confirms by tapping the grey info box at the top. In
 * the second phase pen events from PenService arrive through onPen, and one stroke on the first
 * target and then one on the second each record a pen position. The last stroke fills in the other
 * two corners, stores the screen and pen corners in the ORIGIN_SETTING preferences, hands them to
 * EquilPenCtrl and reports completion to the listener. onSizeChanged must run before any drawing,
 * touch or pen input, since it builds the points and the info box.
 */
package com.tormelor.omniboard.lck1203.origin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.tormelor.omniboard.lck1203.forSmartPhone.PenEvent;
import com.tormelor.omniboard.lck1203.forSmartPhone.PenService;
import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.penconnect.EquilPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.UtilDialog;

public class OriginViewForEquil extends View implements PenService.OnPenEventListener {
	/**
	 * OriginViewForEquil Listener
	 */
	public interface OnOriginEventListener {
		public void onOriginDone();
		public void onOriginCancel();
	}
	/**
	 * Receives completion or cancellation; it must be set before the second pen reading or a
	 * disconnect dialog is dismissed, since both call it directly.
	 */
	private OnOriginEventListener onOriginEventListener;
	
	private int viewWidth;
	private int viewHeight;
	
	private Bitmap bm;
    private Canvas canvas;
	
    /**
     * Number of targets the pen has already recorded in this round: 0 while waiting for the first
     * target, 1 while waiting for the second.
     */
    private int originCount = 0;

    private boolean isPointSelected = false;
    private boolean isInfoBoxSelected = false;
    /**
     * Last accepted finger position during a drag; each move shifts the target by the finger's
     * change since this position.
     */
    private float pointX;
    private float pointY;
    /**
     * 0 for the first target (originPoints[0]), 1 for the second (originPoints[2]), or -1 when
     * nothing is being dragged.
     */
    private int selectedPointIndex = -1;
    /**
     * One paint per target, whose colour shows its state: green while positioning, blue for the
     * next pen target, red while the pen is down on it, and black otherwise.
     */
    private Paint[] pointPaint;
    private RectF infoBoxArea;
    private Paint textPaint = new Paint();
    private Paint infoBoxPaint = new Paint();
    /**
     * View width divided by 800, used only to scale the text size.
     */
    private float sizeRate = 1;
    
    /**
     * False during touch positioning and true once the info box is tapped; pen input is ignored
     * until then, and touch can no longer move the targets afterwards.
     */
    private boolean isPositioningDone = false;
    
	/**
	 * Screen corners in the order top-left, top-right, bottom-right, bottom-left. Only 0 and 2 are
	 * dragged; 1 and 3 are rebuilt from them when calibration ends, and entries beyond 3 are not
	 * read here.
	 */
	private PointF[] originPoints = new PointF[9];
	/**
	 * Pen coordinates in the same corner order as originPoints.
	 */
	private PointF[] penPoints = new PointF[9];
	
	/**
	 * True between a pen down and its up, so repeated down events don't restart the current
	 * target.
	 */
	private boolean isStart = false;
	/**
	 * Set once the second target is recorded; later pen events are ignored.
	 */
	private boolean isOriginEnd = false;
	
	private Context context = null;
	
	private Paint originRectPaint;
	
	/**
	 * Size in pixels of a target's touch area; it is also the unit for the minimum spacing between
	 * the targets and the offset that lifts a dragged target above the finger.
	 */
	private int originPointSize;
	
    /**
     * Constructor
     */
	public OriginViewForEquil(Context context) {
		super(context);
		
		this.context = context;
		
        pointPaint = new Paint[2];
		// init visible point Paint
		for(int i=0; i<pointPaint.length; i++) {
			pointPaint[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
	    	pointPaint[i].setStrokeWidth(1f);
	    	pointPaint[i].setStyle(Paint.Style.STROKE);
	    	pointPaint[i].setColor(Color.GREEN);
		}
		
		originRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		originRectPaint.setStrokeWidth(1f);
		originRectPaint.setStyle(Paint.Style.STROKE);
		originRectPaint.setColor(Color.RED);
		
		originPointSize = Lib.intRatio(context, true, 80);
        
		// Returning true for every event keeps the whole gesture, including moves and the up,
		// coming to this listener.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float touchPositionX = event.getX();
				float touchPositionY = event.getY();
				
				// The hit test runs on every event; a down on a target starts a drag, otherwise a
				// down inside the info box during positioning arms the confirm tap.
				int selectedIndex = isPointSelected(touchPositionX, touchPositionY);
		        int action = event.getAction();
		        
				if(action == MotionEvent.ACTION_DOWN && selectedIndex >= 0) {
					isPointSelected = true;
					selectedPointIndex = selectedIndex;
				}else if(action == MotionEvent.ACTION_DOWN && !isPositioningDone && infoBoxArea.contains(touchPositionX, touchPositionY)) {
					isInfoBoxSelected = true;
				}
		        
				if(isPointSelected && !isPositioningDone) {
			        switch (action) {
			        	case MotionEvent.ACTION_DOWN:
			        		pointX = touchPositionX;
			        		pointY = touchPositionY;
			        		// the second point must stay below the first one
			        		if(	!(selectedPointIndex == 1 && originPoints[0 * 2].y + (originPointSize * 2) > touchPositionY - originPointSize)) {
				        		// Only y moves on touch-down, placing the target one size above
				        		// the finger; pointY still holds the finger's own y, so later
				        		// moves apply finger deltas.
				        		originPoints[selectedPointIndex * 2].y = touchPositionY - originPointSize;
				        		invalidate();
			        		}
			        		break;
			            case MotionEvent.ACTION_MOVE:
			            	// The candidate position is the target plus the finger's change since
			            	// the last accepted position.
			            	float tempX = originPoints[selectedPointIndex * 2].x + (touchPositionX - pointX);
			            	float tempY = originPoints[selectedPointIndex * 2].y + (touchPositionY - pointY);
			            	// keep a minimum distance between the two points
			            	//X
			            	if(	(selectedPointIndex == 0 && originPointSize * 2 + tempX <= originPoints[2].x) ||
			            		(selectedPointIndex == 1 && originPoints[0].x + (originPointSize * 2) <= tempX)) {
			            		originPoints[selectedPointIndex * 2].x = tempX;
			            		pointX = touchPositionX;
			            	}
			            	//Y
			            	if( (selectedPointIndex == 0 && originPointSize * 2 + tempY <= originPoints[2].y) ||
			            		(selectedPointIndex == 1 && originPoints[0].y + (originPointSize * 2) <= tempY)) {
			            		originPoints[selectedPointIndex * 2].y = tempY;
			            		pointY = touchPositionY;
			            	}
			        		invalidate();
			            	break;
			            // Ending the drag also lets drawPoint show the grey backing square again.
			            case MotionEvent.ACTION_UP:
			        		isPointSelected = false;
			        		selectedPointIndex = -1;
			        		invalidate();
			            	break;
			        }
		        }else if(isInfoBoxSelected) {
		        	if(infoBoxArea.contains(touchPositionX, touchPositionY)) {
			        	if(action == MotionEvent.ACTION_UP) {
			        		isPositioningDone = true;
				        	isInfoBoxSelected = false;
			        		// Switches to the pen phase, with the first target blue as the next
			        		// one to tap and the second black.
			        		pointPaint[0].setColor(Color.BLUE);
			        		pointPaint[1].setColor(Color.BLACK);
			        		invalidate();
			        	}
		        	}else {
		        		isInfoBoxSelected = false;
		        	}
		        }
				return true;
			}
		});
	}
	/**
	 * is Point Selected 
	 * @param x position X
	 * @param y position Y
	 * @return point index
	 */
    private int isPointSelected(float x, float y) {
    	int index = -1;
    	for(int i=0; i<2; i++) {
    		// A target is hit when the point lies within originPointSize of its centre on both
    		// axes; the first target is checked before the second, and -1 means neither.
    		if(Math.abs(x - originPoints[i * 2].x) <= originPointSize && Math.abs(y - originPoints[i * 2].y) <= originPointSize) {
    			return i;
    		}
    	}
    	return index;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The red outline of the calibration rectangle appears only while the targets can still be
        // moved.
        if(!isPositioningDone) {
			canvas.drawRect(originPoints[0].x, originPoints[0].y, originPoints[2].x, originPoints[2].y, originRectPaint);
        }
        for(int i=0; i<pointPaint.length; i++) {
        	drawPoint(canvas, i, pointPaint[i]);
        }
        
        canvas.drawRoundRect(infoBoxArea, 20f, 20f,  infoBoxPaint);
        
        // Both lines are centred horizontally, just above and below the box's vertical middle; the
        // message changes once positioning is confirmed.
        if(!isPositioningDone) {
            canvas.drawText(context.getString(R.string.str_calibration_position_info1), viewWidth/2, (infoBoxArea.top + infoBoxArea.bottom) / 2 - Lib.intRatio(context, false, 10), textPaint);
            canvas.drawText(context.getString(R.string.str_calibration_position_info2), viewWidth/2, (infoBoxArea.top + infoBoxArea.bottom) / 2 + Lib.intRatio(context, false, 25), textPaint);
        }else {
            canvas.drawText(context.getString(R.string.str_calibration_equil_cali_info1), viewWidth/2, (infoBoxArea.top + infoBoxArea.bottom) / 2 - Lib.intRatio(context, false, 10), textPaint);
            canvas.drawText(context.getString(R.string.str_calibration_equil_cali_info2), viewWidth/2, (infoBoxArea.top + infoBoxArea.bottom) / 2 + Lib.intRatio(context, false, 25), textPaint);
        }
    }
	
	/**
	 * draw Point
	 * @param canvas -
	 * @param index point index
	 * @param paint -
	 */
	private void drawPoint(Canvas canvas, int index, Paint paint) {
		// While positioning, every target that is not being dragged gets a grey filled square one
		// target size wide behind it.
		if(!isPositioningDone) {
			if(selectedPointIndex != index) {
				canvas.drawRoundRect(new RectF(originPoints[index * 2].x - (originPointSize / 2), originPoints[index * 2].y - (originPointSize / 2), originPoints[index * 2].x + (originPointSize / 2), originPoints[index * 2].y + (originPointSize / 2)), 10f, 10f, infoBoxPaint);
			}
		}
		// Integer division: with originPointSize 80 the circles have radii 10, 20 and 30, and the
		// cross arms reach 40 to each side.
		canvas.drawCircle(originPoints[index * 2].x, originPoints[index * 2].y, originPointSize / 8, paint);
		canvas.drawCircle(originPoints[index * 2].x, originPoints[index * 2].y, originPointSize * 2 / 8, paint);
		canvas.drawCircle(originPoints[index * 2].x, originPoints[index * 2].y, originPointSize * 3 / 8, paint);
		canvas.drawLine(originPoints[index * 2].x - originPointSize / 2, originPoints[index * 2].y, originPoints[index * 2].x + originPointSize / 2, originPoints[index * 2].y, paint);
		canvas.drawLine(originPoints[index * 2].x, originPoints[index * 2].y - originPointSize / 2, originPoints[index * 2].x, originPoints[index * 2].y + originPointSize / 2, paint);
	}

	/**
	 * set View Size 
	 */
	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		viewWidth = xNew;
		viewHeight = yNew;
		
		// The info box spans the width minus side margins near the top edge; both touch handling
		// and drawing read it.
		infoBoxArea = new RectF(Lib.intRatio(context, true, 20), Lib.intRatio(context, false, 10), viewWidth - Lib.intRatio(context, true, 20), Lib.intRatio(context, false, 100));
			
		// For example, a view 1600 pixels wide gives sizeRate 2 and a text size of 50.
		sizeRate = viewWidth / 800f;
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    textPaint.setColor(Color.WHITE);
	    textPaint.setTextSize(25f * sizeRate);
	    textPaint.setTextAlign(Paint.Align.CENTER);
	    
	    infoBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    infoBoxPaint.setColor(Color.argb(200, 100, 100, 100));
	    infoBoxPaint.setStyle(Paint.Style.FILL);
		
		// load saved Origin Points, or defaults
	    SharedPreferences sp = context.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);
	    // Corners saved by an earlier calibration are reused; without them the targets start at
	    // 15% and 85% of the view in each direction.
	    float firstPointX = sp.getFloat("FIRST_POINT_X", viewWidth * 0.15f);
	    float firstPointY = sp.getFloat("FIRST_POINT_Y", viewHeight * 0.15f);
	    float secondPointX = sp.getFloat("SECOND_POINT_X", viewWidth * 0.85f);
	    float secondPointY = sp.getFloat("SECOND_POINT_Y", viewHeight * 0.85f);
	    
		// Fresh PointF objects replace every entry, so a size change discards any pen readings
		// already taken; originCount is reset below to match.
		for(int i=0; i<9; i++) {
			originPoints[i] = new PointF();
			penPoints[i] = new PointF();
		}
		// Corners 1 and 3 combine the coordinates of the two dragged corners.
		originPoints[0] = new PointF(firstPointX, firstPointY);
		originPoints[1] = new PointF(secondPointX, firstPointY);
		originPoints[2] = new PointF(secondPointX, secondPointY);
		originPoints[3] = new PointF(firstPointX, secondPointY);
		
	    if(bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
	    bm = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
	    bm.eraseColor(Color.TRANSPARENT);
	    canvas = new Canvas(bm);
	    originCount = 0;
	    invalidate();
	    super.onSizeChanged(xNew, yNew, xOld, yOld);
	}
	
	/**
	 * PenService Listener (Function : get pen information)
	 */
	@Override
	public void onPen(PenEvent event) {
		// Pen input counts only after positioning is confirmed and before both targets are
		// recorded.
		if(!isOriginEnd && isPositioningDone) {
			int eventType = event.getAction();
	        if (eventType == PenEvent.ACTION_DOWN) { // pen down
	            if (!isStart) {
	            	isStart = true;
	            	if(originCount == 0) {
	            		// The target being tapped turns red while the pen is down.
	            		pointPaint[0].setColor(Color.RED);
	            	}else {
	            		pointPaint[1].setColor(Color.RED);
	            	}
	            	invalidate();
	            }
	        } else if (eventType == PenEvent.ACTION_UP) { // pen up
	            if (isStart) {
	                isStart = false;
	        		if(originCount == 0) {
	        			// The first reading becomes the top-left pen corner, and the second target
	        			// turns blue as the next one.
	        			penPoints[originCount].x = event.getPenX();
	        			penPoints[originCount].y = event.getPenY();
	            		pointPaint[0].setColor(Color.BLACK);
	            		pointPaint[1].setColor(Color.BLUE);
		        		originCount++;
		        		invalidate();
	        		}else {
	        			// The second reading is the bottom-right pen corner. Top-right takes its x
	        			// from this reading and its y from the first, and bottom-left the reverse,
	        			// which treats the pen axes as parallel to the screen's; readings (100,
	        			// 200) then (900, 700) give (900, 200) and (100, 700).
	        			penPoints[2].x = event.getPenX();
	        			penPoints[2].y = event.getPenY();
	        			penPoints[1].x = event.getPenX();
	        			penPoints[1].y = penPoints[0].y;
	        			penPoints[3].x = penPoints[0].x;
	        			penPoints[3].y = event.getPenY();
	            		pointPaint[1].setColor(Color.BLACK);
	        			
	    	    		// Screen corners 1 and 3 are rebuilt the same way from the two dragged
	    	    		// targets.
	    	    		originPoints[1] = new PointF(originPoints[2].x, originPoints[0].y);
	    	    		originPoints[3] = new PointF(originPoints[0].x, originPoints[2].y);
		        		invalidate();
		        		
		        		originCount = 0;
		        		isOriginEnd = true;
		        		
	    			    // Save the Origin Points to (android) shared preferences
	    				SharedPreferences sp = getContext().getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);
	    			    SharedPreferences.Editor spe = sp.edit();
	    			    spe.putFloat("FIRST_POINT_X", originPoints[0].x);
		                spe.putFloat("FIRST_POINT_Y", originPoints[0].y);
		                spe.putFloat("SECOND_POINT_X", originPoints[2].x);
		                spe.putFloat("SECOND_POINT_Y", originPoints[2].y);
		                spe.putFloat("FIRST_PEN_X", penPoints[0].x);
		                spe.putFloat("FIRST_PEN_Y", penPoints[0].y);
		                spe.putFloat("SECOND_PEN_X", penPoints[2].x);
		                spe.putFloat("SECOND_PEN_Y", penPoints[2].y);
			            spe.commit();
			            
			            // Set Calibration Points to Equil pen library
			            EquilPenCtrl.setOriginBaseData(originPoints[0].x, originPoints[0].y, originPoints[2].x, originPoints[2].y);
			            EquilPenCtrl.setOriginPenData(penPoints[0].x, penPoints[0].y, penPoints[2].x, penPoints[2].y);
			            
			            // origin equil pen done!
		        		onOriginEventListener.onOriginDone();
	        		}
	            }
	        }
		}
	}
	
	/**
	 * PenService Listener
	 */
	@Override
	public void onClosePenSleepAction() {
	}

	@Override
	public void onButtonPressed() {
	}

	@Override
	public void onButtonReleased() {
	}

	@Override
	public void onPenSleep() {
	}
	
	@Override
	public void onPageNaviAction(int naviCode) {
	}

	@Override
	public void onBTPenConnected(PenControl.PEN_TYPE type) {}

	@Override
	public void isConnected(boolean isConnected) {}

	@Override
	public void onPenType(int type, int color, float penWidth) {}

	@Override
	public void onBTPenDisconnected(PenControl.PEN_TYPE type) {
		// Only an Equil disconnect cancels, and the listener is called only when the user
		// dismisses the info dialog.
		if(type == PenControl.PEN_TYPE.EQUIL) {
			UtilDialog.showInfoDialog(context, null, context.getString(R.string.str_equil_pen_disconnected)).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
			        // Cancel Origin action
			        onOriginEventListener.onOriginCancel();
				}
			});
		}
    }
	
	/**
	 * Set OnOriginEventListener (interface)
	 */
	public void setOnOriginEventListener(OnOriginEventListener onOriginEventListener) {
		this.onOriginEventListener = onOriginEventListener;
	}
}
