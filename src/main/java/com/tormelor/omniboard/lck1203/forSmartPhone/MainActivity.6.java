package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import com.tormelor.omniboard.lck1203.struct.PosData;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.MyLog;
import com.tormelor.omniboard.lck1203.util.PacketWork;
import com.tormelor.omniboard.lck1203.view.CustomRowCv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MainActivity extends Activity implements PenService.OnPenEventListener {
	
	static HashMap<String, PenEngine> eraserExMap;
	static HashMap<String, PenEngine> eraserMap;
	static HashMap<String, PenEngine> highMap;
	static HashMap<String, PenEngine> penMap;
	
	private BufferedInputStream bsis = null;
	private BufferedOutputStream bsos = null;
	
	private Context context;
	
	public int currentByte, totalByte;
	
	private HashMap<Integer, Integer> penTypeMap = new HashMap<Integer, Integer>();
	
	private String jinContent;
	
	private boolean isWritable;
	private boolean pageLock;
	
	private ArrayList<CustomRowCv> customRowCvArr;
	private ArrayList<Byte> userIdByteArr;
	private int userListWidth;
	private int userListHeight;
	private float userListTextSize;
	
	private Handler packetHandler;
	private Uri savePdfUri;
	
	private ConcurrentLinkedQueue<PosData> syncQueue; 	// 동기화 큐
	
	private boolean syncKey = false;
	
	private byte[] packetA, packetB, packetC, packetD, packetE, packetF, packetG, packetH, packetI, packetJ, packetK, packetL, packetM, packetN, packetO,
	packetP, packetQ, packetR, packetS, packetT, packetU, packetV, packetW, packetX, packetErase, packetGC, packetGP, packetGU, packetGB, packetPM,
	packetLD, packetEDSV, packetERR, packetJIN;
	private byte myUserID;
	
	class ClientPacketListener extends Thread {
		private boolean stop = false;
		private boolean exit01 = false;
		private int who = -1;
		private ArrayList<Integer> byteIntegerArr = null;
		
		@Override
		public void run() {
			MyLog.i("LCK", "패킷 리스닝 준비");
			
			while (!stop) {
				try {
					while (true) {
						// 헤더 바이트 0xaa(10진수 170)가 들어오면 패킷을 한 바이트씩 모으기 시작한다.
						if (bsis.read() != 170)
							continue;
						
						byteIntegerArr.clear();
						byteIntegerArr.add(170);
						exit01 = false;
						
						do {
							byteIntegerArr.add(bsis.read());
							// 패킷 인식을 위해 arraylist 변수의 사이즈가 4가 될때, 하나의 함수를 통해 어떤 패킷인지 구별한다.
							if (byteIntegerArr.size() == 4) {
								who = checkPacket();
								switch (who) {
								case 0:
									int cnt = 0;
									boolean exit02 = false;
									int cmtLen = 0, penSize = 0, padSize = 0;
									do {
										byteIntegerArr.add(bsis.read());
										cnt++;
										
										if (cnt == 1) {
											if (byteIntegerArr.get(4) == 1) {
												MyLog.i("PACKET", "packetA found.");
												penSize = 65;
											} else if (byteIntegerArr.get(4) == 2) {
												penSize = 2;
											} else if (byteIntegerArr.get(4) == 3) {
												MyLog.i("PACKET", "packetD found.");
												padSize = 68;
											} else if (byteIntegerArr.get(4) == 255) {
												MyLog.i("PACKET", "packetE found.");
												padSize = 69;
											} else {
												MyLog.e("PACKET", "A 타입이면서 후속 알수없는 패킷 발견");
											}
										}
										
										if (exit02)
											break;
										
										if (cnt == 2) {
											if (byteIntegerArr.get(5) == 1 && penSize == 2) {
												MyLog.i("PACKET", "packetB found.");
												penSize = 66;
											} else if (byteIntegerArr.get(5) == 0 && penSize == 2) {
												MyLog.i("PACKET", "packetC found.");
												penSize = 67;
											} else if (padSize == 68) {
												MyLog.v("PACKET", "packetD write.");
												packetD = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetD.length; i++) {
													packetD[i] = (byte) (int) byteIntegerArr.get(i);
												}
												exit02 = true;
											} else if (padSize == 69) {
												MyLog.v("PACKET", "packetE write.");
												packetE = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetE.length; i++) {
													packetE[i] = (byte) (int) byteIntegerArr.get(i);
												}
												
												if (customRowCvArr == null) {
													customRowCvArr = new ArrayList<CustomRowCv>();
												}
												
												customRowCvArr.clear();
												
												packetHandler.sendEmptyMessage(17);
												exit02 = true;
											} else {
												cmtLen = byteIntegerArr.get(5);
											}
										}
										
										if (exit02)
											break;
										
										if (cnt == 3) {
											if (penSize == 66) {
												MyLog.v("PACKET", "packetB write.");
												packetB = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetB.length; i++) {
													packetB[i] = (byte) (int) byteIntegerArr.get(i);
												}
												myUserID = (byte) (int) byteIntegerArr.get(6);
												
												packetHandler.sendEmptyMessage(20);
												exit02 = true;
											} else if (penSize == 67) {
												MyLog.v("PACKET", "packetC write.");
												packetC = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetC.length; i++) {
													packetC[i] = (byte) (int) byteIntegerArr.get(i);
												}
												myUserID = (byte) (int) byteIntegerArr.get(6);
												
												packetHandler.sendEmptyMessage(21);
												exit02 = true;
											}
										}
										
										if (exit02)
											break;
										
										if (cnt == cmtLen + 3) {
											MyLog.v("PACKET", "packetA write.");
											packetA = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetA.length; i++) {
												packetA[i] = (byte) (int) byteIntegerArr.get(i);
											}
											
											customRowCvArr.clear();
											
											// 유저 목록 요청 패킷 전송
											PacketWork.sendPacketRequestUserList((byte) -86, (byte) 103, (byte) -43, (byte) 87,
													(byte) 52, bsos);
											
											packetHandler.sendEmptyMessage(16);
											exit02 = true;
										}
									} while (!exit02);
									
									exit01 = true;
									break;
								case 1:
									int cnt02 = 0;
									boolean exit03 = false;
									
									do {
										byteIntegerArr.add(bsis.read());
										cnt02++;
										
										if (cnt02 == 1) {
											if (byteIntegerArr.get(4) == 1) {
												MyLog.i("PACKET", "packetD found.");
												
												packetF = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetF.length; i++) {
													packetF[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packetF write.");
												exit03 = true;
											} else if (byteIntegerArr.get(4) == 2) {
												MyLog.i("PACKET", "packetG found.");
												
												packetG = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetG.length; i++) {
													packetG[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packetG write.");
												exit03 = true;
											} else if (byteIntegerArr.get(4) == 3) {
												MyLog.i("PACKET", "packetH found.");
												
												packetH = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetH.length; i++) {
													packetH[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packetH write.");
												exit03 = true;
											}
										}
										
										if (exit03)
											break;
										
										if (cnt02 == 2) {
											MyLog.i("PACKET", "packetI found.");
											
											packetI = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetI.length; i++) {
												packetI[i] = (byte) (int) byteIntegerArr.get(i);
											}
											MyLog.v("PACKET", "packetI write.");
											exit03 = true;
										}
										
									} while (!exit03);
									
									exit01 = true;
									break;
								case 2:
									boolean exit04 = false;
									int cnt03 = 0, playType = 0;
									
									do {
										byteIntegerArr.add(bsis.read());
										cnt03++;
										
										if (cnt03 == 1) {
											if (byteIntegerArr.get(4) == 1) {
												playType = 1;
											} else if (byteIntegerArr.get(4) == 2) {
												playType = 2;
											} else if (byteIntegerArr.get(4) == 3) {
												MyLog.i("PACKET", "packetP found.");
												
												packetP = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetP.length; i++) {
													packetP[i] = (byte) (int) byteIntegerArr.get(i);
												}
												
												MyLog.v("PACKET", "packetP write.");
												exit04 = true;
											} else if (byteIntegerArr.get(4) == 4) {
												MyLog.i("PACKET", "packetQ found.");
												
												packetQ = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetQ.length; i++) {
													packetQ[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packetQ write.");
												exit04 = true;
											}
										}
										
										if (exit04)
											break;
										
										if (cnt03 == 7) {
											if (playType == 1 && byteIntegerArr.get(9) == 1) {
												packetJ = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetJ.length; i++) {
													packetJ[i] = (byte) (int) byteIntegerArr.get(i);
												}
												syncQueue.offer(new PosData(packetJ[5], packetJ[6], packetJ[7], packetJ[8], packetJ[10], 0));
												synchronized (this) {
													if (!syncKey) {
														syncKey = true;
														MyLog.e("QLOGMOVE", "패킷 락. " + syncQueue.size());
														packetHandler.sendEmptyMessage(-1);
													}
												}
											} else if (playType == 1 && byteIntegerArr.get(9) == 2) {
												packetK = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetK.length; i++) {
													packetK[i] = (byte) (int) byteIntegerArr.get(i);
												}
												syncQueue.offer(new PosData(packetK[5], packetK[6], packetK[7], packetK[8], packetK[10], 2));
												synchronized (this) {
													if (!syncKey) {
														syncKey = true;
														MyLog.e("QLOGMOVE", "패킷 락. " + syncQueue.size());
														packetHandler.sendEmptyMessage(-1);
													}
												}
											} else if (playType == 1 && byteIntegerArr.get(9) == 3) {
												packetL = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetL.length; i++) {
													packetL[i] = (byte) (int) byteIntegerArr.get(i);
												}
												syncQueue.offer(new PosData(packetL[5], packetL[6], packetL[7], packetL[8], packetL[10], 1));
												synchronized (this) {
													if (!syncKey) {
														syncKey = true;
														MyLog.e("QLOGMOVE", "패킷 락. " + syncQueue.size());
														packetHandler.sendEmptyMessage(-1);
													}
												}
											} else if (playType == 2 && byteIntegerArr.get(9) == 1) {
												packetM = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetM.length; i++) {
													packetM[i] = (byte) (int) byteIntegerArr.get(i);
												}
												
												syncQueue.offer(new PosData(packetM[5], packetM[6], packetM[7], packetM[8], packetM[10], 0));
												synchronized (this) {
													if (!syncKey) {
														syncKey = true;
														MyLog.e("QLOGMOVE", "패킷 락. " + syncQueue.size());
														packetHandler.sendEmptyMessage(-1);
													}
												}
											} else if (playType == 2 && byteIntegerArr.get(9) == 2) {
												packetN = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetN.length; i++) {
													packetN[i] = (byte) (int) byteIntegerArr.get(i);
												}
												
												syncQueue.offer(new PosData(packetN[5], packetN[6], packetN[7], packetN[8], packetN[10], 2));
												synchronized (this) {
													if (!syncKey) {
														syncKey = true;
														MyLog.e("QLOGMOVE", "패킷 락. " + syncQueue.size());
														packetHandler.sendEmptyMessage(-1);
													}
												}
											} else if (playType == 2 && byteIntegerArr.get(9) == 3) {
												packetO = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetO.length; i++) {
													packetO[i] = (byte) (int) byteIntegerArr.get(i);
												}
												
												syncQueue.offer(new PosData(packetO[5], packetO[6], packetO[7], packetO[8], packetO[10], 1));
												synchronized (this) {
													if (!syncKey) {
														syncKey = true;
														MyLog.e("QLOGMOVE", "패킷 락. " + syncQueue.size());
														packetHandler.sendEmptyMessage(-1);
													}
												}
											} else {
												MyLog.e("RESULT", "패킷검출중 알 수 없는 패킷 발견됨.");
												continue;
											}
											exit04 = true;
										}
										
									} while (!exit04);
									
									exit01 = true;
									break;
								case 3:
									int cnt04 = 0, mode = 0;
									boolean exit05 = false;
									
									do {
										byteIntegerArr.add(bsis.read());
										cnt04++;
										
										if (cnt04 == 1) {
											if (byteIntegerArr.get(4) == 1) {
												mode = 1;
											} else if (byteIntegerArr.get(4) == 2) {
												MyLog.i("PACKET", "packetT found.");
												mode = 84;
											} else if (byteIntegerArr.get(4) == 3) {
												MyLog.i("PACKET", "packetU found.");
												mode = 85;
											}
										}
										
										if (cnt04 == 2) {
											if (byteIntegerArr.get(5) == 1 && mode == 1) {
												MyLog.i("PACKET", "packetR found.");
												mode = 82;
											} else if (byteIntegerArr.get(5) == 2 && mode == 1) {
												MyLog.i("PACKET", "packetS found.");
												mode = 83;
											} else if (byteIntegerArr.get(5) == 3 && mode == 1) {
												MyLog.i("PACKET", "packet/ found.");
												mode = 47;
											}
										}
										
										if (cnt04 == 3) {
											if (mode == 82) {
												packetR = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetR.length; i++) {
													packetR[i] = (byte) (int) byteIntegerArr.get(i);
												}
												penTypeMap.put(Lib.byteArrayToInt(new byte[]{packetR[6]}), 1);
												MyLog.v("PACKET", "packetR write.");
												exit05 = true;
											} else if (mode == 83) {
												packetS = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetS.length; i++) {
													packetS[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packetS write.");
												penTypeMap.put(Lib.byteArrayToInt(new byte[]{packetS[6]}), 2);
												exit05 = true;
											} else if (mode == 47) {
												packetErase = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetErase.length; i++) {
													packetErase[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packet/ write.");
												penTypeMap.put(Lib.byteArrayToInt(new byte[]{packetErase[6]}), 3);
												exit05 = true;
											}
										}
										
										if (exit05)
											break;
										
										if (cnt04 == 4) {
											if (mode == 85) {
												synchronized (Context.ACCESSIBILITY_SERVICE) {
													packetU = new byte[byteIntegerArr.size()];
													for (int i = 0; i < packetU.length; i++) {
														packetU[i] = (byte) (int) byteIntegerArr.get(i);
													}
													MyLog.v("PACKET", "packetU write.");
													float size = Lib.byteArrayToInt(new byte[]{packetU[5]}) + Lib.byteArrayToInt(new byte[]{packetU[6]}) / (float) 10.0;
													size = Lib.floatRatio(context, true, size);
													
													switch (penTypeMap.get((int)packetU[7])) {
													case 1:
														penMap.get(packetU[7]+"").setStrokeWidth(size);
														break;
													case 2:
														highMap.get(packetU[7]+"").setStrokeWidth(size);
														break;
													case 3:
														eraserMap.get(packetU[7]+"").setStrokeWidth(size);
														eraserExMap.get(packetU[7]+"").setStrokeWidth(size);
														break;
													}
													
													exit05 = true;
												}
											}
										}
										
										if (exit05)
											break;
										
										if (cnt04 == 6) {
											if (mode == 84) {
												packetT = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetT.length; i++) {
													packetT[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packetT write.");
												switch (penTypeMap.get((int)packetT[9])) {
												case 1:
													penMap.get(packetT[9]+"").setColor(Color.argb(
															Lib.byteArrayToInt(new byte[]{packetT[5]}),
															Lib.byteArrayToInt(new byte[]{packetT[6]}),
															Lib.byteArrayToInt(new byte[]{packetT[7]}),
															Lib.byteArrayToInt(new byte[]{packetT[8]}))
															);
													break;
												case 2:
													highMap.get(packetT[9]+"").setColor(Color.argb(
															Lib.byteArrayToInt(new byte[]{packetT[5]}),
															Lib.byteArrayToInt(new byte[]{packetT[6]}),
															Lib.byteArrayToInt(new byte[]{packetT[7]}),
															Lib.byteArrayToInt(new byte[]{packetT[8]}))
															);
													break;
												case 3:
													eraserMap.get(packetT[9]+"").setColor(Color.argb(
															Lib.byteArrayToInt(new byte[]{packetT[5]}),
															Lib.byteArrayToInt(new byte[]{packetT[6]}),
															Lib.byteArrayToInt(new byte[]{packetT[7]}),
															Lib.byteArrayToInt(new byte[]{packetT[8]}))
															);
													eraserExMap.get(packetT[9]+"").setColor(Color.argb(
															Lib.byteArrayToInt(new byte[]{packetT[5]}),
															Lib.byteArrayToInt(new byte[]{packetT[6]}),
															Lib.byteArrayToInt(new byte[]{packetT[7]}),
															Lib.byteArrayToInt(new byte[]{packetT[8]}))
															);
													break;
												}
											} else {
												MyLog.e("RESULT", "패킷 R군 정체불명의 패킷 발견");
											}
											exit05 = true;
										}
									} while (!exit05);
									exit01 = true;
									break;
								case 4:
									boolean exit06 = false;
									int cnt05 = 0;
									do {
										byteIntegerArr.add(bsis.read());
										cnt05++;
										
										if (cnt05 == 1) {
											if (byteIntegerArr.get(4) == 1) {
												MyLog.i("PACKET", "packetV found.");
												
												packetV = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetV.length; i++) {
													packetV[i] = (byte) (int) byteIntegerArr.get(i);
												}
												isWritable = true;
												MyLog.v("PACKET", "packetV write.");
											} else if (byteIntegerArr.get(4) == 2) {
												MyLog.i("PACKET", "packetW found.");
												
												packetW = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetW.length; i++) {
													packetW[i] = (byte) (int) byteIntegerArr.get(i);
												}
												isWritable = false;
												MyLog.v("PACKET", "packetW write.");
											} else {
												MyLog.e("RESULT", "정체불명의 패킷 발견.");
												continue;
											}
											exit06 = true;
										}
									} while (!exit06);
									exit01 = true;
									break;
								case 5:
									MyLog.i("PACKET", "packetX found");
									pageLock = true;
									int cnt06 = 0, X_CONTENT_SIZE = 0;
									boolean exit07 = false;
									
									do {
										int readX = bsis.read();
										if (readX < 0)
											throw new EOFException("packetX stream ended");
										byteIntegerArr.add(readX);
										cnt06++;
										
										if (cnt06 == 12) {
											X_CONTENT_SIZE = Lib.byteArrayToInt(new byte[]{(byte) (int) byteIntegerArr.get(14),
													(byte) (int) byteIntegerArr.get(13), (byte) (int) byteIntegerArr.get(12), (byte) (int) byteIntegerArr.get(11)});
											if (X_CONTENT_SIZE < 0 || X_CONTENT_SIZE > Integer.MAX_VALUE - 12)
												throw new IOException("packetX length : " + X_CONTENT_SIZE);
										}
										
										if (cnt06 == X_CONTENT_SIZE + 12) {
											packetX = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetX.length; i++) {
												packetX[i] = (byte) (int) byteIntegerArr.get(i);
											}
											
											if (packetX[6] == 0) {
												packetHandler.sendMessage(packetHandler.obtainMessage(2, packetX.clone()));
												packetX = null;
											} else if (packetX[6] == 1) {
												packetHandler.sendMessage(packetHandler.obtainMessage(3, packetX.clone()));
												packetX = null;
											}
											
											exit07 = true;
										}
									} while (!exit07);
									
									exit01 = true;
									break;
								case 6:
									MyLog.i("PACKET", "packetN found.");
									exit01 = true;
									break;
								
								case 7:
									MyLog.i("PACKET", "packetGP found.");
									
									boolean exit08 = false;
									int cnt07 = 0;
									
									do {
										byteIntegerArr.add(bsis.read());
										cnt07++;
										
										if (cnt07 == 8) {
											packetGP = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetGP.length; i++) {
												packetGP[i] = (byte) (int) byteIntegerArr.get(i);
												MyLog.v("PACKET", "패킷 GP " + i + " 번째 바이트 : " + packetGP[i]);
											}
											
											switch (Lib.byteArrayToInt(new byte[]{packetGP[4]})) {
											case 1:
												// 연필정보
												MyLog.d("USER", "유저 " + packetGP[11] + "의 연필패킷 수신");
												penMap.get(packetGP[11]+"").setColor(Color.argb(
														// a, r, g, b
														Lib.byteArrayToInt(new byte[]{packetGP[5]}),
														Lib.byteArrayToInt(new byte[]{packetGP[6]}),
														Lib.byteArrayToInt(new byte[]{packetGP[7]}),
														Lib.byteArrayToInt(new byte[]{packetGP[8]})
														));
												float size = Lib.byteArrayToInt(new byte[]{packetGP[9]}) + Lib.byteArrayToInt(new byte[]{packetGP[10]}) / (float) 10.0;
												float convert = Lib.floatRatio(context, true, size);
												
												penMap.get(packetGP[11]+"").setStrokeWidth(convert);
												break;
												
											case 2:
												// 하이라이트 펜 정보
												MyLog.d("USER", "유저 " + packetGP[11] + "의 하이라이트 패킷 수신");
												
												highMap.get(packetGP[11]+"").setColor(Color.argb(
														// a, r, g, b
														Lib.byteArrayToInt(new byte[]{packetGP[5]}),
														Lib.byteArrayToInt(new byte[]{packetGP[6]}),
														Lib.byteArrayToInt(new byte[]{packetGP[7]}),
														Lib.byteArrayToInt(new byte[]{packetGP[8]})
														));
												
												size = Lib.byteArrayToInt(new byte[]{packetGP[9]}) + Lib.byteArrayToInt(new byte[]{packetGP[10]}) / (float) 10.0;
												convert = Lib.floatRatio(context, true, size);
												
												highMap.get(packetGP[11]+"").setStrokeWidth(convert);
												break;
											case 3:
												// 지우개 정보
												MyLog.d("USER", "유저 " + packetGP[11] + "의 지우개 패킷 수신");
												eraserMap.get(packetGP[11]+"").setColor(Color.argb(
														Lib.byteArrayToInt(new byte[]{packetGP[5]}),
														Lib.byteArrayToInt(new byte[]{packetGP[6]}),
														Lib.byteArrayToInt(new byte[]{packetGP[7]}),
														Lib.byteArrayToInt(new byte[]{packetGP[8]})
														));
												
												eraserExMap.get(packetGP[11]+"").setColor(Color.argb(
														Lib.byteArrayToInt(new byte[]{packetGP[5]}),
														Lib.byteArrayToInt(new byte[]{packetGP[6]}),
														Lib.byteArrayToInt(new byte[]{packetGP[7]}),
														Lib.byteArrayToInt(new byte[]{packetGP[8]})
														));
												
												size = Lib.byteArrayToInt(new byte[]{packetGP[9]}) + Lib.byteArrayToInt(new byte[]{packetGP[10]}) / (float) 10.0;
												convert = Lib.floatRatio(context, true, size);
												
												eraserMap.get(packetGP[11]+"").setStrokeWidth(convert);
												eraserExMap.get(packetGP[11]+"").setStrokeWidth(convert);
												
												break;
											}
											exit08 = true;
										}
										
									} while (!exit08);
									
									exit01 = true;
									break;
								case 8:
									MyLog.i("PACKET", "packetGU found.");
									
									boolean exit09 = false;
									int cnt08 = 0, NICK_LEN = 0;
									do {
										byteIntegerArr.add(bsis.read());
										cnt08++;
										
										if (cnt08 == 1) {
											NICK_LEN = byteIntegerArr.get(4);
										}
										
										if (cnt08 - 1 == NICK_LEN) {
											packetGU = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetGU.length; i++) {
												packetGU[i] = (byte) (int) byteIntegerArr.get(i);
											}
											MyLog.v("PACKET", "packetGU write.");
											
											int CONTENT_LEN = packetGU.length - 6;
											byte[] char_content = new byte[CONTENT_LEN];
											int arrayIdx = 0;
											for (int i = 0; i < CONTENT_LEN; i++) {
												arrayIdx = i;
												char_content[arrayIdx] = packetGU[i + 6];
											}
											String nickStr = new String(char_content, "euc-kr");
											MyLog.v("PACKET", "packetGU userName : " + nickStr);
											
											if (customRowCvArr == null) {
												MyLog.e("RESULT", "customRowCvArr is null");
											}
											
											MyLog.i("RESULT", "[insert userName] : " + nickStr + " [insert userId] : " + packetGU[5]);
											userIdByteArr.add(packetGU[5]);
											customRowCvArr.add(new CustomRowCv(MainActivity.this, userListWidth, userListHeight, null, userListTextSize,
													nickStr, packetGU[5], false));
											
											exit09 = true;
										}
									} while (!exit09);
									
									packetHandler.sendEmptyMessage(15);
									exit01 = true;
									break;
								
								case 9:
									MyLog.i("PACKET", "packetGB found.");
									
									byteIntegerArr.add(bsis.read());
									packetGB = new byte[byteIntegerArr.size()];
									for (int i = 0; i < packetGB.length; i++) {
										packetGB[i] = (byte) (int) byteIntegerArr.get(i);
									}
									MyLog.v("PACKET", "packetGB write.");
									
									packetHandler.sendEmptyMessage(5);
									exit01 = true;
									break;
								
								case 10:
									MyLog.i("PACKET", "packetGC found.");
									
									boolean exit11 = false;
									int cnt09 = 0;
									
									do {
										byteIntegerArr.add(bsis.read());
										cnt09++;
										
										if (cnt09 == 2) {

											packetGC = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetGC.length; i++) {
												packetGC[i] = (byte) (int) byteIntegerArr.get(i);
												MyLog.v("PACKET", "packetGC " + i + "번째 바이트 : " + packetGC[i]);
											}
											MyLog.v("PACKET", "packetGC write.");
											
											penTypeMap.put(Lib.byteArrayToInt(new byte[]{packetGC[5]}), Lib.byteArrayToInt(new byte[]{packetGC[4]}));
											MyLog.v("PACKET", "들어간 아이디 : " + packetGC[5] + " 들어간 펜 : " + packetGC[4]);
											
											exit11 = true;
										}
										
									} while (!exit11);
									
									exit01 = true;
									break;
								
								case 11:
									MyLog.i("DATA", "packetGD found. download has started");
									
									boolean exit13 = false;
									Exception except = null;
									boolean isStop = false;
									BufferedOutputStream bos = null;
									int cnt00 = 0, packetGD_SIZE = 0;
									
									// 다운로드 받기
									try {
										bos = new BufferedOutputStream(getContentResolver().openOutputStream(savePdfUri));
										
										synchronized (this) {
											while (!exit13) {
												int read = 0;
												if (!isStop) {
													read = bsis.read();
													if (read < 0)
														throw new EOFException("packetGD stream ended");
													
													byteIntegerArr.add(read);
												}
												cnt00++;
												
												// 헤더 뒤 4바이트로 데이터 길이를 구한다
												if (cnt00 == 4) {
													packetGD_SIZE = Lib.byteArrayToInt(new byte[]{(byte) (int) byteIntegerArr.get(7),
															(byte) (int) byteIntegerArr.get(6), (byte) (int) byteIntegerArr.get(5),
															(byte) (int) byteIntegerArr.get(4)});
													if (packetGD_SIZE < 0 || packetGD_SIZE > Integer.MAX_VALUE - 4)
														throw new IOException("packetGD length : " + packetGD_SIZE);
													totalByte = packetGD_SIZE + 4;
													isStop = true;
												}
												
												if (cnt00 > 4 && cnt00 < packetGD_SIZE + 4 && isStop) {
													MyLog.i("DATA", cnt00 + "");
													currentByte++;
													int dataByte = bsis.read();
													if (dataByte < 0)
														throw new EOFException("packetGD stream ended");
													bos.write(dataByte);
													
													// 1024바이트마다 핸들러에 알린다
													if (currentByte % 1024 == 0) {
														packetHandler.sendEmptyMessage(26);
													}
												}
												
												if (cnt00 == packetGD_SIZE + 4) {
													MyLog.v("DATA", "packetGD writing finished.");
													currentByte = 0;
													totalByte = 0;
													
													byte[] data = new byte[1024];
													int read_count = bsis.read(data);
													bos.write(read_count);
													
													bos.flush();
													bos.close();
													
													packetHandler.sendEmptyMessage(10);
													
													exit13 = true;
												}
											}
										}
										
										exit01 = true;
										break;
									} catch (Exception e) {
										except = e;
										
										exit01 = true;
										if (bos != null)
											bos.close();
									}
									MyLog.e("DATA", "exception : " + except.getMessage());
									break;
								
								case 12:
									MyLog.i("PACKET", "packetPM found.");
									
									byteIntegerArr.add(bsis.read());
									packetPM = new byte[byteIntegerArr.size()];
									for (int i = 0; i < packetPM.length; i++) {
										packetPM[i] = (byte) (int) byteIntegerArr.get(i);
									}
									MyLog.v("PACKET", "packetPM write.");
									
									synchronized (this) {
										packetHandler.sendEmptyMessage(22);
									}
									
									exit01 = true;
									break;
								
								case 13:
									MyLog.i("PACKET", "packetLD found.");
									
									byteIntegerArr.add(bsis.read());
									packetLD = new byte[byteIntegerArr.size()];
									for (int i = 0; i < packetLD.length; i++) {
										packetLD[i] = (byte) (int) byteIntegerArr.get(i);
									}
									MyLog.v("PACKET", "packetLD write.");
									
									synchronized (this) {
										packetHandler.sendEmptyMessage(23);
									}
									
									exit01 = true;
									break;
								
								case 14:
									MyLog.i("PACKET", "packetEDSV found.");
									
									byteIntegerArr.add(bsis.read());
									packetEDSV = new byte[byteIntegerArr.size()];
									for (int i = 0; i < packetEDSV.length; i++) {
										packetEDSV[i] = (byte) (int) byteIntegerArr.get(i);
									}
									MyLog.v("PACKET", "packetEDSV write.");
									
									synchronized (this) {
										packetHandler.sendEmptyMessage(24);
									}
									
									exit01 = true;
									break;
								
								case 15:
									MyLog.i("PACKET", "packetERR found.");
									
									byteIntegerArr.add(bsis.read());
									packetERR = new byte[byteIntegerArr.size()];
									for (int i = 0; i < packetERR.length; i++) {
										packetERR[i] = (byte) (int) byteIntegerArr.get(i);
									}
									MyLog.v("PACKET", "packetERR write.");
									
									synchronized (this) {
										packetHandler.sendEmptyMessage(25);
									}
									
									exit01 = true;
									break;
								
								case 16:
									boolean exit15 = false;
									int cnt11 = 0;
									int nickLen = 0;
									
									do {
										byteIntegerArr.add(bsis.read());
										cnt11++;
										
										if (cnt11 == 1) {
											nickLen = byteIntegerArr.get(4);
										}
										
										if (cnt11 - 1 == nickLen) {
											packetJIN = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetJIN.length; i++) {
												packetJIN[i] = (byte) (int) byteIntegerArr.get(i);
											}
											
											int CONTENT_LEN = packetJIN.length - 5;
											byte[] char_content = new byte[CONTENT_LEN];
											int arrayIdx = 0;
											for (int i = 0; i < CONTENT_LEN; i++) {
												arrayIdx = i;
												char_content[arrayIdx] = packetJIN[i + 5];
											}
											String text = new String(char_content, "euc-kr");
											
											jinContent = text;
											exit15 = true;
										}
									} while (!exit15);
									
									packetHandler.sendEmptyMessage(27);
									exit01 = true;
									break;
									
								default:
									exit01 = true;
									break;
								}
							}
						} while (!exit01);
					}
				} catch (Exception e) {
					stopPacketListener();
					MyLog.e("LCK", "패킷 수신 예외 : " + e.getMessage());
					packetHandler.sendEmptyMessage(999);
				}
			}
			
			super.run();
		}
	}
}
