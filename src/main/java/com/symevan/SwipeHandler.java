package com.symevan;

import android.content.Context;

/**
 * A card reader: the link that UsbHandler and TTLHandler drive, with the commands that
 * EMVHandler and Settings send through it.
 */
public abstract class SwipeHandler {

	public SwipeHandler(Context context) {
	}

	public abstract void addSwipeListener(SwipeListener listener);

	public abstract void removeSwipeListener(SwipeListener listener);

	public abstract int getRetryCount();

	public abstract void setRetryCount(int retryCount);

	public abstract int getTimeout();

	public abstract void setTimeout(int timeout);

	public abstract boolean isPrn();

	public abstract void setPrn(boolean prn);

	public abstract boolean isExit();

	public abstract void setExit(boolean exit);

	public abstract void setShowLog(boolean showLog);

	public abstract boolean isShowLog();

	public abstract boolean isConnected();

	public abstract void onParseData(String data);

	public abstract void writeCipherCode(String data);

	public abstract String getDataWithCipherCode(String data);

	public abstract void close();
}
