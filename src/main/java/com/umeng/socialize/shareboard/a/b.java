package com.umeng.socialize.shareboard.a;

import android.view.View;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.DeviceConfig;

/**
 * Click handler for one platform entry on the share board.
 */
class b implements View.OnClickListener {
    final a b;
    final SnsPlatform a_3;

    b(a outer, SnsPlatform snsPlatform) {
        this.b = outer;
        this.a_3 = snsPlatform;
    }

    @Override
    public void onClick(View view) {
        // The board is closed first, so it disappears whether or not sharing goes ahead.
        this.b.c.dismiss();
        SHARE_MEDIA mPlatform = this.a_3.mPlatform;
        // SMS proceeds without a network. Other platforms instead show a toast and share nothing.
        if (DeviceConfig.isNetworkAvailable(this.b.b) || mPlatform == SHARE_MEDIA.SMS) {
            a.access$2300(this.b, this.a_3, mPlatform);
            return;
        }
        Toast.makeText(this.b.b, "\u60a8\u7684\u7f51\u7edc\u4e0d\u53ef\u7528,\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5...", 0).show();
    }
}
