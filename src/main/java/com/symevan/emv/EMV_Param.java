package com.symevan.emv;

/**
 * The terminal's settings for the kernel: its capabilities (9F33) and additional capabilities
 * (9F40), in hex.
 */
public class EMV_Param {

    private String capability;
    private String exCapability;

    public String getCapability() {
        return capability;
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public String getExCapability() {
        return exCapability;
    }

    public void setExCapability(String exCapability) {
        this.exCapability = exCapability;
    }
}
