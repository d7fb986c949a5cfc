package com.symevan.emv;

import java.util.ArrayList;
import java.util.List;

/**
 * What kernelInit loads: the card slot, the terminal's settings, the transaction, the apps the
 * terminal accepts, its CAPKs and revoked certificates, and whether process() stops once the
 * card's data is read.
 */
public class EMVParam {

    private int slot;
    private EMV_Param kernelParam;
    private EMV_TransData transData;
    private List<EMVApp> apps = new ArrayList<>();
    private List<EMVCapk> capks = new ArrayList<>();
    private List<EMVRevoc> revocs = new ArrayList<>();
    private boolean readOnly;

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public EMV_Param getKernelParam() {
        return kernelParam;
    }

    public void setKernelParam(EMV_Param kernelParam) {
        this.kernelParam = kernelParam;
    }

    public EMV_TransData getTransData() {
        return transData;
    }

    public void setTransData(EMV_TransData transData) {
        this.transData = transData;
    }

    public List<EMVApp> getApps() {
        return apps;
    }

    public List<EMVCapk> getCapks() {
        return capks;
    }

    public List<EMVRevoc> getRevocs() {
        return revocs;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
