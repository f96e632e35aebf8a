/*
 * Drives a firmware upgrade over BLE: it sends an init request carrying the file size and CRC,
 * streams the firmware block by block with a store request after each block, and ends with a done
 * request. Device responses arrive through the registered OTAResponseForwarder. Each message,
 * including the locally built init message from OTAInitMessageProcess, is handled by
 * OTACommandHandler on a new OTAProcessThread, which picks the next request from the response
 * command. Byte 1 of a message selects the step and byte 3 gives its result code. Retry count,
 * start time and progress counters are shared across these calls, and progress, completion and
 * errors go to the state listener.
 */
package com.rallavio.lib.streaming.ble.ota;

import android.content.Context;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.ble.PGBLEInterface;
import com.rallavio.lib.util.PGUtils;

public class OTAManager {
    /**
     * Command codes 0x30 to 0x38: outgoing frames put them in byte 0 and responses carry them in
     * byte 1, with each request code followed by its response code.
     */
    public enum OTACommand {
        FW_UPGRADE_REQ_INIT(0x30),
        FW_UPGRADE_RSP_INIT(0x31),
        FW_UPGRADE_REQ_SEND_DATA(0x32),
        FW_UPGRADE_RSP_SEND_DATA(0x33),
        FW_UPGRADE_REQ_SEND_DATA_SOTRE(0x34),
        FW_UPGRADE_RSP_SEND_DATA_SOTRE(0x35),
        FW_UPGRADE_REQ_DONE(0x36),
        FW_UPGRADE_RSP_DONE(0x37),
        FW_UPGRADE_ERROR(0x38);

        private int code;

        private OTACommand(int i) {
            code = i;
        }
    }

    /**
     * Result codes read from byte 3 of a response; checkResult counts only the first two as
     * success.
     */
    public enum OTAResult {
        FW_UPGRADE_RESULT_SUCCESS(0),
        FW_UPGRADE_RESULT_WRITE_SUCCESS(1),
        FW_UPGRADE_RESULT_ERROR(2),
        FW_UPGRADE_RESULT_ERROR_STATE(3),
        FW_UPGRADE_RESULT_ERROR_WRITE(4),
        FW_UPGRADE_RESULT_ERROR_FILE_SIZE(5),
        FW_UPGRADE_RESULT_ERROR_FILE_CRC(6),
        FW_UPGRADE_RESULT_ERROR_BLOCK_CRC(7),
        FW_UPGRADE_RESULT_ERROR_DATA_INVALIED(8),
        FW_UPGRADE_RESULT_DONE(9);

        private int code;

        private OTAResult(int i) {
            code = i;
        }
    }

    final String logTag = "OTAManager";
    /**
     * Set by deintialize; OTAResponseForwarder checks it and drops responses once it is true.
     */
    boolean deinitialized = false;

    public final static byte PG_OTA_HANDLER_RCV_MESSAGE = 1;

    private Context context;
    /**
     * Failed store responses since the last success; reset on RSP_INIT and on each successful
     * store.
     */
    private int retryCount = 0;
    /**
     * Epoch seconds taken at RSP_INIT, from which the elapsed seconds in progress and done reports
     * are measured.
     */
    private long startTime = 0L;
    /**
     * Incremented only when a successful store is followed by another block, so the store of the
     * final block does not add to it.
     */
    private int savedBlockCount = 0;
    private final int stateCode = 0;

    private PGBLEInterface bleInterface;
    private OTABlockManager blockManager;
    /**
     * Counts fragment frames, not blocks: a 900-byte block adds 75. Only initialize resets it.
     */
    private int sentBlockCount = 0;
    /**
     * Holds only the most recently started thread; earlier ones are not tracked.
     */
    private OTAProcessThread processThread = null;
    private PGUtils utils = null;

    // FW upgrade state listener
    private OnOTAStateChangeListener stateListener = null;
    /**
     * Registered with the BLE interface in initialize so that device responses reach
     * OTAMessageProcess.
     */
    private OnOTAResponseListener responseListener = new OTAResponseForwarder(this);

    public OTAManager(Context context, OnOTAStateChangeListener stateListener, String path) {
        this.context = context;
        this.stateListener = stateListener;
        // Runs after context and listener are set because initialize uses the context and builds
        // the block manager from the path.
        this.initialize(path);
    }

    /**
     * Maps a result code to pass or fail, logging each code except DONE.
     */
    private static boolean checkResult(OTAResult result) {
        boolean success = false;
        switch (result) {
            case FW_UPGRADE_RESULT_SUCCESS:
                LOG.d("OTAManager", "OTA::CheckOTAResult] FW_UPGRADE_RESULT_SUCCESS");
                success = true;
                break;
            case FW_UPGRADE_RESULT_WRITE_SUCCESS:
                LOG.d("OTAManager", "OTA::CheckOTAResult] FW_UPGRADE_RESULT_WRITE_SUCCESS");
                success = true;
                break;
            case FW_UPGRADE_RESULT_ERROR:
                LOG.d("OTAManager", "OTA::CheckOTAResult] FW_UPGRADE_RESULT_ERROR");
                success = false;
                break;
            case FW_UPGRADE_RESULT_ERROR_STATE:
                LOG.d("OTAManager", "OTA::CheckOTAResult] FW_UPGRADE_RESULT_ERROR_STATE");
                success = false;
                break;
            case FW_UPGRADE_RESULT_ERROR_WRITE:
                LOG.d("OTAManager", "OTA::CheckOTAResult] FW_UPGRADE_RESULT_ERROR_WRITE");
                success = false;
                break;
            case FW_UPGRADE_RESULT_ERROR_FILE_SIZE:
                LOG.d("OTAManager", "OTA::CheckOTAResult] FW_UPGRADE_RESULT_ERROR_FILE_SIZE");
                success = false;
                break;
            case FW_UPGRADE_RESULT_ERROR_FILE_CRC:
                LOG.d("OTAManager", "OTA::CheckOTAResult] FW_UPGRADE_RESULT_ERROR_FILE_CRC");
                success = false;
                break;
            case FW_UPGRADE_RESULT_ERROR_BLOCK_CRC:
                LOG.d("OTAManager", "OTA::CheckOTAResult] FW_UPGRADE_RESULT_ERROR_BLOCK_CRC");
                success = false;
                break;
            case FW_UPGRADE_RESULT_ERROR_DATA_INVALIED:
                LOG.d("OTAManager", "OTA::CheckOTAResult] FW_UPGRADE_RESULT_ERROR_DATA_INVALIED");
                success = false;
                break;
            case FW_UPGRADE_RESULT_DONE:
                // DONE counts as failure here, so a message carrying it takes the error path of
                // its command.
                success = false;
                break;
        }

        return success;
    }

    /**
     * @return Command frame: [CMD][LENGTH][0][CRC8][ DATA... ]
     */
    private static byte[] buildCommandFrame(OTACommand command, byte[] data) {
        final byte FW_RESET_KEY = 0;
        final byte FW_RESET_KEY_INVALID = 0;
        final byte PREAMBLE_AND_RESET = 2;

        // Callers pass at most 12 payload bytes, so the length fits in a byte; a null payload
        // gives a 4-byte header-only frame.
        final byte size = data != null ? (byte) data.length : 0;
        final byte[] frame = new byte[size + 4];

        frame[0] = (byte) command.code;
        // The length is the payload plus two: a 12-byte fragment gives 14 in a 16-byte frame.
        frame[1] = (byte) (size + PREAMBLE_AND_RESET);
        frame[2] = FW_RESET_KEY;

        if (size > 0) {
            frame[3] = PGUtils.crc8(data, size, (byte) 0);
            System.arraycopy(data, 0, frame, 4, size);
        } else {
            // Header-only frames get 0 here; the DONE and STORE senders then overwrite it with the
            // CRC8 of the last sent block.
            frame[3] = FW_RESET_KEY_INVALID;
        }

        return frame;
    }

    /**
     * Maps an index from GetIndexFwupgradeStatus to its command; an index outside 0..8 throws
     * ArrayIndexOutOfBoundsException.
     */
    public OTACommand GetFwUpgradeStatus(int index) {
        return OTACommand.values()[index];
    }

    /**
     * Linear scan comparing the sign-extended byte with each code, returning the matching index or
     * -1 when none matches; for example, 0x33 gives 3.
     */
    public int GetIndexFwupgradeStatus(byte code) {
        int k = -1;
        int i = 0;

        while (true) {
            if (i >= OTACommand.values().length)
                return k;
            if (OTACommand.values()[i].code == code)
                k = i;
            i++;
        }
    }

    /**
     * Same scan over result codes: code 1 gives index 1, and an unknown code gives -1.
     */
    public int GetIndexOTAResult(byte code) {
        int k = -1;
        int i = 0;

        while (true) {
            if (i >= OTAResult.values().length)
                return k;
            if (OTAResult.values()[i].code == code)
                k = i;
            i++;
        }
    }

    public OTAResult GetOTAResult(int index) {
        return OTAResult.values()[index];
    }

    /**
     * Runs one protocol step and returns the parsed result, except that a successful done response
     * becomes FW_UPGRADE_RESULT_DONE. Commands without a case, such as FW_UPGRADE_RSP_SEND_DATA or
     * FW_UPGRADE_ERROR, are only parsed.
     */
    public OTAResult OTACommandHandler(byte[] message) {
        if (message == null || message.length < 4) {
            LOG.e("OTAManager", "OTA::OTACommandHandler] Invalid message length");
            return OTAResult.FW_UPGRADE_RESULT_ERROR_DATA_INVALIED;
        }
        // Byte 0 and byte 2 are not read. For the init message, 0x30 selects REQ_INIT and 1 parses
        // as WRITE_SUCCESS.
        int commandIndex = GetIndexFwupgradeStatus(message[1]);
        int resultIndex = GetIndexOTAResult(message[3]);
        if (commandIndex < 0 || resultIndex < 0) {
            LOG.e("OTAManager", "OTA::OTACommandHandler] Unknown command or result code");
            return OTAResult.FW_UPGRADE_RESULT_ERROR_DATA_INVALIED;
        }
        OTACommand command = GetFwUpgradeStatus(commandIndex);
        OTAResult result = GetOTAResult(resultIndex);
        switch (command) {
            // Reached from the local init message rather than a device response; the op mode is
            // set before the init request goes out.
            case FW_UPGRADE_REQ_INIT:
                LOG.d("OTAManager", "OTA::FW_UPGRADE_REQ_INIT");
                this.bleInterface.penSetOpMode((byte) 7);
                OTA_InitReq();
                break;
            case FW_UPGRADE_RSP_SEND_DATA_SOTRE:
                LOG.d("OTAManager", "OTA::FW_UPGRADE_RSP_SEND_DATA_SOTRE");
                if (!(OTAManager.checkResult(result))) {
                    try {
                        // Waits 100 ms before resending the failed block.
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Resend the last block up to 5 times before reporting an error
                    if (retryCount++ < 5) {
                        // The resent block is followed by a fresh store request. Counts 0 to 4
                        // pass, so the sixth failure in a row reaches the error below.
                        this.OTA_SendBlockReq(true);
                        this.OTA_SendSaveReq();
                        return result;
                    }
                    LOG.d("OTAManager", "OTA::FW_UPGRADE_RSP_SEND_DATA_SOTRE : Error");
                    if (stateListener != null) {
                        stateListener.onOTAError();
                    }
                    return result;
                }

                LOG.d("OTAManager", "OTA::FW_UPGRADE_RSP_SEND_DATA_SOTRE : Success");
                // Once every block is stored, the done request goes out instead of another block;
                // the progress report below still runs.
                if (this.blockManager.IsItFinished()) {
                    this.OTA_SendCompleteReq();
                } else {
                    this.OTA_SendBlockReq(false);
                    this.OTA_SendSaveReq();
                    ++this.savedBlockCount;
                }

                long fileSize = this.blockManager.GetFileSize();


                LOG.d("OTAManager", "OTA::1 Block Store Time : " + ((System.currentTimeMillis() / 1000L) - startTime));
                LOG.d("OTAManager", "OTA::Total Size : " + fileSize + ", Sended Size :" + blockManager.GetSentSize());

                // Success restores the full retry budget, so each block gets its own five resends.
                retryCount = 0;

                if (stateListener != null) {
                    stateListener.onOTATransferred(
                            (int) blockManager.GetSentSize(),
                            this.savedBlockCount,
                            (int) ((System.currentTimeMillis() / 1000L) - this.startTime));
                }

                break;
            case FW_UPGRADE_RSP_DONE:
                LOG.d("OTAManager", "OTA::FW_UPGRADE_RSP_DONE");

                long sentTime = ((System.currentTimeMillis() / 1000L) - this.startTime);
                LOG.d("OTAManager", "OTA::FW Upgrade Done Time : " + sentTime);

                if (checkResult(result)) {
                    LOG.d("OTAManager", "OTA::FW_UPGRADE_RSP_DONE : Success");
                    // Rewritten so the caller sees that the whole upgrade finished, not just that
                    // the done step succeeded.
                    result = OTAResult.FW_UPGRADE_RESULT_DONE;
                    if (stateListener != null) {
                        stateListener.onOTADone((int) ((System.currentTimeMillis() / 1000L) - this.startTime));
                    }
                } else {
                    LOG.d("OTAManager", "OTA::FW_UPGRADE_RSP_DONE : Error");
                    if (stateListener != null) {
                        stateListener.onOTAError();
                    }
                }
                break;
            case FW_UPGRADE_RSP_INIT:
                LOG.d("OTAManager", "OTA::FW_UPGRADE_RSP_INIT");
                // The clock starts here, so init time before the response is not counted in
                // reported durations.
                startTime = (System.currentTimeMillis() / 1000L);

                retryCount = 0;
                if (checkResult(result)) {
                    // Sends the first block and its store request; each later block is chained
                    // from a successful store response.
                    OTA_SendBlockReq(false);
                    OTA_SendSaveReq();
                } else {
                    LOG.e("OTAManager", "OTA::FW_UPGRADE_RSP_INIT : Error");
                    if (stateListener != null) {
                        stateListener.onOTAError();
                    }
                }
                break;
        }
        return result;
    }

    /**
     * Built in the response layout so the handler can parse it: byte 1 holds REQ_INIT and byte 3
     * holds 1, which parses as WRITE_SUCCESS.
     */
    public byte[] OTAInitMessage() {
        final byte RESET_KEY = 1;
        final byte PREAMBLE_HEADER = (byte) 0xFE;

        return new byte[]{PREAMBLE_HEADER, (byte) OTACommand.FW_UPGRADE_REQ_INIT.code, RESET_KEY, RESET_KEY};
    }

    /**
     * Entry point that starts the upgrade on a worker thread.
     */
    public void OTAInitMessageProcess() {
        this.OTAMessageProcess(OTAInitMessage());
    }

    /**
     * Each call starts a new thread, so handling runs off the caller's thread.
     */
    public void OTAMessageProcess(byte[] message) {
        this.processThread = new OTAProcessThread(message);
        this.processThread.start();
    }

    public void OTA_InitReq() {
        // Six zero bytes reserve room for size and CRC; the CRC8 computed over these placeholders
        // is replaced below.
        byte data[] = new byte[6];
        byte frame[] = buildCommandFrame(OTACommand.FW_UPGRADE_REQ_INIT, data);

        long fileSize = this.blockManager.GetFileSize();
        int fileCrc = this.blockManager.GetFileCRC();

        byte[] fileCrcBytes = new byte[2];
        // File CRC goes low byte first, and only its low 16 bits are sent.
        fileCrcBytes[0] = (byte) ((fileCrc >> 0) & 0xff);
        fileCrcBytes[1] = (byte) ((fileCrc >> 8) & 0xff);

        // File size goes little-endian in four bytes: 2000 becomes D0 07 00 00.
        frame[4] = (byte) ((fileSize >> 0) & 0xff);
        frame[5] = (byte) ((fileSize >> 8) & 0xff);
        frame[6] = (byte) ((fileSize >> 16) & 0xff);
        frame[7] = (byte) ((fileSize >> 24) & 0xff);

        frame[8] = fileCrcBytes[0];
        frame[9] = fileCrcBytes[1];

        // calculate CRC8
        System.arraycopy(frame, 4, data, 0, 6);
        // The filled payload is copied back first so the CRC8 covers the real size and CRC, not
        // the zero placeholders.
        frame[3] = PGUtils.crc8(data, 6, (byte) 0);

        // Send init request with file size and CRC
        this.bleInterface.SendOTA2BLE(frame, frame.length);

        LOG.d("OTAManager", "OTA::File Size : " + fileSize + ", File Crc : " + this.utils.getHex(fileCrcBytes));

        if (stateListener != null) {
            // Block count rounds up: a 2000-byte file reports 3 (900, 900 and 200 bytes).
            stateListener.onOTAInitailze((int) fileSize, OTABlockManager.BLOCK_SIZE, (int) ((fileSize + 899L) / OTABlockManager.BLOCK_SIZE));
        }
    }

    /**
     * @param resend true to resend the last sent block, false to send the next block
     */
    public void OTA_SendBlockReq(boolean resend) {
        LOG.e("OTAManager", "OTA::SendNextBlock() - Enter");

        byte[] blockStream;
        // A resend sends the block that failed again; its bytes were counted when first sent.
        if (resend) {
            blockStream = blockManager.GetLastSentBlockStream();
        } else {
            blockStream = blockManager.GetNextBlockStream();
        }
        // A firmware file that failed to open has no block to send.
        if (blockStream == null) {
            if (this.stateListener != null) {
                this.stateListener.onOTAError();
            }
            return;
        }

        // Sends one block as consecutive SEND_DATA frames; the store request that follows is sent
        // by the caller.
        final int streamSize = blockStream.length;

        // Block data is split into fragments of up to 12 bytes, each sent as a SEND_DATA frame
        for (int i = 0; i < streamSize; ) {
            // A 200-byte block gives sixteen 12-byte fragments and a final 8-byte one, 17 frames
            // in all.
            int length = streamSize - i;
            if (length >= 12) {
                length = 12;
            }

            byte[] blockBuffer = new byte[length];
            System.arraycopy(blockStream, i, blockBuffer, 0, length);
            byte[] frame = OTAManager.buildCommandFrame(OTACommand.FW_UPGRADE_REQ_SEND_DATA, blockBuffer);

            // A failed write reports an error, but the loop goes on with the remaining fragments
            // and the counter still advances.
            if (!this.bleInterface.SendOTA2BLE(frame, frame.length)) {
                if (this.stateListener != null) {
                    this.stateListener.onOTAError();
                }
            }

            this.sentBlockCount++;
            i += length;

        }
    }

    /**
     * Sends a header-only DONE frame whose CRC byte is the CRC8 of the last sent block.
     */
    public void OTA_SendCompleteReq() {
        LOG.d("OTAManager", "OTA::SendOTADone] Enter");
        byte frame[] = OTAManager.buildCommandFrame(OTACommand.FW_UPGRADE_REQ_DONE, null);

        // Precondition: a block has been sent, since this result is used without a null check.
        byte[] baData = blockManager.GetLastSentBlockStream();
        // calculate CRC8
        frame[3] = PGUtils.crc8(baData, baData.length, (byte) 0);

        this.bleInterface.SendOTA2BLE(frame, frame.length);
    }

    public void OTA_SendSaveReq() {
        byte frame[] = OTAManager.buildCommandFrame(OTACommand.FW_UPGRADE_REQ_SEND_DATA_SOTRE, null);

        // The STORE frame has no payload. Its CRC byte carries the CRC8 of the whole last sent
        // block, which the device stores. Without a sent block there is nothing to store.
        byte[] baData = blockManager.GetLastSentBlockStream();
        if (baData == null) {
            return;
        }
        // calculate CRC8
        frame[3] = PGUtils.crc8(baData, baData.length, (byte) 0);

        this.bleInterface.SendOTA2BLE(frame, frame.length);
    }

    /**
     * Releases the block manager and raises the flag that makes the forwarder ignore later
     * responses.
     */
    public void deintialize() {
        blockManager.deinitialize();

        deinitialized = true;
    }

    /** Binds the BLE interface and creates the block manager for the given firmware path **/
    public boolean initialize(String path) {
        // The interface is a shared instance; registering the forwarder here routes its OTA
        // responses to this manager.
        this.bleInterface = PGBLEInterface.GetInstance(context);
        this.bleInterface.setOTACommandResponseListener(responseListener);

        // Construct block manager
        blockManager = new OTABlockManager(this.context, path);

        this.utils = new PGUtils();

        // Only the fragment counter is reset; retry count, start time and saved block count are
        // left as they are.
        sentBlockCount = 0;
        return true;
    }

    /**
     * Carries one message to OTACommandHandler on its own thread.
     */
    private final class OTAProcessThread extends Thread {
        byte[] data;

        public OTAProcessThread(byte[] message) {
            this.data = message;
        }

        @Override
        public final void run() {
            // Logging needs at least four bytes; a shorter non-null message still reaches the
            // handler, which rejects it as invalid.
            if (data != null && data.length > 3) {
                LOG.d("OTAManager", "OTA::OTAProcess] command : " + data[1] + ", result : " + data[3]);
            }
            if (data != null) {
                OTAManager.this.OTACommandHandler(this.data);
            }
            LOG.d("OTAManager", "OTA::OTAProcess]Exit");
        }
    }

}
