/*
 * Delivers messages to a subclass's handle method, holding them back while the owning screen is
 * paused. Callers must forward onResume and onPause. Messages sent while paused are queued and
 * replayed in order on resume; messages sent while running go through the Handler.
 */
package com.teldenia.app.common;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;

/**
 * Message Handler Base
 * 1. 消息队列
 * 2.避免使用非UI线程进行UI更新
 */
public abstract class MessageHandler {

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handle(msg);
        }
    };
    private LinkedList<Message> msgQueue = new LinkedList<Message>();
    boolean isActivityRunning = false;

    public synchronized void sendMessage(Message msg) {
        if (isActivityRunning) {
            handler.sendMessage(msg);
        } else {
            msgQueue.add(msg);
        }
    }

    public synchronized void onResume() {
        isActivityRunning = true;
        // Queued messages are handled directly on the thread that calls onResume, not posted
        // through the Handler.
        while (!msgQueue.isEmpty()) {
            Message msg = msgQueue.poll();
            handle(msg);
        }
    }

    public synchronized void onPause() {
        isActivityRunning = false;
    }

    /**
     * 实现该方法
     */
    public abstract void handle(Message msg);
}
