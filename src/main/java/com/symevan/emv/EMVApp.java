package com.symevan.emv;

/**
 * An application the terminal accepts: its AID in hex, its name, and its priority (bit 0x80 asks
 * the cardholder to confirm it).
 */
public class EMVApp {

    private String AID;
    private String name;
    private int priority;

    public String getAID() {
        return AID;
    }

    public void setAID(String AID) {
        this.AID = AID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
