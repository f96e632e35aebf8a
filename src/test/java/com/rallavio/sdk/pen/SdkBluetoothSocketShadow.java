package com.rallavio.sdk.pen;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stands for the part of Android's BluetoothSocket that Robolectric's shadow leaves out: closing
 * the socket ends a blocked read, and a read on a closed or hung-up socket throws an IOException
 * (it never returns -1). The pen is still played through getInputStreamFeeder/getOutputStreamSink.
 */
@Implements(BluetoothSocket.class)
public class SdkBluetoothSocketShadow extends ShadowBluetoothSocket {
	private InputStream in;

	@Implementation
	@Override
	protected synchronized InputStream getInputStream() {
		if (in == null) {
			in = new FilterInputStream(super.getInputStream()) {
				@Override
				public int read() throws IOException {
					return check(super.read());
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return check(super.read(b, off, len));
				}
			};
		}
		return in;
	}

	private static int check(int n) throws IOException {
		if (n < 0) {
			throw new IOException("bt socket closed, read return: " + n);
		}
		return n;
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		super.close();
		getInputStreamFeeder().close();
	}
}
