package com.symevan.emv;

/**
 * A revoked issuer certificate: the CAPK index and RID it was signed under, and its serial number.
 */
public class EMVRevoc {

    private byte UCIndex;
    private String UCRID;
    private String UCCertSn;

    public byte getUCIndex() {
        return UCIndex;
    }

    public void setUCIndex(byte UCIndex) {
        this.UCIndex = UCIndex;
    }

    public String getUCRID() {
        return UCRID;
    }

    public void setUCRID(String UCRID) {
        this.UCRID = UCRID;
    }

    public String getUCCertSn() {
        return UCCertSn;
    }

    public void setUCCertSn(String UCCertSn) {
        this.UCCertSn = UCCertSn;
    }
}
