package com.symevan.emv;

/**
 * A certification authority public key: its index, RID, modulus and exponent in hex, and the
 * SHA-1 check sum over them.
 */
public class EMVCapk {

    private byte keyID;
    private String RID;
    private String modul;
    private String exponent;
    private String checkSum;

    public byte getKeyID() {
        return keyID;
    }

    public void setKeyID(byte keyID) {
        this.keyID = keyID;
    }

    public String getRID() {
        return RID;
    }

    public void setRID(String RID) {
        this.RID = RID;
    }

    public String getModul() {
        return modul;
    }

    public void setModul(String modul) {
        this.modul = modul;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
}
