package com.umeng.socialize.shareboard.a;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

/**
 * The share board: its platform entries hand a click to the listener.
 */
public class a {
    final Context context;
    final PopupWindow popupWindow;
    final ShareBoardlistener listener;

    public a(Context context, PopupWindow board, ShareBoardlistener listener) {
        this.context = context;
        this.popupWindow = board;
        this.listener = listener;
    }

    /**
     * The click listener of the entry for one platform.
     */
    public View.OnClickListener a(SnsPlatform snsPlatform) {
        return new b(this, snsPlatform);
    }

    static void notifyClick(a shareBoard, SnsPlatform snsPlatform, SHARE_MEDIA platform) {
        shareBoard.listener.onclick(snsPlatform, platform);
    }
}
