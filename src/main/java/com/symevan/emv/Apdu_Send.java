package com.symevan.emv;

/**
 * A command to the card: CLA INS P1 P2, the length of the data, the data, and the length expected.
 */
public class Apdu_Send {

    private byte[] command;
    private short LC;
    private byte[] dataIn;
    private short LE;

    public byte[] getCommand() {
        return command;
    }

    public void setCommand(byte[] command) {
        this.command = command;
    }

    public short getLC() {
        return LC;
    }

    public void setLC(short LC) {
        this.LC = LC;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    public void setDataIn(byte[] dataIn) {
        this.dataIn = dataIn;
    }

    public short getLE() {
        return LE;
    }

    public void setLE(short LE) {
        this.LE = LE;
    }
}
