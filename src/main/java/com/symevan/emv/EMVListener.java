package com.symevan.emv;

import java.util.List;

public interface EMVListener {

    /** Gives the index of the chosen app in the list of JSON strings, or -1 to refuse. */
    int onSelectApp(List apps);

    /** Gives false to end the transaction once the card's data is read. */
    boolean onReadData();

    /** Gives the PIN of the type (EMVConstants.EMV_CVM_*), with count tries left. */
    String onReadPin(int pinType, int count);

    /** Gives the host's answer, or null when the host was not reached. */
    EMVResponse onSubmitData();

    void onConfirmData();

    void onReversalData();
}
