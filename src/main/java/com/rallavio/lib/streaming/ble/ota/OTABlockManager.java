/*
 * Prepares a firmware image for over-the-air transfer and hands it out in blocks. Construction
 * builds an FwFile, which reads the bundled asset, drops its 16-byte header, computes a CRC16 over
 * the remaining body, writes that body to a temp file in the cache directory and reopens it for
 * reading. Callers then pull blocks of up to 900 bytes with GetNextBlockStream while sentSize
 * tracks the body bytes handed out, until IsItFinished; deinitialize closes the temp stream.
 */
package com.rallavio.lib.streaming.ble.ota;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.util.PGUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OTABlockManager {
	final String								TAG = "OTABlockManager";
	
	private Context								context;
	/**
	 * Null when the asset could not be prepared; then GetFileCRC and GetFileSize return -1,
	 * GetNextBlockStream returns null and IsItFinished stays false.
	 */
	private FwFile 								firmwareFile = null;
	/**
	 * The most recent block returned, kept so it can be sent again; null until the first
	 * GetNextBlockStream.
	 */
	byte[] 										lastSentBlock = null;

	long 										sentSize = 0;
	int 										blockIndex = 0;
	
	public OTABlockManager(Context context, String FW_FILE_NAME) {
		this.context = context;
		
		try {
			firmwareFile = new FwFile(FW_FILE_NAME);
			if (!firmwareFile.open())
				firmwareFile = null;
		} catch (Exception e) {
			LOG.e(TAG, "OTA::Exeption@Intialize() " + e.getMessage());
			firmwareFile = null;
		}
		
		this.sentSize = 0;
	}
	
	/**
	 * Repeats the constructor's loading and resets sentSize; blockIndex and lastSentBlock are left
	 * unchanged.
	 */
	private void reopenFirmware(String FW_FILE_NAME){
		try {
			firmwareFile = new FwFile(FW_FILE_NAME);
			if (!firmwareFile.open())
				firmwareFile = null;
		} catch (Exception e) {
			LOG.e(TAG, "OTA::Exeption@Intialize() " + e.getMessage());
			firmwareFile = null;
		}
		
		this.sentSize = 0;
	}
	
	/**
	 * A body of 2000 bytes comes out as blocks of 900, 900 and 200 bytes.
	 */
	static final int BLOCK_SIZE = 900;	
	static final int HEADER_SIZE = 4;
	
	static final int ALIGN_SIZE = 4;
	static final int CRC_CHUNK_SIZE = 12;

	public int GetFileCRC() {
		if(firmwareFile == null) 
			return -1;
		
		return firmwareFile.getCRC();
	}
	
	public long GetFileSize() {
		if(firmwareFile == null) 
			return -1;
		return 	firmwareFile.getSize();
	}	
	
	public byte[] GetLastSentBlockStream() {		
		return lastSentBlock;
	}
	
	public byte[] GetNextBlockStream() {
		if(firmwareFile == null) 
			return null;
		
		lastSentBlock = firmwareFile.GetNextBlockStream();			
		this.sentSize += lastSentBlock.length;
							
		return lastSentBlock;
	}
	
	public long GetSentSize() {		
		return this.sentSize;
	}
	
	/**
	 * For a 2000-byte body this turns true after the third block, when sentSize reaches 900 + 900
	 * + 200 = 2000.
	 */
	public boolean IsItFinished() {
		if(firmwareFile == null) 
			return false;
		
		return this.sentSize >= firmwareFile.getSize();		
	}
		
	/**
	 * Only the count is rolled back; the stream keeps its position, so the same bytes must be
	 * taken from GetLastSentBlockStream. Needs a prior GetNextBlockStream, since lastSentBlock
	 * starts null.
	 */
	public void RestoreLastSentBlockStream() {	
		this.sentSize -= lastSentBlock.length;		
	}
	
	public void deinitialize() {
		if (firmwareFile != null) {
			firmwareFile.close();
			firmwareFile = null;
		}
	}
	
	public class FwFile {
		static final int HEADER_LENGTH = 16;
		private FileInputStream inputStream = null;
		private final String tempPath;
		private String firmwarePath = "firmware/V023.pg";
		private int crc = 0;
		private int size = 0;

		public FwFile(String FW_FILE_NAME) {
			// The temp file name is fixed, so every FwFile shares and overwrites the same cache
			// file.
			tempPath = new File(context.getCacheDir(), "v023_temp.pg").getPath();
			firmwarePath = "firmware/" + FW_FILE_NAME;		
		}

		// CRC16 over the whole buffer, fed in chunks of 12 bytes.
		private static int calculateCrc(byte[] bytes, int offset, int size) {
			int crc = 0;
			int length = bytes.length;
			PGUtils util = new PGUtils();
			int pos;
			int fileSize = bytes.length;
			try {
				if (length > 0) {
					byte[] segment = new byte[CRC_CHUNK_SIZE];
					pos = 0;
					for (;;) {
						// For 30 bytes this feeds full chunks at 0 and 12, then a 6-byte tail; for
						// 24 bytes the tail is empty and skipped.
						int sz = fileSize - pos;
						if (sz < CRC_CHUNK_SIZE) {
							if (sz > 0) {
								System.arraycopy(bytes, pos, segment, 0, sz);
								crc = PGUtils.crc16Update(segment, sz, crc);
							}

							Log.d("OTABlockManager", "OTA::CalculatedFileCRC] File Szie : " + fileSize + ", CRC : " + crc);
							break;
						}
						else {
							System.arraycopy(bytes, pos, segment, 0, CRC_CHUNK_SIZE);
							crc = PGUtils.crc16Update(segment, CRC_CHUNK_SIZE, crc);
							pos += CRC_CHUNK_SIZE;
						}
					}
				}
			}
			 catch (Exception e) {
				e.printStackTrace();
			}
			return crc;
		}

		private InputStream openAsset(String assetPath) {
			AssetManager assetManager = context.getResources().getAssets();
			if (assetManager == null) {
				return null;
			}

			try {
				return assetManager.open(assetPath);
			} catch (IOException ex) {
				LOG.e(TAG, "OTA::failed to open file of " + assetPath);
				ex.printStackTrace();
				return null;
			}
		}

		private static void closeStream(InputStream stream) {
			if (stream == null) {
				return;
			}
			
			try {
				LOG.e("OTABlockManager", "OTA::closeStream() ");
				stream.close();
			} catch (Exception ex) {
			}
		}
		
		public byte[] GetNextBlockStream() {			
			if(inputStream == null) {
				LOG.e(TAG, "OTA::getSize() - inputStream is null");
				return null;
			}
			
			// One read may return fewer than 900 bytes, so the block is trimmed to the count
			// actually read; an IOException also leaves an empty block.
			byte[] original = new byte[BLOCK_SIZE];

			int readBytes = 0;
			try {
				readBytes = inputStream.read(original);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An exhausted stream reads -1 and gives an empty block.
			if (readBytes < 0)
				readBytes = 0;
			
			byte[] stream = new byte[readBytes];

			System.arraycopy(original, 0, stream, 0, readBytes);

			return stream;
		}
		
		public void close() {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public FileInputStream createFirmware(String destinationPath) {
			InputStream inputStream = openAsset(firmwarePath);

			File destFile = new File(destinationPath);

			// Either way the destination ends up as a new empty file before the body is written.
			if (!destFile.exists()) {
				try {
					destFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
			else {
				try {
					destFile.delete();
					destFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			// The asset's available() count is taken as its full length, so an asset of 10016
			// bytes gives a 10000-byte body.
			size = getSize(inputStream) - HEADER_LENGTH;
			byte[] header = new byte[HEADER_LENGTH];
			byte[] bytes = new byte[size];
			try {
				BufferedInputStream reader = new BufferedInputStream(
						inputStream);
				// The header is read only to skip it; it is not sent or checked.
				reader.read(header, 0, HEADER_LENGTH);
				reader.read(bytes, 0, size);
				reader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();

				return null;
			} catch (IOException e) {
				e.printStackTrace();

				return null;
			}

			// The CRC covers just the body, the same bytes that are written to the temp file and
			// later sent.
			crc = calculateCrc(bytes, 0, 12);

			try {
				FileOutputStream fos = new FileOutputStream(destFile, false);
				fos.write(bytes, 0, size); // Write the bytes to the temp file.
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();

				return null;
			} catch (IOException e) {
				e.printStackTrace();

				return null;
			}

			FileInputStream stream = null;

			try {
				// Reopening from the start gives the stream GetNextBlockStream reads; null here
				// makes open report failure.
				stream = new FileInputStream(new File(destinationPath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if (inputStream != null) {				
				closeStream(inputStream);
			}

			return stream;
		}

		public int getCRC() {
			return crc;
		}

		public int getSize() {
			return size;
		}

		public int getSize(InputStream inputStream) {
			if(inputStream == null) {
				LOG.e(TAG, "OTA::getSize() - inputStream is null");
				return 0;
			}
			
			int size = 0;

			try {
				size = inputStream.available();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return size;
		}

		/**
		 * Called by the constructor; a false result makes it drop this FwFile.
		 */
		public boolean open() {
			inputStream = createFirmware(tempPath);

			return inputStream != null;
		}
	}	
}
