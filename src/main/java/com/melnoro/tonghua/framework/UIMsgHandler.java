package com.melnoro.tonghua.framework;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The app-wide message bus: each message sent to it is handed, on the main thread, to every
 * registered ImMsgDispatch.
 */
public class UIMsgHandler extends Handler {

	private final List<ImMsgDispatch> observers = new ArrayList<ImMsgDispatch>();

	public UIMsgHandler() {
		super(Looper.getMainLooper());
	}

	public synchronized void registerObserver(ImMsgDispatch observer) {
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public synchronized void unRegisterObserver(ImMsgDispatch observer) {
		observers.remove(observer);
	}

	public synchronized boolean isRegisterObserver(ImMsgDispatch observer) {
		return observers.contains(observer);
	}

	/**
	 * Drops every observer.
	 */
	public synchronized void reset() {
		observers.clear();
	}

	/**
	 * Works on a copy of the list, since observers may register while a message is handled.
	 */
	@Override
	public void handleMessage(Message msg) {
		List<ImMsgDispatch> copy;
		synchronized (this) {
			copy = new ArrayList<ImMsgDispatch>(observers);
		}
		for (ImMsgDispatch observer : copy) {
			observer.handleImMsg(msg);
		}
	}
}
