package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.app.Activity;
import java.util.ArrayList;

public class MainActivity extends Activity implements PenService.OnPenEventListener {

	class ClientPacketListener extends Thread{
		private boolean stop = false;
		/**
		 * Only sets the flag; it does not interrupt the thread or wait for it to finish.
		 */
		public void stopClientPacketListener(){
			stop = true;
		}

		/**
		 * Stays null until assigned; checkPacket looks only at its first four entries.
		 */
		private ArrayList<Integer> byteIntegerArr = null;

		// 앞 4바이트를 패킷 종류 번호(0~16)로 변환, 일치하는 것이 없으면 -1
		private int checkPacket(){
			// All seventeen headers start with 0xAA and differ in their last three bytes, so at
			// most one branch can match and reordering the branches does not change the result.
			if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x85 &&
					(byteIntegerArr.get(2).intValue()) == 0x99 &&
					(byteIntegerArr.get(3).intValue()) == 0xB3){
				return 0;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xA9 &&
					(byteIntegerArr.get(2).intValue()) == 0x95 &&
					(byteIntegerArr.get(3).intValue()) == 0x16){
				return 1;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xD3 &&
					(byteIntegerArr.get(2).intValue()) == 0xD9 &&
					(byteIntegerArr.get(3).intValue()) == 0x83 ){
				return 2;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xB8 &&
					(byteIntegerArr.get(2).intValue()) == 0x45 &&
					(byteIntegerArr.get(3).intValue()) == 0xA3){
				return 3;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xB4 &&
					(byteIntegerArr.get(2).intValue()) == 0xA4 &&
					(byteIntegerArr.get(3).intValue()) == 0xCB){
				return 4;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x8C &&
					(byteIntegerArr.get(2).intValue()) == 0x38 &&
					(byteIntegerArr.get(3).intValue()) == 0x64 ){
				return 5;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x55 &&
					(byteIntegerArr.get(2).intValue()) == 0xA7 &&
					(byteIntegerArr.get(3).intValue()) == 0x53 ){
				return 6;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xE7 &&
					(byteIntegerArr.get(2).intValue()) == 0x66 &&
					(byteIntegerArr.get(3).intValue()) == 0x92 ){
				return 7;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xA8 &&
					(byteIntegerArr.get(2).intValue()) == 0xC9 &&
					(byteIntegerArr.get(3).intValue()) == 0xE5 ){
				return 8;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x55 &&
					(byteIntegerArr.get(2).intValue()) == 0x66 &&
					(byteIntegerArr.get(3).intValue()) == 0x77 ){
				return 9;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x11 &&
					(byteIntegerArr.get(2).intValue()) == 0x22 &&
					(byteIntegerArr.get(3).intValue()) == 0x33 ){
				return 10;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x37 &&
					(byteIntegerArr.get(2).intValue()) == 0x57 &&
					(byteIntegerArr.get(3).intValue()) == 0x77 ){
				return 11;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x72 &&
					(byteIntegerArr.get(2).intValue()) == 0x86 &&
					(byteIntegerArr.get(3).intValue()) == 0xF5 ){
				return 12;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x10 &&
					(byteIntegerArr.get(2).intValue()) == 0x25 &&
					(byteIntegerArr.get(3).intValue()) == 0x35 ){
				return 13;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xF0 &&
					(byteIntegerArr.get(2).intValue()) == 0xFB &&
					(byteIntegerArr.get(3).intValue()) == 0xFC ){

				return 14;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xFF &&
					(byteIntegerArr.get(2).intValue()) == 0xFA &&
					(byteIntegerArr.get(3).intValue()) == 0xFB ){
				return 15;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xC8 &&
					(byteIntegerArr.get(2).intValue()) == 0xC8 &&
					(byteIntegerArr.get(3).intValue()) == 0xC8 ){

				return 16;
			}
			else{
				// Any unknown header gives -1, including one that starts with 0xAA.
				return -1;
			}
		}
	}

	// 클라이언트 클래스
	class ClientThread extends Thread {

		private String userName = null;
		private String ipAddress = null;
		/**
		 * Stays 0 until assigned, like the null name and address above.
		 */
		private int portNumber = 0;
	}
	
}
