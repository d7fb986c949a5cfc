/*
 * Runs as a worker that polls the EMV handler for a queued command APDU, sends it to the card slot
 * through the handler's settings object, and parses the hex reply into a response the handler can
 * pick up. The loop and the handler share state through static accessors: the running and
 * cancelled flags stop the loop, the send flag brackets each exchange, and setApduResponse hands
 * each result back. A null, rejected or malformed reply sets EMV_TIME_OUT, ends the transaction
 * and leaves the loop.
 */
package com.symevan;

import android.util.Log;

import com.symevan.emv.EMVConstants;
import com.symevan.emv.EMVHandler;
import com.symevan.utils.StringUtils;

/// <summary>
/// Represents Apdu send loop thread
/// </summary>
public final class ApduSendLoop implements Runnable {
    /// <summary>
    /// The m emv handler
    /// </summary>
    private EMVHandler handler;

    /// <summary>
    /// Initializes a new instance of the <see cref="ApduSendLoop"/> class.
    /// </summary>
    /// <param name="handler">The EMV handler.</param>
    public ApduSendLoop(EMVHandler handler) {
        this.handler = handler;
    }

    /// <summary>
    /// Runs this instance.
    /// </summary>
    @Override
    public final void run() {
        // Both flags are checked before each poll, so clearing the running flag or cancelling ends
        // the loop before another command is taken.
        while (EMVHandler.isRunningFlag(handler) && !EMVHandler.isCancelled(handler)) {
            com.symevan.emv.Apdu_Send apduSend = EMVHandler.getApduSend(handler);
            if (apduSend == null) {
                try {
                    // Nothing is queued yet, so the loop waits 4 ms before polling again.
                    Thread.sleep(4L);
                } catch (Exception ex) {
                }
            }
            else {
                short lc = apduSend.getLC();
                byte[] command = apduSend.getCommand();
                // Checking command internal null or not
                if((command[0]==0x00)&&(command[1]==0x00)&&(command[2]==0x00)&&(command[3]==0x00)){
                    // Goes straight back to the loop condition without sending, logging or
                    // sleeping.
                    continue;
                }

                // Copies exactly Lc bytes of the input data; with Lc 0 the array stays empty and
                // nothing is copied.
                byte[] dataIn = new byte[lc];
                if (lc > 0) {
                    System.arraycopy(apduSend.getDataIn(), 0, dataIn, 0, lc);
                }
                if (handler.isShowAPDU()) {
                    if (lc > 0) {
                        Log.d("EMVHandler", "Send => " + EMVHandler.bytesToHex(handler, command, 4) + EMVHandler.bytesToHex(handler, new byte[] { (byte) lc }, 1) + EMVHandler.bytesToHex(handler, dataIn, lc));
                    } else {
                        Log.d("EMVHandler", "Send => " + EMVHandler.bytesToHex(handler, command, 4) + EMVHandler.bytesToHex(handler, new byte[] { (byte) lc }, 1));
                    }
                }
                // The send flag is set just before getDataWithAPDU and cleared right after it
                // returns, whatever it returns.
                EMVHandler.setSendFlag(handler, true);

                Apdu_Send param_send = new Apdu_Send();
                param_send.setCommand(apduSend.getCommand());
                param_send.setLC(apduSend.getLC());
                param_send.setDataIn(apduSend.getDataIn());
                param_send.setLE(apduSend.getLE());

                Apdu_Resp param_resp = new Apdu_Resp();
                // The reply comes back as a hex string holding a two-byte length, the data, then
                // SW1 and SW2; null means no reply came.
                String result = EMVHandler.getSettings(handler).getDataWithAPDU(EMVHandler.getParam(handler).getSlot(), param_send);
                EMVHandler.setSendFlag(handler, false);
                if (result == null) {
                    if (handler.isShowAPDU()) {
                        Log.d("EMVHandler", "Response <= [null] (Timeout)");
                    }
                    EMVHandler.setStatus(handler, EMVConstants.EMV_TIME_OUT);
                    EMVHandler.endTransaction(handler);
                    break;
                }
                if (handler.isShowAPDU()) {
                    Log.d("EMVHandler", "Response <= " + result);
                }

                if (!EMVHandler.isValidSelectResponse(handler, result)) {
                    EMVHandler.setStatus(handler, EMVConstants.EMV_TIME_OUT);
                    EMVHandler.endTransaction(handler);
                    break;
                }
                String fmt = "..";
				// Inserts a space after every two characters, so "0002AABB9000" becomes the tokens
				// 00 02 AA BB 90 00.
				String line = result.replaceAll(fmt, "$0 ");
                line = line.trim();
                String[] data = line.split(" ");
                int form_len = data.length;
                // The first two bytes hold the length of the response data
                int len = (Integer.parseInt(data[0], 16) * 256 + Integer.parseInt(data[1], 16));

                param_resp.setLenOut((short) len);
                int end = 4;
                if (len != 0) {
                    // Each data byte takes two hex characters after the four-character length:
                    // with len 2, end is 4 + 4 = 8 and substring(4, 8) is "AABB".
                    end += len * 2;
                    try {
                        param_resp.setDataOut(StringUtils.convertHexToBytes(result.substring(4, end)));
                    } catch (Exception err) {
                        // A reply shorter than its length or with bad hex ends the transaction
                        // as a timeout does.
                        Log.d("EMVHandler", err.getMessage());
                        EMVHandler.setStatus(handler, EMVConstants.EMV_TIME_OUT);
                        EMVHandler.endTransaction(handler);
                        break;
                    }
                } else {
                    // A reply with no data still gets a 512-byte zero-filled buffer, while LenOut
                    // stays 0.
                    byte[] dataout = new byte[512];
                    param_resp.setDataOut(dataout);
                }
                // The status words come from the last two tokens whatever the length, so in the
                // example SWA is 0x90 and SWB is 0x00.
                param_resp.setSWA(StringUtils.convertHexToBytes(data[form_len - 2])[0]);
                param_resp.setSWB(StringUtils.convertHexToBytes(data[form_len - 1])[0]);

                com.symevan.emv.Apdu_Resp apdu = new com.symevan.emv.Apdu_Resp();
                apdu.setDataOut(param_resp.getDataOut());
                apdu.setLenOut(param_resp.getLenOut());
                apdu.setSWA(param_resp.getSWA());
                apdu.setSWB(param_resp.getSWB());
                // Publishing the response completes one round trip, and the loop then polls for
                // the next command.
                EMVHandler.setApduResponse(handler, apdu);
            }
        }
    }
}
