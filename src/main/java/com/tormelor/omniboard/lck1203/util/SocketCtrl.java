/*
 * Keeps one process-wide SocketCtrl, created lazily with double-checked locking on a volatile
 * field, and through it one current Socket. resetSocket closes any open socket and replaces it
 * with a new unconnected one, while getSocket replaces it only when it is closed. Callers connect
 * the returned Socket themselves.
 */
package com.tormelor.omniboard.lck1203.util;

import java.io.IOException;
import java.net.Socket;

public class SocketCtrl {
	
	private Socket socket;
	private static volatile SocketCtrl single;
	
	public static SocketCtrl getInstance(){
		
		if(single == null){
			synchronized (SocketCtrl.class) {
				if(single == null){
					single = new SocketCtrl();
				}
			}
		}
		
		return single;
	}
	
	private SocketCtrl(){
		socket = new Socket();
	}
	
	public Socket resetSocket(){
		if(socket != null && !socket.isClosed()){
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		socket = new Socket();
		
		return socket;
	}
	
	public Socket getSocket(){
		
		if(socket.isClosed()){
			socket = new Socket();
		}
		
		return socket;
	}
	
}
