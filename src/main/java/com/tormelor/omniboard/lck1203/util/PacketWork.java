/*
 * Builds small byte packets and writes them to a caller-supplied BufferedOutputStream from one
 * background thread. Each sendPacket method captures its arguments in an anonymous Thread, hands
 * it to SENDER as a plain Runnable and returns at once. SENDER then writes the whole array and
 * flushes, one packet at a time, so packets queued here never interleave and leave in call order.
 * Every packet begins with header_H, header_L, header_C and len as given, followed by zero to
 * seven payload bytes, or by an encoded name in sendPacketA. Write failures never reach the
 * caller: some senders drop them and others log them through MyLog, while receivePacket reads on
 * the calling thread.
 */
package com.tormelor.omniboard.lck1203.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PacketWork {
	
	/** The one thread that writes every packet, in the order the senders hand them over. */
	public static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
	
	
	/**
	 * Five bytes on the wire: header_H, header_L, header_C, len, then data.
	 */
	public static void sendPacketGQ(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte data, final BufferedOutputStream bsos){
		
		// Each call hands its write to SENDER and returns at once, so packets reach the stream in
		// the order of the calls. A failed write is not reported to the caller.
		Thread thread_send_GQ = new Thread(){
			@Override
			public void run() {
				try {
					// Writing the packet as one array keeps its bytes together in the buffer; the
					// flush sends them on now rather than when the buffer fills, which a short
					// packet might otherwise wait for.
					bsos.write(new byte[]{header_H, header_L, header_C, len, data});
					bsos.flush();					
				} catch (Exception e) { }
				// The thread is never started: SENDER runs it as a Runnable. It was created
				// without one, so super.run() does nothing here and in the other senders.
				super.run();
			}
			
		};SENDER.execute(thread_send_GQ);
	}
	
	/**
	 * Header-only packet of four bytes; unlike sendPacketGQ, a failed write is logged with the
	 * exception's message.
	 */
	public static void sendPacketRQSV(final byte header_H, final byte header_L, final byte header_C, final byte len, final BufferedOutputStream bsos){
		
		Thread thread_send_RQSV = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len});
					bsos.flush();					
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_RQSV);
	}
	
	/**
	 * Same five-byte layout as sendPacketGQ and, like it, drops any exception without logging.
	 */
	public static void sendPacketExit(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte data, final BufferedOutputStream bsos){
		
		Thread thread_send_exit = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, data});
					bsos.flush();					
				} catch (Exception e) { }
				super.run();
			}
			
		};SENDER.execute(thread_send_exit);
	}
	
	/**
	 * Four header bytes and no payload; exceptions are dropped.
	 */
	public static void sendPacketRequestServerClear(final byte header_H, final byte header_L, final byte header_C, final byte len, final BufferedOutputStream bsos){
		
		Thread thread_send_requestServerClear = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len});
					bsos.flush();					
				} catch (Exception e) { }
				super.run();
			}
			
		};SENDER.execute(thread_send_requestServerClear);
	}
	
	/**
	 * Four header bytes and no payload, queued behind any packets already waiting on SENDER;
	 * exceptions are dropped.
	 */
	public static void sendPacketRequestPenState(final byte header_H, final byte header_L, final byte header_C, final byte len, final BufferedOutputStream bsos){
		
		Thread thread_send_requestPenState = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len});
					bsos.flush();					
				} catch (Exception e) { }
				super.run();
			}
			
		};SENDER.execute(thread_send_requestPenState);
	}
	
	/**
	 * Writes ten bytes: the header, then the three colour bytes and the three icon bytes in
	 * parameter order; isDojang is accepted but does not appear in the packet.
	 */
	public static void sendPacketJ(final boolean isDojang, final byte header_H, final byte header_L, final byte header_C, final byte len, 
			final byte trf_R, final byte trf_G, final byte trf_B, final byte icon_width, final byte icon_height, final byte icon_x, final BufferedOutputStream bsos){
		
		// The history samples (isDojang false) and the current sample go through SENDER alike,
		// so a stroke's points keep their order. Any exception is dropped without a log.
		Thread thread_send_J = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C ,len, trf_R,
							trf_G, trf_B, icon_width, icon_height, icon_x});		
					bsos.flush();
				} catch (Exception e) { }
				super.run();
			}
		};SENDER.execute(thread_send_J);
		
	}
	
	/**
	 * Five-byte packet, the header plus one data byte; failures are logged.
	 */
	public static void sendPacketRequestBackground(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte data, final BufferedOutputStream bsos){
		
		Thread thread_send_requestBackground = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, data});
					bsos.flush();					
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_requestBackground);
	}
	
	/**
	 * Same five-byte layout as sendPacketRequestBackground, with the same logging on failure.
	 */
	public static void sendPacketRequestUserList(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte data, final BufferedOutputStream bsos){
		
		Thread thread_send_requestUserList = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, data});
					bsos.flush();					
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_requestUserList);
	}
	/**
	 * Six bytes: the header followed by data1 and then data2.
	 */
	public static void sendPacketSetMode(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte data1, final byte data2, final BufferedOutputStream bsos){
		
		Thread thread_send_setMode = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, data1, data2});
					bsos.flush();					
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_setMode);
	}
	
	/**
	 * Five-byte packet, the header plus one data byte, logged on failure.
	 */
	public static void sendPacketRemovePage(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte data, final BufferedOutputStream bsos){
		
		Thread thread_send_removePage = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, data});
					bsos.flush();					
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_removePage);
	}
	
	
	/**
	 * Same five-byte layout as sendPacketRemovePage.
	 */
	public static void sendPacketAddPage(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte data, final BufferedOutputStream bsos){
		
		Thread thread_send_addPage = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, data});
					bsos.flush();					
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_addPage);
	}
	
	
	/**
	 * Header plus one data byte, five bytes in all.
	 */
	public static void sendPacketH(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte data, final BufferedOutputStream bsos){
		
		Thread thread_send_H = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, data});
					bsos.flush();					
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_H);
	}
	
	
	/**
	 * Five bytes, header then data; same shape as sendPacketH.
	 */
	public static void sendPacketG(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte data, final BufferedOutputStream bsos){
		
		Thread thread_send_G = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, data});
					bsos.flush();					
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_G);
	}
	
	
	/**
	 * Five bytes, header then data; same shape as sendPacketG.
	 */
	public static void sendPacketF(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte data, final BufferedOutputStream bsos){
		
		Thread thread_send_F = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, data});
					bsos.flush();					
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_F);
	}
	
	/**
	 * Four header bytes with no payload, then on success a short toast with the
	 * str_saving_as_pdf_msg text; if write or flush throws, the catch skips the post and no toast
	 * appears.
	 */
	public static void sendPacketGD(final byte header_H, final byte header_L, final byte header_C, final byte len, final BufferedOutputStream bsos, final Context context){
		
		Thread thread_send_GD = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len});
					bsos.flush();		
					
					// Toasts must be shown from the main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getString(R.string.str_saving_as_pdf_msg), Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_GD);
	}
	
	/**
	 * Six bytes: the header, then x and y as single bytes, so each coordinate must already fit in
	 * a byte.
	 */
	public static void sendPacketErase(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte x, final byte y, final BufferedOutputStream bsos){
		
		Thread thread_send_erase = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, x, y});
					bsos.flush();					
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_erase);
	}
	
	/**
	 * Same six-byte header, x, y layout as sendPacketErase.
	 */
	public static void sendPacketS(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte x, final byte y, final BufferedOutputStream bsos){
		
		Thread thread_send_S = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, x, y});
					bsos.flush();					
				} catch (IOException e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_S);
	}
	
	/**
	 * Six bytes, header then x and y, like sendPacketS but catching every Exception.
	 */
	public static void sendPacketR(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte x, final byte y, final BufferedOutputStream bsos){
		
		Thread thread_send_R = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, x, y});
					bsos.flush();					
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};SENDER.execute(thread_send_R);
	}
	
	/**
	 * Eleven bytes: the header followed by the seven given values in parameter order.
	 */
	public static void sendPacketGA(final byte header_H, final byte header_L, final byte header_C, final byte len, 
			final byte dwFlags, final byte signX, final byte dx, final byte signY, final byte dy,  
			final byte dwData, final byte dwExtraInfo, final BufferedOutputStream bsos){
		
		Thread thread_send_GA = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, dwFlags, signX, dx, signY, dy, 
							dwData, dwExtraInfo});
					bsos.flush();
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};
		
		SENDER.execute(thread_send_GA);
	}
	
	/**
	 * Nine bytes: the header, penType, alpha, then R, G and B.
	 */
	public static void sendPacketT(final byte header_H, final byte header_L, final byte header_C, final byte len, 
			final byte penType, final byte alpha, final byte R, final byte G, final byte B, final BufferedOutputStream bsos){
		
		Thread T = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, penType, alpha, R, G, B});
					bsos.flush();
				} catch (Exception e) { 
					
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
			
		};
		
		SENDER.execute(T);
	}
	
	/**
	 * Sends seven bytes, the header, thick, then the two parts of data. The split truncates rather
	 * than rounds: data 2.57f gives jungsu 2, and 0.57 * 10 = 5.7 is cut to 5, so the payload ends
	 * 2, 5.
	 */
	public static void sendPacketU(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte thick, final float data, final BufferedOutputStream bsos){
		
		float fnumber = data;
		final int jungsu = (int)fnumber;	// integer part
		int sosu = (int)((fnumber-jungsu)*10);	// first decimal digit
		
		// sosu is copied into a final variable so that the anonymous class can capture it.
		final int sosuPoint = sosu;
		Thread U = new Thread(){
			@Override
			public void run() {
				try {
					// The (byte) casts keep only the low eight bits, so an integer part of 200
					// goes out as the byte 0xC8.
					bsos.write(new byte[]{header_H, header_L, header_C, len, thick, (byte)jungsu, (byte)sosuPoint});
					bsos.flush();
				} catch (Exception e) { 
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
		};
		SENDER.execute(U);
	}
	
	/**
	 * Five bytes: the header, then type.
	 */
	public static void sendPacketGC(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte type, final BufferedOutputStream bsos){
		
		Thread GC = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, type});
					bsos.flush();
				} catch (Exception e) { 
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
		};
		SENDER.execute(GC);
	}
	
	/**
	 * Five bytes: the header, then mode.
	 */
	public static void sendPacketGB(final byte header_H, final byte header_L, final byte header_C, final byte len, final byte mode, final BufferedOutputStream bsos){
		
		Thread GB = new Thread(){
			@Override
			public void run() {
				try {
					bsos.write(new byte[]{header_H, header_L, header_C, len, mode});
					bsos.flush();
				} catch (Exception e) { 
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
		};
		SENDER.execute(GB);
	}
	public static void sendPacketA(final byte header_H, final byte header_L, final byte header_C, final byte len, 
			final byte countH, final byte countL, final String value, final BufferedOutputStream bsos){
		
		// Layout is header_H, header_L, header_C, len, countH, countL, then the name encoded as
		// EUC-KR. The array is filled on the caller's thread before it goes to SENDER, so only
		// the write and flush happen in the background.
		final byte[] packet = new byte[value.getBytes(Charset.forName("euc-kr")).length+6];
		byte[] valueByte = null;
		
		try {
			// The name is encoded a second time here; the copy below relies on this result having
			// the same length as the encoding that sized packet.
			valueByte = value.getBytes("euc-kr");
		} catch (Exception e) { 
			MyLog.e("IO", "지원하지 않는 인코딩 예외");
		}
		
		packet[0] = header_H;
		packet[1] = header_L;
		packet[2] = header_C;
		packet[3] = len;
		packet[4] = countH;
		packet[5] = countL;
		
		// Copies the name bytes in after the six fixed bytes, filling packet to its end.
		for(int i = 0 ; i < valueByte.length; i++){
			packet[i+6] = valueByte[i];
		}
		
		
		Thread A = new Thread(){
			@Override
			public void run() {
				try {
					MyLog.d("IO", "전송되는 이름 바이트");
					bsos.write(packet);
					bsos.flush();
				} catch (Exception e) { 
					MyLog.e("LCK", e.getMessage());	
				}
				super.run();
			}
		};
		
		SENDER.execute(A);
	}
	
	/**
	 * Reads up to two bytes, one at a time, on the calling thread, blocking until both arrive or
	 * the stream ends. The returned array always has length 2, and a slot left unfilled because
	 * the stream ended or read threw stays 0.
	 */
	public static byte[] receivePacket(InputStream is){
		
		byte[] data = new byte[2];
		
		 try {
			
			int ret = -1;
			int count = 0;
			
			while((ret = is.read()) != -1){
				
				data[count] = (byte)ret;
				
				count++;
				
				// Stopping once count reaches 2 keeps the loop inside the array and leaves any
				// later bytes in the stream for the next call.
				if(count > 1) break;
			}
			
		}catch (Exception e) { 
			
		}
		 
		 return data;
	}
	
}
