package com.symevan.emv;

/**
 * An application the terminal accepts: its AID in hex and its name.
 */
public class EMVApp {

    private String AID;
    private String name;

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
}
