/*
 * Gives the calling thread a stoppable message loop and must be constructed on that thread.
 * quitLooper posts this object, whose run quits the loop that loopLooper blocks in.
 */
package com.dorrovio.porokello.service.network;

import android.os.Handler;
import android.os.Looper;

public class LooperThread implements Runnable {

    private final Handler m_handler;

    public LooperThread() {

        Looper.prepare();
        m_handler = new Handler();
    }

    public void loopLooper() {
        Looper.loop();
    }

    public void quitLooper() {
        m_handler.post(this);
    }

    @Override
    public void run() {
        m_handler.getLooper().quit();
    }
}
