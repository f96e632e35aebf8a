package com.rallavio.sdk.pen;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.PGPenInterface;

/**
 * Started on connect. Pen info normally arrives with the handshake; while it has not, the pen is
 * asked for it again, once a second, up to three times. Once the session is in, the stream is
 * resumed: a connect may have asked the pen to hold it back (CTS suspend) until then.
 */
final class NewSessionRequestThread implements Runnable {
    final PenManager manager;

    NewSessionRequestThread(PenManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        int retry = 0;
        while (!manager.gotNewSession && retry++ < 3) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }

            PGPenInterface penInterface = PenManager.penInterface;
            if (manager.gotNewSession || penInterface == null
                    || manager.getPenState() != PenCommand.PEN_CONNECT_STATE.STATE_CONNECTED) {
                break;
            }

            LOG.d("NewSessionRequestThread", "PGSDK:CMD - penNewSessionReq() - pen info request " + retry);
            penInterface.penPenInfoReq();
        }

        PGPenInterface penInterface = PenManager.penInterface;
        if (manager.gotNewSession && penInterface != null) {
            LOG.d("NewSessionRequestThread", "PGSDK:CMD - penNewSessionReq() - resume stream");
            penInterface.penResumeStream();
        }
    }
}
