/*
 * Handles a click on one platform entry: it closes the share board's popup window, then passes the
 * click to a.notifyClick only when the network is up or the platform is SMS. Otherwise it shows a
 * short toast and goes no further.
 */
package com.umeng.socialize.shareboard.a;

import android.view.View;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.DeviceConfig;

class b implements View.OnClickListener {
    final a shareBoard;
    final SnsPlatform snsPlatform;

    b(a shareBoard, SnsPlatform snsPlatform) {
        this.shareBoard = shareBoard;
        this.snsPlatform = snsPlatform;
    }

    @Override
    public void onClick(View view) {
        this.shareBoard.popupWindow.dismiss();
        SHARE_MEDIA mPlatform = this.snsPlatform.mPlatform;
        // SMS goes through even without a network connection.
        if (DeviceConfig.isNetworkAvailable(this.shareBoard.context) || mPlatform == SHARE_MEDIA.SMS) {
            a.notifyClick(this.shareBoard, this.snsPlatform, mPlatform);
            return;
        }
        // Reached only offline for a platform other than SMS, so the click is never passed on.
        Toast.makeText(this.shareBoard.context, "\u60a8\u7684\u7f51\u7edc\u4e0d\u53ef\u7528,\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5...", Toast.LENGTH_SHORT).show();
    }
}
