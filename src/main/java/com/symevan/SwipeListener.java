/*
 * Callbacks for a reader's connect, disconnect, data, start, stop and permission events, each
 * given a SwipeEvent.
 */
package com.symevan;

public interface SwipeListener {

	void onConnected(SwipeEvent event);

	void onDisconnected(SwipeEvent event);

	void onParseData(SwipeEvent event);

	void onStarted(SwipeEvent event);

	void onStopped(SwipeEvent event);

	void onPermission(SwipeEvent event);
}
