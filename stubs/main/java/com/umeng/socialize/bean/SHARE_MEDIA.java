// Stand-in for the share SDK's platform list, which no registry serves.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SMS,
    EMAIL,
    WEIXIN
}
