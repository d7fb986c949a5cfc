/*
 * Checks what a click on a share-board entry does. The board closes, and the chosen platform goes
 * to the listener, unless there is no network and the platform is not SMS; in that case a toast is
 * shown instead.
 */
package com.umeng.socialize.shareboard.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.PopupWindow;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareBoardTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Collects each media that the listener receives, in order.
	 */
	private final List<SHARE_MEDIA> shared = new ArrayList<>();

	/** Shows the board and clicks the platform's entry. */
	private PopupWindow click(SHARE_MEDIA platform) {
		PopupWindow board = new PopupWindow(new View(activity), 100, 100);
		board.showAtLocation(activity.getWindow().getDecorView(), 0, 0, 0);
		// The entry's onClick runs directly with no view; the lambda records the media it is
		// given.
		new a(activity, board, (snsPlatform, media) -> shared.add(media)).a(new SnsPlatform(platform)).onClick(null);
		return board;
	}

	@Test
	public void clickHandsThePlatformOn() {
		assertFalse(click(SHARE_MEDIA.WEIXIN).isShowing());
		assertEquals(List.of(SHARE_MEDIA.WEIXIN), shared);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkOnlySmsGoes() {
		// With no active network, DeviceConfig.isNetworkAvailable returns false.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(click(SHARE_MEDIA.SMS).isShowing());
		assertEquals(List.of(SHARE_MEDIA.SMS), shared);

		// The board closes even when the share is refused, and only the network-unavailable toast
		// tells why.
		assertFalse(click(SHARE_MEDIA.WEIXIN).isShowing());
		assertEquals(List.of(SHARE_MEDIA.SMS), shared);
		assertEquals("您的网络不可用,请检查网络连接...", ShadowToast.getTextOfLatestToast());
	}
}
