package com.symevan.emv;

/**
 * The host's answer to an online transaction: its status (EMVConstants.ONLINE_*), the
 * authorisation response code (8A), the issuer authentication data (91) and an issuer script.
 */
public class EMVResponse {

    private int status;
    private String ARC;
    private String IAD;
    private String script;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getARC() {
        return ARC;
    }

    public void setARC(String ARC) {
        this.ARC = ARC;
    }

    public String getIAD() {
        return IAD;
    }

    public void setIAD(String IAD) {
        this.IAD = IAD;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
