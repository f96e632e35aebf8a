package com.rallavio.sdk.pen;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.PGPenInterface;

/**
 * Started on connect. Pen info normally arrives with the handshake; while it has not, the pen is
 * asked for it again, once a second, up to three times.
 */
final class NewSessionRequestThread implements Runnable {
    final PenManager manager;

    NewSessionRequestThread(PenManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        int retry = 0;
        while (retry++ < 3) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }

            PGPenInterface penInterface = PenManager.penInterface;
            if (manager.gotNewSession || penInterface == null
                    || manager.getPenState() != PenCommand.PEN_CONNECT_STATE.STATE_CONNECTED) {
                return;
            }

            LOG.d("NewSessionRequestThread", "PGSDK:CMD - penNewSessionReq() - pen info request " + retry);
            penInterface.penPenInfoReq();
        }
    }
}
