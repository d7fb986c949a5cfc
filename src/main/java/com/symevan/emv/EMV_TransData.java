package com.symevan.emv;

/**
 * One transaction: its amount in the currency's minor unit and its type (9C).
 */
public class EMV_TransData {

    private long amount;
    private byte transType;

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public byte getTransType() {
        return transType;
    }

    public void setTransType(byte transType) {
        this.transType = transType;
    }
}
