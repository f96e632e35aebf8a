package com.rallavio.sdk.pen;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.PGPenInterface;

/**
 * Asks the pen for its info and waits up to 3 s for onCbPenInfo(), which answers
 * penInfoListener. Without an answer the listener gets onTimeout().
 */
final class PenInfoRequestThread implements Runnable {
    final PenManager manager;

    PenInfoRequestThread(PenManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        PGPenInterface penInterface = PenManager.penInterface;
        if (penInterface != null) {
            penInterface.penPenInfoReq();
        }

        for (int waited = 0; waited < 3000 && !manager.gotNewSession; waited += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }

        if (!manager.gotNewSession) {
            PenCommand.OnPenInfoListener listener = manager.penInfoListener;
            manager.penInfoListener = null;
            if (listener != null) {
                LOG.e("PenInfoRequestThread", "PGSDK:CMD - penGetPenInfo() - timeout");
                listener.onTimeout();
            }
        }
    }
}
