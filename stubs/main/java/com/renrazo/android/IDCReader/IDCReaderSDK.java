// Stand-in for the vendor's licensed ID photo decoder, a native library that can't be had.
// It holds no licence: every init refuses, so IDUtil decodes the text and loads no photo.
package com.renrazo.android.IDCReader;

public class IDCReaderSDK {

    /** The licence files were not found: the decoder refuses. */
    private static final int NO_LICENCE = -1;

    public static int Init() {
        return NO_LICENCE;
    }

    public static int InitWithPath(String authpath) {
        return NO_LICENCE;
    }

    public static int unpack(byte[] record, byte[] option) {
        return NO_LICENCE;
    }
}
