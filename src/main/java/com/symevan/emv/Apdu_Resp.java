package com.symevan.emv;

/**
 * The card's answer: its data, the data's length, and the status bytes SW1 (SWA) and SW2 (SWB).
 */
public class Apdu_Resp {

    private byte[] dataOut;
    private short lenOut;
    private byte SWA;
    private byte SWB;

    public byte[] getDataOut() {
        return dataOut;
    }

    public void setDataOut(byte[] dataOut) {
        this.dataOut = dataOut;
    }

    public short getLenOut() {
        return lenOut;
    }

    public void setLenOut(short lenOut) {
        this.lenOut = lenOut;
    }

    public byte getSWA() {
        return SWA;
    }

    public void setSWA(byte SWA) {
        this.SWA = SWA;
    }

    public byte getSWB() {
        return SWB;
    }

    public void setSWB(byte SWB) {
        this.SWB = SWB;
    }
}
