package com.symevan.emv;

/**
 * Kernel status codes: zero is success, negatives are errors, and positives are the cardholder
 * verifications that the card asks for.
 */
public class EMVConstants {

    public static final int STATUS_OK = 0;

    public static final int EMV_CVM_OFF_PLAIN_PIN = 1;
    public static final int EMV_CVM_ONLINE_PIN = 2;
    public static final int EMV_CVM_OFF_ENCRYPT_PIN = 3;

    public static final int EMV_TIME_OUT = -1;
    public static final int EMV_SIG_ERR = -2;
    public static final int EMV_USER_CANCEL = -3;
    public static final int EMV_RESELECT_APP = -4;
    public static final int ICC_RSP_6985 = -5;
    public static final int EMV_RSP_ERR = -6;
    public static final int EMV_DENIAL = -7;
    public static final int EMV_NOT_ACCEPT = -8;

    /** Cryptogram types that actionAnalyse returns. */
    public static final int EMV_AC_AAC = 0;
    public static final int EMV_AC_TC = 1;
    public static final int EMV_AC_ARQC = 2;

    /** The host's answer, handed to onlineDataProcess. */
    public static final int ONLINE_APPROVE = 0;
    public static final int ONLINE_DENIAL = 1;
    public static final int ONLINE_FAILED = 2;
}
