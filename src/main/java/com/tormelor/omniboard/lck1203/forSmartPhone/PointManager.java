/*
 * Calibrates a pen coordinate space against four target corner points and maps raw pen points into
 * target coordinates. The constructor loads sixteen saved floats from internal storage, or uses
 * built-in defaults. It stores the target corners with setNewOrigin and then calls setOrigin with
 * the pen corners. setOrigin derives a translation and rotation from the first two corner pairs,
 * finds two vanishing points of the rotated quadrilateral, rectifies the corners and saves all
 * sixteen values. getPoint sends each raw point through the same margin, rotate, rect and square
 * steps, reading that shared field state.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.content.Context;
import android.graphics.PointF;

import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.MyLog;

import java.util.ArrayList;

/**
 * Each construction replaces the static instance that getPointManager returns, so the latest
 * constructed manager is the shared one.
 */
public class PointManager {

	/**
	 * Holds sixteen float strings: pen corners A to D as x,y pairs at indices 0 to 7, then target
	 * corners A to D at 8 to 15.
	 */
	private final String SAVEFILENAME = "lck.pnt";
	// 실제 입력된 꼭지점 값(언제든 다시 입력받을 수 있다.)
	private PointF originalPointA = new PointF();
	private PointF originalPointB = new PointF();
	private PointF originalPointC = new PointF();
	private PointF originalPointD = new PointF();
	// Margin, Rotation이 적용된 좌표
	private PointF rotationPoint = new PointF();
	/**
	 * rotationPoint is corner A after setMargin and setRotate; FB, FC and FD are corners B, C and
	 * D after the same two steps.
	 */
	private PointF rotationPointFB = new PointF();
	private PointF rotationPointFC = new PointF();
	private PointF rotationPointFD = new PointF();
	// 비율이 적용된 사각형 좌표
	private PointF rectPointA = new PointF();
	/**
	 * setSquare measures every point relative to rectPointA and to the A-to-B and A-to-D spans of
	 * these rectified corners.
	 */
	private PointF rectPointB = new PointF();
	private PointF rectPointC = new PointF();
	private PointF rectPointD = new PointF();
	// 회전 및 이동 파라미터
	private float sinR, cosR;
	/**
	 * kx, ky is pen corner A minus target corner A, so subtracting it in setMargin puts pen A
	 * exactly on target A.
	 */
	private float kx, ky;

	// 축
	private final PointF initAxisXPoint = new PointF(Integer.MIN_VALUE,0);
	/**
	 * Fallback vanishing points far out on the negative x and y sides. getAxis uses them when
	 * opposite edges are parallel, so lines drawn from them through a point are nearly horizontal
	 * or vertical.
	 */
	private final PointF initAxisYPoint = new PointF(0,Integer.MIN_VALUE);
	
	/**
	 * These stay at the fallbacks until getAxis runs.
	 */
	private PointF axisX = initAxisXPoint;
	private PointF axisY = initAxisYPoint;

	//원점좌표 초기 설정 여부
	private static boolean init = false;

	/**
	 * Kept so setOrigin can write the file without a context argument.
	 */
	private Context mContext; // 정보 갱신시 바로 파일에 저장을 하기위해

	/**
	 * Returns null until a constructor has run.
	 */
	public static PointManager getPointManager() {
		return single;
	}
	/**
	 * Static, so it is shared by all instances; set only when the corner pipeline finishes without
	 * an exception.
	 */
	public  static boolean isInitPoint()
	{
		return PointManager.init;
	}

	private static PointManager single;

	public PointManager(Context context){
		MyLog.d("PEN", "PointManager 개시");
		single = PointManager.this;

		mContext = context; // 정보 갱신시 바로 파일에 저장을 하기위해

		// 내부 메모리에 저장된 파일이 있으면 가져와서 세팅
		ArrayList<String> pointData = Lib.readStringArrToInternalMemory(context, SAVEFILENAME);
		// An empty list means no saved calibration; the defaults below use the same sixteen-value
		// layout as the file.
		if(pointData.size()==0) {
			MyLog.i("PEN", "저장된 오리진 정보가 없다.기본값으로 세팅한다.");

			float valueList[] = {
					4119, //ox
					3502, //oy
	
					2308,
					3491,
	
					2334,
					881,
	
					4113,
					856,
					120.00001f, //nx
					184.8f, //ny
					680,
					184.8f,
	
					680,
					1047.2001f,
	
					120.00001f,
					1047.2001f,
			};
			try {
				//원점좌표 리스트를 설정
				originalPointA.x = valueList[0]; originalPointA.y = valueList[1];
				originalPointB.x = valueList[2]; originalPointB.y = valueList[3];
				originalPointC.x = valueList[4]; originalPointC.y = valueList[5];
				originalPointD.x = valueList[6]; originalPointD.y = valueList[7];
				// Margin, Rotation이 적용될 좌표 리스트를 설정
				PointF pa = new PointF(valueList[8],valueList[9]);
				PointF pb = new PointF(valueList[10],valueList[11]);
				PointF pc = new PointF(valueList[12],valueList[13]);
				PointF pd = new PointF(valueList[14],valueList[15]);

				// This first pass treats values 8 to 15 as the moving points and 0 to 7 as
				// originals. setNewOrigin and setOrigin below swap these roles, so the final state
				// maps pen points onto target points.
				getParams(pa, pb, originalPointA, originalPointB); //Margin 적용을 위한 회전 파라미터 산출
				rotationPoint = setRotate(setMargin(pa)); //A점에 적용
				rotationPointFB = setRotate(setMargin(pb)); //B점에 적용
				rotationPointFC = setRotate(setMargin(pc)); //C점에 적용
				rotationPointFD = setRotate(setMargin(pd)); //D점에 적용

				getAxis(); //비율구간 좌표 설정을 위한 사각형 가상러닝축 산출 및 설정

				rectPointA = setRectOrigin(rotationPoint);
				rectPointB = setRectOrigin(rotationPointFB);
				rectPointC = setRectOrigin(rotationPointFC);
				rectPointD = setRectOrigin(rotationPointFD);

				setSquare(rectPointA); //사각형 적용된 A지점에 대한 결과적 좌표
				setSquare(rectPointB); //사각형 적용된 B지점에 대한 결과적 좌표
				setSquare(rectPointC); //사각형 적용된 C지점에 대한 결과적 좌표
				setSquare(rectPointD); //사각형 적용된 D지점에 대한 결과적 좌표

				init = true;
				float valueX,valueY;
				valueX = valueList[8]; valueY = valueList[9];
				PointF originPoint1 = new PointF(valueX,valueY);
				valueX = valueList[10]; valueY = valueList[11];
				PointF originPoint2 = new PointF(valueX,valueY);
				valueX = valueList[12]; valueY = valueList[13];
				PointF originPoint3 = new PointF(valueX,valueY);
				valueX = valueList[14]; valueY = valueList[15];
				PointF originPoint4 = new PointF(valueX,valueY);
				// Must precede setOrigin, because getParams and setRotate inside setOrigin read
				// originalPointA and B as the target.
				setNewOrigin(originPoint1, originPoint2, originPoint3, originPoint4);

				valueX = valueList[0]; valueY = valueList[1];
				PointF penPoint1 = new PointF(valueX,valueY);
				valueX = valueList[2]; valueY = valueList[3];
				PointF penPoint2 = new PointF(valueX,valueY);
				valueX = valueList[4]; valueY = valueList[5];
				PointF penPoint3 = new PointF(valueX,valueY);
				valueX = valueList[6]; valueY = valueList[7];
				PointF penPoint4 = new PointF(valueX,valueY);
				// Besides recomputing the transform, this rewrites the save file with the default
				// values.
				setOrigin(penPoint1, penPoint2, penPoint3, penPoint4);

			} catch (Exception e) {
				MyLog.e("ORIGIN", "오리진 값 초기화 실패");
			}

		}
		// Fewer than sixteen entries or a non-numeric entry throws inside this try; the exception
		// is logged and the fields stay partly updated.
		if(pointData.size() != 0)
		{
			MyLog.d("PEN","오리진 값이 있다. 오리진 값을 얻는다.");
			try
			{
				MyLog.d("PEN","출력되는 pointData size : " + pointData.size());
				for (int i = 0; i < pointData.size(); i++)
				{
					MyLog.d("PEN","출력되는 pointData : " + i + "번째 값 : " + pointData.get(i));
				}

				// Margin, Rotation이 적용될 좌표 리스트를 설정 (원점좌표보다 먼저 읽는다)
				PointF pa = new PointF(Float.parseFloat(pointData.get(8)),Float.parseFloat(pointData.get(9)));
				PointF pb = new PointF(Float.parseFloat(pointData.get(10)),Float.parseFloat(pointData.get(11)));
				PointF pc = new PointF(Float.parseFloat(pointData.get(12)),Float.parseFloat(pointData.get(13)));
				PointF pd = new PointF(Float.parseFloat(pointData.get(14)),Float.parseFloat(pointData.get(15)));
				//원점좌표 리스트를 설정
				originalPointA.x = Float.parseFloat(pointData.get(0)); originalPointA.y = Float.parseFloat(pointData.get(1));
				originalPointB.x = Float.parseFloat(pointData.get(2)); originalPointB.y = Float.parseFloat(pointData.get(3));
				originalPointC.x = Float.parseFloat(pointData.get(4)); originalPointC.y = Float.parseFloat(pointData.get(5));
				originalPointD.x = Float.parseFloat(pointData.get(6)); originalPointD.y = Float.parseFloat(pointData.get(7));

				getParams(pa, pb, originalPointA, originalPointB); //Margin 적용을 위한 회전 파라미터 산출
				rotationPoint = setRotate(setMargin(pa)); //A점에 적용
				rotationPointFB = setRotate(setMargin(pb)); //B점에 적용
				rotationPointFC = setRotate(setMargin(pc)); //C점에 적용
				rotationPointFD = setRotate(setMargin(pd)); //D점에 적용

				getAxis(); //비율구간 좌표 설정을 위한 사각형 가상러닝축 산출 및 설정

				rectPointA = setRectOrigin(rotationPoint);
				rectPointB = setRectOrigin(rotationPointFB);
				rectPointC = setRectOrigin(rotationPointFC);
				rectPointD = setRectOrigin(rotationPointFD);

				setSquare(rectPointA); //사각형 적용된 A지점에 대한 결과적 좌표
				setSquare(rectPointB); //사각형 적용된 B지점에 대한 결과적 좌표
				setSquare(rectPointC); //사각형 적용된 C지점에 대한 결과적 좌표
				setSquare(rectPointD); //사각형 적용된 D지점에 대한 결과적 좌표

				init = true;

				for(int i=8; i<16; i++)
					MyLog.e("ORIGIN","(originPoint)valueList["+i+"] : " + Float.parseFloat(pointData.get(i)) );

				for(int i=0; i<8; i++)
					MyLog.e("ORIGIN","(penPoint)valueList["+i+"] : " + Float.parseFloat(pointData.get(i)) );

				// Same order as the default path: target corners first, then pen corners.
				setNewOrigin(new PointF(Float.parseFloat(pointData.get(8)),Float.parseFloat(pointData.get(9))),
						new PointF(Float.parseFloat(pointData.get(10)),Float.parseFloat(pointData.get(11))),
						new PointF(Float.parseFloat(pointData.get(12)),Float.parseFloat(pointData.get(13))),
						new PointF(Float.parseFloat(pointData.get(14)),Float.parseFloat(pointData.get(15))));

				setOrigin(new PointF(Float.parseFloat(pointData.get(0)),Float.parseFloat(pointData.get(1))),
						new PointF(Float.parseFloat(pointData.get(2)),Float.parseFloat(pointData.get(3))),
						new PointF(Float.parseFloat(pointData.get(4)),Float.parseFloat(pointData.get(5))),
						new PointF(Float.parseFloat(pointData.get(6)),Float.parseFloat(pointData.get(7))));


			}catch(Exception e)
			{
				MyLog.e("PEN","오리진 값을 불러오는 중 예외 발생 : " + e.getMessage());
			}
		}
	}

	/**
	 * Copies coordinates into the existing objects, so later changes to the arguments do not reach
	 * this manager.
	 */
	public void setNewOrigin(PointF pa, PointF pb, PointF pc, PointF pd) {

		originalPointA.set(pa);
		originalPointB.set(pb);
		originalPointC.set(pc);
		originalPointD.set(pd);

	}

	public void setOrigin(PointF pa, PointF pb, PointF pc, PointF pd) {

		try
		{
			// Only pa and pb, against target A and B, fix the rotation and translation; pc and pd
			// just pass through the resulting transform.
			getParams(pa, pb, originalPointA, originalPointB);
			rotationPoint = setRotate(setMargin(pa));
			rotationPointFB = setRotate(setMargin(pb));
			rotationPointFC = setRotate(setMargin(pc));
			rotationPointFD = setRotate(setMargin(pd));

			// Both vanishing points must exist before setRectOrigin, which reads axisX and axisY.
			getAxis();

			rectPointA = setRectOrigin(rotationPoint);
			rectPointB = setRectOrigin(rotationPointFB);
			rectPointC = setRectOrigin(rotationPointFC);
			rectPointD = setRectOrigin(rotationPointFD);

			setSquare(rectPointA);
			setSquare(rectPointB);
			setSquare(rectPointC);
			setSquare(rectPointD);

			// If any step above throws, for example setRectOrigin on a missing intersection, the
			// outer catch swallows it, so init is not set here and nothing is saved.
			init = true;

			/* 원점좌표가 설정되면 설정한 원점좌표를 파일에 저장 */
			ArrayList<String> tmp = new ArrayList<>();
			try {
				// Concatenation writes each float with Float.toString, which Float.parseFloat in
				// the constructor reads back.
				tmp.add(""+pa.x);
				MyLog.i("PEN", "1개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + pa.x);
				tmp.add(""+pa.y);
				MyLog.i("PEN", "2개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + pa.y);
				tmp.add(""+pb.x);
				MyLog.i("PEN", "3개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + pb.x);
				tmp.add(""+pb.y);
				MyLog.i("PEN", "4개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + pb.y);
				tmp.add(""+pc.x);
				MyLog.i("PEN", "5개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + pc.x);
				tmp.add(""+pc.y);
				MyLog.i("PEN", "6개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + pc.y);
				tmp.add(""+pd.x);
				MyLog.i("PEN", "7개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + pd.x);
				tmp.add(""+pd.y);
				MyLog.i("PEN", "8개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + pd.y);

				// Target corners go at indices 8 to 15, after the eight pen values.
				tmp.add(""+originalPointA.x);
				MyLog.i("PEN", "9개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + originalPointA.x);
				tmp.add(""+originalPointA.y);
				MyLog.i("PEN", "10개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + originalPointA.y);
				tmp.add(""+originalPointB.x);
				MyLog.i("PEN", "11개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + originalPointB.x);
				tmp.add(""+originalPointB.y);
				MyLog.i("PEN", "12개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + originalPointB.y);
				tmp.add(""+originalPointC.x);
				MyLog.i("PEN", "13개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + originalPointC.x);
				tmp.add(""+originalPointC.y);
				MyLog.i("PEN", "14개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + originalPointC.y);
				tmp.add(""+originalPointD.x);
				MyLog.i("PEN", "15개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + originalPointD.x);
				tmp.add(""+originalPointD.y);
				MyLog.i("PEN", "16개 입력,  현재 사이즈 : " + tmp.size() + " 들어가는 값: " + originalPointD.y);
				Lib.writeStringArrToInternalMemory(mContext, SAVEFILENAME, tmp);
			} catch (Exception e)
			{
				MyLog.e("PEN", "오리진 값 입력 중 예외 발생. " + e.getMessage());
			}

		} catch (Exception e)
		{

		}


	}

	/**
	 * Results are meaningful only after setOrigin has filled the rotation, offset, vanishing
	 * points and rect corners.
	 */
	public PointF getPoint(PointF pp) {
		PointF p = setMargin(pp);
		p = setRotate(p);

		p = setRect(p);

		p = setSquare(p);

		return p;
	}

	/**
	 * The rotation is the direction of A to B minus the direction of C to D, measured with
	 * atan2(dx, dy). Example: A(0,0), B(10,0) gives 90°, and C(0,0), D(0,10) gives 0°. So sin is 1
	 * and cos is 0, and setRotate turns the offset (10,0) into (0,10), aligning A-B with C-D.
	 */
	private void getParams(PointF A, PointF B, PointF C, PointF D) {
		// Going through the decimal string yields the printed value, so 0.1f becomes 0.1 rather
		// than 0.10000000149.
		double ax = Double.valueOf(String.valueOf(A.x));
		double ay = Double.valueOf(String.valueOf(A.y));
		double bx = Double.valueOf(String.valueOf(B.x));
		double by = Double.valueOf(String.valueOf(B.y));
		double cx = Double.valueOf(String.valueOf(C.x));
		double cy = Double.valueOf(String.valueOf(C.y));
		double dx = Double.valueOf(String.valueOf(D.x));
		double dy = Double.valueOf(String.valueOf(D.y));

		double ta = Math.atan2(bx - ax, by - ay);
		double tb = Math.atan2(dx - cx, dy - cy);

		double temp = Math.toDegrees(ta) - Math.toDegrees(tb);

		double sin = Math.sin(Math.toRadians(temp));
		double cos = Math.cos(Math.toRadians(temp));

		sinR = (float) sin;
		cosR = (float) cos;

		kx = (A.x - C.x);
		ky = (A.y - C.y);
	}

	private PointF setMargin(PointF P) {
		PointF newP = new PointF();
		newP.x = P.x - kx; // A점 기준 이동량만큼 평행이동
		newP.y = P.y - ky;

		return newP;
	}

	/**
	 * Rotates about target corner A, where setMargin has already placed pen A, so A stays fixed.
	 */
	private PointF setRotate(PointF P) {

		PointF newP = new PointF();

		newP.x = (P.x - originalPointA.x) * cosR - (P.y - originalPointA.y) * sinR + originalPointA.x;
		newP.y = (P.x - originalPointA.x) * sinR + (P.y - originalPointA.y) * cosR + originalPointA.y;

		return newP;
	}

	/**
	 * edgeP1 and edgeP2 are where the line from axisY through P meets edges A-B and D-C; edgeP3
	 * and edgeP4 are where the line from axisX through P meets edges A-D and B-C.
	 */
	private PointF setRectOrigin(PointF P) throws Exception {
		PointF temp;
		PointF edgeP1, edgeP2, edgeP3, edgeP4;
		PointF newP = new PointF();

		temp = getCP(rotationPoint, rotationPointFB, axisY, P);
		edgeP1 = temp;

		temp = getCP(rotationPointFD, rotationPointFC, axisY, P);
		edgeP2 = temp;

		temp = getCP(rotationPoint, rotationPointFD, axisX, P);
		edgeP3 = temp;

		temp = getCP(rotationPointFB, rotationPointFC, axisX, P);
		edgeP4 = temp;

		// A missing intersection throws here, which aborts setOrigin before init is set or
		// anything is saved.
		if (!(edgeP1 != null && edgeP2 != null && edgeP3 != null && edgeP4 != null)) {
			throw new Exception();
		}
		// For P lying between edgeP1 and edgeP2 at fraction t, P.x is edgeP1.x + t(edgeP2.x -
		// edgeP1.x), so the result is exactly edgeP1.x. Likewise the new y equals edgeP3.y.
		newP.x = P.x + (edgeP1.x - edgeP2.x) * getDisRate(edgeP1, edgeP2, P);
		newP.y = P.y + (edgeP3.y - edgeP4.y) * getDisRate(edgeP3, edgeP4, P);

		return newP;
	}

	/**
	 * Same projection as setRectOrigin, used per point by getPoint, but without the null check.
	 */
	private PointF setRect(PointF P) {
		PointF temp;
		PointF edgeP1, edgeP2, edgeP3, edgeP4;
		PointF newP = new PointF();

		temp = getCP(rotationPoint, rotationPointFB, axisY, P);
		edgeP1 = temp;

		temp = getCP(rotationPointFD, rotationPointFC, axisY, P);
		edgeP2 = temp;

		temp = getCP(rotationPoint, rotationPointFD, axisX, P);
		edgeP3 = temp;

		temp = getCP(rotationPointFB, rotationPointFC, axisX, P);
		edgeP4 = temp;

		newP.x = P.x + (edgeP1.x - edgeP2.x) * getDisRate(edgeP1, edgeP2, P);
		newP.y = P.y + (edgeP3.y - edgeP4.y) * getDisRate(edgeP3, edgeP4, P);

		return newP;
	}

	/**
	 * Scales the target width over the rectified width, anchored at rectPointA. Example:
	 * rectPointA.x 100, rectPointB.x 300, target width 400 and rP.x 200 give 100 + 400·100/200 =
	 * 300.
	 */
	private PointF setSquare(PointF rP) {
		float gapY1 = originalPointD.y - originalPointA.y;
		float gapY2 = rectPointD.y - rectPointA.y;
		float gapY3 = rP.y - rectPointA.y;

		float gapX1 = originalPointB.x - originalPointA.x;
		float gapX2 = rectPointB.x - rectPointA.x;
		float gapX3 = rP.x - rectPointA.x;

		PointF newP = new PointF();

		newP.x = rectPointA.x + gapX1 * gapX3 / gapX2;
		newP.y = rectPointA.y + gapY1 * gapY3 / gapY2;

		return newP;
	}

	/**
	 * axisX is where lines A-B and D-C meet, and axisY is where lines A-D and B-C meet.
	 */
	private void getAxis() {
		PointF temp;
		temp = getCP(rotationPoint, rotationPointFB, rotationPointFC, rotationPointFD);
		if (temp == null) { // 두 선분이 평행한 경우
			axisX = initAxisXPoint;
		} else {
			axisX = temp;
		}

		temp = getCP(rotationPoint, rotationPointFD, rotationPointFB, rotationPointFC);
		if (temp == null) {
			axisY = initAxisYPoint;
		} else {
			axisY = temp;
		}
	}

	/**
	 * Returns |AP| / |AC|; for A(0,0), C(0,10) and P(0,4) it returns 0.4. A zero-length A-C yields
	 * infinity or NaN.
	 */
	private float getDisRate(PointF A, PointF C, PointF P) {
		double dis1 = getDis(A, C);
		double dis2 = getDis(A, P);

		return (float) (dis2 / dis1);
	}

	/**
	 * Each line is kept as y = slope·x + intercept (a, b for A-B; d, c for C-D). Example: A(0,0),
	 * B(2,2), C(0,2) and D(2,0) give a=1, b=0, d=-1, c=2, which meet at (1,1).
	 */
	private PointF getCP(PointF A, PointF B, PointF C, PointF D) {
		float a, b, c, d;
		PointF p = new PointF();

		float tempa1 = A.y - B.y;
		float tempb1 = A.x - B.x;

		boolean abxValue = false;
		boolean cdxValue = false;

		if (tempb1 != 0) {
			a = tempa1 / tempb1;
		} else {
			// A vertical line has no slope, so a holds its x value instead and abxValue marks
			// that.
			a = A.x;
			abxValue = true;
		}
		if (!abxValue) {
			b = A.y - a * A.x;
		} else {
			b = 0;
		}

		float tempc1 = C.y - D.y;
		float tempd1 = C.x - D.x;

		if (tempd1 != 0) {
			d = tempc1 / tempd1;
		} else {
			d = C.x;
			cdxValue = true;
		}
		if (!cdxValue) {
			c = D.y - d * D.x;
		} else {
			c = 0;
		}

		if (abxValue && cdxValue) { // 두 직선이 모두 수직인 경우
			return null;
		} else if (a == d) { // 두 직선이 평행한 경우
			return null;
		} else {
			// When one line is vertical, x is its stored x value and y comes from the other line's
			// equation.
			if (abxValue) {
				p.x = a;
				p.y = c + d * a;

			} else if (cdxValue) {
				p.x = d;
				p.y = b + a * d;

			} else {
				p.x = (c - b) / (a - d);
				p.y = a * p.x + b;

			}
		}

		return p;
	}

	private double getDis(PointF A, PointF B) {

		float lenX = Math.abs(A.x - B.x);
		float lenY = Math.abs(A.y - B.y);

		// Euclidean distance, computed from float differences and widened to double for the square
		// root.
		return Math.sqrt(lenX * lenX + lenY * lenY);
	}
}
