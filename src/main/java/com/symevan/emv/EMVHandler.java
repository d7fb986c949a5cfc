/*
 * Drives a card payment through a native EMV kernel from the JNIEMV library, with registered
 * listeners making the choices that need the app or the user. The order of calls is kernelInit,
 * then icReset, then process, then icOff. kernelInit loads terminal parameters, applications,
 * CAPKs and revocation entries, and icReset powers the card in the configured slot. process runs
 * the kernel stages in sequence on the calling thread, while a separate ApduSendLoop thread, given
 * this handler, uses the static bridge methods. Every stage reports its outcome in status and is
 * followed by a check of cancelFlag. Each exit path calls endTransaction, which clears whileFlag
 * so that icOff and the next process call can go ahead.
 */
package com.symevan.emv;

import android.content.Context;
import android.util.Log;

import com.symevan.ApduSendLoop;
import com.symevan.Constants;
import com.symevan.JsonParser;
import com.symevan.NamedItem;
import com.symevan.Settings;
import com.symevan.SwipeHandler;
import com.symevan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract base on top of SwipeHandler that adds the EMV flow; it keeps the kernel parameters, the
 * listener list and the flags that process, cancel and icOff share across threads.
 */
public abstract class EMVHandler extends SwipeHandler {
    static {
        try {
            // Loads the native library behind every native method declared at the end of this
            // class; none of them can be called until it is loaded.
            System.loadLibrary("JNIEMV");
        } catch (Exception e) {
            Log.d(EMVHandler.TAG, "Load library Error!");
        }
    }

    /**
     * Listeners are asked in order of registration. For the app, PIN, online-response and
     * read-permission questions, the first usable answer wins, while confirm and reversal events
     * go to every listener.
     */
    private List<EMVListener> _listeners = new ArrayList<>();
    private Settings _settings;
    private EMVParam param;
    /**
     * Counts successful card resets only; process turns it into the four-digit transaction
     * sequence counter.
     */
    private long counter = 0;
    /**
     * True from the start of process until endTransaction; process and icOff spin on it, so a
     * second run waits for the first to end.
     */
    private boolean whileFlag = false;
    /**
     * Changed only through setSendFlag; icOff waits until it is false before powering the card
     * off.
     */
    private boolean sendFlag = false;
    /**
     * Set by cancel; process checks it after every kernel step and then leaves with
     * EMV_USER_CANCEL.
     */
    private boolean cancelFlag = false;
    private boolean showFlag = false;
    private boolean verifyFlag = false;
    /**
     * Outcome of the latest kernel step, written through setStatus and by verifyPin; 0xff until a
     * step reports.
     */
    private int status = 0xff;
    /**
     * Result text for the caller, set on most exits from process and reset to empty at each
     * kernelInit, icReset and process.
     */
    private String msg = "";
    private static final String TAG = "EMVHandler";
    private static final String CHAR_HEX = "0123456789ABCDEF";

    /**
     * Each static helper takes the handler as an argument and reads or writes its private state,
     * so code holding only a handler reference can reach fields and native methods that are
     * otherwise private.
     */
    public static Settings getSettings(EMVHandler handler) {
        return handler._settings;
    }

    public static EMVParam getParam(EMVHandler handler) {
        return handler.param;
    }

    public static boolean isRunningFlag(EMVHandler handler) {
        return handler.whileFlag;
    }

    /**
     * Ends the exchange and also clears whileFlag, which releases anything spinning in process or
     * icOff.
     */
    public static void endTransaction(EMVHandler handler) {
        handler.endTransaction();
    }

    public static boolean isCancelled(EMVHandler handler) {
        return handler.cancelFlag;
    }

    /**
     * Renders the first len bytes as lowercase hex, two digits per byte; for {0x0A, 0xFF} with len
     * 2 the result is "0aff". It returns null for a null or empty array or when len is larger than
     * the array, and gives an empty string when len is zero or less. The handler argument is not
     * read.
     */
    public static String bytesToHex(EMVHandler handler, byte[] bytes, int len) {
        StringBuilder buffer = new StringBuilder("");
        if (bytes == null || bytes.length <= 0 || len > bytes.length) {
            return null;
        }
        for (int i = 0; i < len; i++) {
            String temp = Integer.toHexString(0xff & bytes[i]);
            if (temp.length() < 2) {
                buffer.append(0);
            }
            buffer.append(temp);
        }
        return buffer.toString();
    }

    /**
     * A response counts as valid only when it is non-null and starts with none of the three fixed
     * prefixes.
     */
    public static boolean isValidSelectResponse(EMVHandler handler, String str) {
        return str != null && !str.startsWith("ff3f00000000") && !str.startsWith("323f00000000") && !str.startsWith("333f00000000");
    }

    /**
     * Sets the value that process reads as the result of the step just run.
     */
    public static void setStatus(EMVHandler handler, int statusCode) {
        handler.status = statusCode;
    }

    public static void setSendFlag(EMVHandler handler, boolean flag) {
        handler.sendFlag = flag;
    }

    /**
     * Exposes the private native getApduCommand, which returns the next command the kernel wants
     * sent.
     */
    public static Apdu_Send getApduSend(EMVHandler handler) {
        return handler.getApduCommand();
    }

    /**
     * Passes a card response back into the kernel through the private native setApduResult.
     */
    public static void setApduResponse(EMVHandler handler, Apdu_Resp response) {
        handler.setApduResult(response);
    }

    public EMVHandler(Context context) {
        super(context);
        // Settings gets this handler, and icReset and icOff later go through it for card reset and
        // power-off.
        _settings = new Settings(this);
    }

    /**
     * Duplicates, as judged by equals, are ignored, so a listener re-added is still asked only
     * once per question.
     */
    public void addEMVListener(EMVListener listener) {
        if (_listeners.contains(listener)) {
            return;
        }
        _listeners.add(listener);
    }

    public void removeEMVListener(EMVListener listener) {
        _listeners.remove(listener);
    }

    public void setShowAPDU(boolean flag) {
        showFlag = flag;
    }

    public boolean isShowAPDU() {
        return showFlag;
    }

    public boolean isRunning() {
        return whileFlag;
    }

    /**
     * Raising the flag alone would not stop a kernel call that is already running;
     * finishExchangeAPDU ends the exchange so that call can return and process sees the flag. A
     * cancel issued before icReset, kernelInit or process is lost, because each of them clears the
     * flag.
     */
    public void cancel() {
        cancelFlag = true;
        finishExchangeAPDU();
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return msg;
    }


    /**
     * Performs a handshake with the kernel, then loads parameters and applications. It must run
     * before icReset and process, because both dereference the param set here.
     */
    public void kernelInit(EMVParam emvParam) {
        // The kernel's handshake string is trimmed, prefixed with Constants.SYS_SHAKE and sent
        // through getDataWithCipherCode. A null reply, or one exactly two characters long, is
        // ignored; any other reply is converted from hex to bytes and handed back to the kernel.
        String result = getShakeHand();
        String result2 = getDataWithCipherCode(Constants.SYS_SHAKE + result.trim());
        if (!(result2 == null || result2.length() == 2)) {
            setShakeHand(StringUtils.convertHexToBytes(result2));
        }
        this.param = emvParam;
        // Kernel parameters and transaction data go in before the applications, and each
        // application in param is registered one by one.
        kernelInit(this.param.getKernelParam(), this.param.getTransData());
        for (EMVApp app : this.param.getApps()) {
            addApp(app);
        }
        this.msg = "";
        // Clears any earlier cancel so a fresh transaction starts uncancelled.
        this.cancelFlag = false;
    }

    /**
     * Powers up the card in the slot from param and returns the reset response as a string, or
     * null on failure.
     */
    public String icReset() {
        this.msg = "";
        this.cancelFlag = false;
        if (isShowAPDU()) {
            Log.d(TAG, "IC RESET");
        }
        String result = this._settings.reset(this.param.getSlot());
        if (isShowAPDU()) {
            Log.d(TAG, "Response <= " + result);
        }
        // A null result or the fixed all-zero-style prefix counts as no card answer, and the
        // result is replaced by null.
        if (result == null || result.startsWith("ff0000000000000000")) {
            if (isShowAPDU()) {
                Log.d(TAG, "Reset fail!");
            }
            result = null;
        } else {
            // Only successful resets advance the counter, so the sequence counter in process
            // counts cards that actually answered.
            this.counter++;
        }
        return result;
    }

    /**
     * Runs one full transaction and returns STATUS_OK, EMV_SIG_ERR, EMV_USER_CANCEL or the failing
     * step's status. Every path after the signature check calls endTransaction before it returns.
     */
    public int process() {
        // The signature check comes before whileFlag is raised, so a failure here leaves no flag
        // to clear.
        if (checkSignatureStatus() == 0) {
            Log.d(TAG, "EMV Kernel Signature error...");
            return EMVConstants.EMV_SIG_ERR;
        }
        // Spins until any earlier run has cleared whileFlag through endTransaction.
        while (this.whileFlag) {
        }
        this.whileFlag = true;
        this.msg = "";
        this.cancelFlag = false;
        this.verifyFlag = false;
        // The APDU loop thread starts before the first kernel call, because every later native
        // step exchanges commands with the card through it.
        new Thread(new ApduSendLoop(this)).start();
        if (isShowAPDU()) {
            Log.d(TAG, "App Slt...");
        }
        // Returns the candidate applications as JSON strings; an empty or null list, or a status
        // other than STATUS_OK, ends the transaction with that status.
        List appList = appSelect(this.param.getSlot());
        if (this.cancelFlag) {
            if (isShowAPDU()) {
                Log.d(TAG, "Cancel the process");
            }
            endTransaction();
            this.msg = "Trans Terminated!";
            return EMVConstants.EMV_USER_CANCEL;
        } else if (this.status != EMVConstants.STATUS_OK || appList == null || appList.isEmpty()) {
            if (isShowAPDU()) {
                Log.d(TAG, "App Slt Fail!");
            }
            endTransaction();
            this.msg = "Trans Terminated!";
            return this.status;
        } else {
            if (isShowAPDU()) {
                Log.d(TAG, "App Slt Ok!");
            }
            if (isShowAPDU()) {
                Log.d(TAG, "Final Slt...");
            }
            List list = null;
            // Each pass selects one application. Reselection cases remove the rejected application
            // and loop, so appList shrinks until one application gets through GPO or nothing is
            // left.
            while (true) {
                int i = -1;
                // A single application is taken without asking when it has no priority or when bit
                // 128 of its priority is clear. Otherwise, or when its JSON cannot be read, i
                // stays -1 and the listeners are asked.
                if (1 == appList.size()) {
                    try {
                        if (isShowAPDU()) {
                            Log.d(TAG, "App: " + ((String) appList.get(0)));
                        }
                        JSONObject json = new JSONObject((String) appList.get(0));
                        if (json.getInt("priorityExistFlg") == 0 || (json.getInt("priority") & 128) == 0) {
                            i = 0;
                        }
                    } catch (Exception e) {
                        if (isShowAPDU()) {
                            Log.d(TAG, "Final Slt Fail[" + e.getLocalizedMessage() + "]");
                        }
                        i = -1;
                    }
                }
                if (i < 0) {
                    if (appList.size() > 0) {
                        // The sorted display list is built once and then kept in step with appList
                        // by removals, so later passes reuse it.
                        if (list == null) {
                            JsonParser jsonParser = new JsonParser();
                            List items = new ArrayList();
                            for (String str : (List<String>) appList) {
                                if (isShowAPDU()) {
                                    Log.d(TAG, "App: " + str);
                                }
                                // Each NamedItem keeps its original JSON text so that, after
                                // sorting by NamedItem's own ordering, the sorted list holds the
                                // same strings as appList.
                                NamedItem namedItem = jsonParser.fromJson(str, NamedItem.class);
                                NamedItem.setText(namedItem, str);
                                items.add(namedItem);
                            }
                            Collections.sort(items);
                            list = new ArrayList();
                            Iterator it = items.iterator();
                            while (it.hasNext()) {
                                list.add(NamedItem.getText((NamedItem) it.next()));
                            }
                            items.clear();
                        }
                        i = -1;
                        // The first listener returning an index inside the sorted list wins; with
                        // no listeners, or no valid answer, i ends as -1.
                        for (EMVListener listener : this._listeners) {
                            i = listener.onSelectApp(list);
                            if (i >= 0 && i < list.size()) {
                                break;
                            }
                        }
                        if (i < 0 || i >= list.size()) {
                            i = -1;
                        } else {
                            // Maps the choice back to appList by string match. For example, if
                            // appList is [A, B] and the sorted list is [B, A], a listener answer
                            // of 0 picks B, which is index 1 in appList.
                            i = appList.indexOf(list.get(i));
                        }
                        if (isShowAPDU()) {
                            Log.d(TAG, "Sel Idx " + i);
                        }
                    }
                }
                if (this.cancelFlag) {
                    if (isShowAPDU()) {
                        Log.d(TAG, "Cancel the process");
                    }
                    endTransaction();
                    this.msg = "Trans Terminated!";
                    return EMVConstants.EMV_USER_CANCEL;
                } else if (i < 0 || i >= appList.size()) {
                    if (isShowAPDU()) {
                        Log.d(TAG, "Final Slt Cancel");
                    }
                    endTransaction();
                    this.msg = "Trans Terminated!";
                    return EMVConstants.EMV_USER_CANCEL;
                } else {
                    // Selects the chosen application on the card; the outcome arrives in status.
                    finalSelect(i);
                    if (this.cancelFlag) {
                        if (isShowAPDU()) {
                            Log.d(TAG, "Cancel the process");
                        }
                        endTransaction();
                        this.msg = "Trans Terminated!";
                        return EMVConstants.EMV_USER_CANCEL;
                    } else if (this.status == EMVConstants.EMV_RESELECT_APP) {
                        if (isShowAPDU()) {
                            Log.d(TAG, "ReSel App");
                        }
                        String removed = (String) appList.remove(i);
                        if (list != null) {
                            list.remove(removed);
                        }
                    } else if (this.status != EMVConstants.STATUS_OK) {
                        if (isShowAPDU()) {
                            Log.d(TAG, "Final Slt Fail");
                        }
                        endTransaction();
                        this.msg = "Trans Terminated!";
                        return this.status;
                    } else {
                        if (isShowAPDU()) {
                            Log.d(TAG, "Get Final Slt");
                        }
                        // Fetches the finally selected application from the kernel.
                        getFinalApp();
                        if (this.cancelFlag) {
                            if (isShowAPDU()) {
                                Log.d(TAG, "Cancel the process");
                            }
                            endTransaction();
                            this.msg = "Trans Terminated!";
                            return EMVConstants.EMV_USER_CANCEL;
                        } else if (this.status != EMVConstants.STATUS_OK) {
                            if (isShowAPDU()) {
                                Log.d(TAG, "GetFinalApp Fail!");
                            }
                            endTransaction();
                            this.msg = "Trans Terminated!";
                            return this.status;
                        } else {
                            if (isShowAPDU()) {
                                Log.d(TAG, "Account Slt...");
                            }
                            if (isShowAPDU()) {
                                Log.d(TAG, "GPO Proccess...");
                            }
                            // Runs Get Processing Options; ICC_RSP_6985 or EMV_RSP_ERR lead to
                            // reselection below instead of ending the transaction.
                            getProcessOption();
                            if (this.cancelFlag) {
                                if (isShowAPDU()) {
                                    Log.d(TAG, "Cancel the process");
                                }
                                endTransaction();
                                this.msg = "Trans Terminated!";
                                return EMVConstants.EMV_USER_CANCEL;
                            } else if (this.status == EMVConstants.STATUS_OK) {
                                if (list != null) {
                                    // Selection is over once GPO succeeds, so the display list is
                                    // no longer needed.
                                    list.clear();
                                }
                                if (isShowAPDU()) {
                                    Log.d(TAG, "Read Data...");
                                }
                                // Reads the card's application records into the kernel's TLV
                                // store, which later getTLVDataByTag calls read from.
                                readAppData();
                                if (this.cancelFlag) {
                                    if (isShowAPDU()) {
                                        Log.d(TAG, "Cancel the process");
                                    }
                                    endTransaction();
                                    this.msg = "Trans Terminated!";
                                    return EMVConstants.EMV_USER_CANCEL;
                                } else if (this.status != EMVConstants.STATUS_OK) {
                                    if (isShowAPDU()) {
                                        Log.d(TAG, "Read Data Fail!");
                                    }
                                    endTransaction();
                                    this.msg = "Trans Terminated!";
                                    return this.status;
                                } else {
                                    // transaction sequence counter, zero-padded to 4 digits
                                    StringBuilder buffer = new StringBuilder();
                                    // The modulo keeps four digits and the loop pads on the left:
                                    // counter 12 gives "0012", and counter 10005 gives "0005".
                                    buffer.append(Long.toString(this.counter % 10000));
                                    for (i = 4 - buffer.length(); i > 0; i--) {
                                        buffer.insert(0, "0");
                                    }
                                    setTLVData(40769, buffer.toString());
                                    setTLVData(40761, "05");
                                    // Debug logging of the values just read; the holder name is
                                    // stored as hex and is decoded to text here.
                                    if (isShowAPDU()) {
                                        Log.d(TAG, "Read Data OK!");
                                        Log.d(TAG, "Terminal Capabilities: " + getTLVDataByTag(40755));
                                        Log.d(TAG, "Additional Terminal Capabilities: " + getTLVDataByTag(40768));
                                        Log.d(TAG, "Card No: " + getTLVDataByTag(90));
                                        String h5Hex = getTLVDataByTag(24352);
                                        if (h5Hex == null || "".equals(h5Hex)) {
                                            Log.d(TAG, "Card Holder: ");
                                        } else {
                                            // The hex holder name becomes bytes and then a String
                                            // in the platform default charset.
                                            Log.d(TAG, "Card Holder: " + new String(StringUtils.convertHexToBytes(h5Hex)));
                                        }
                                        Log.d(TAG, "Expiration Date: " + getTLVDataByTag(24356));
                                        Log.d(TAG, "Service Code: " + getTLVDataByTag(24368));
                                    }
                                    // Read-only transactions stop after reading card data and
                                    // return STATUS_OK without setting msg.
                                    if (this.param.isReadOnly()) {
                                        endTransaction();
                                        return EMVConstants.STATUS_OK;
                                    } else if (checkReadDataAllowed()) {
                                        if (isShowAPDU()) {
                                            Log.d(TAG, "Add CAPK...");
                                        }
                                        // The key index and AID tags are read, and status is
                                        // checked after each read. If either value is missing or a
                                        // read fails, CAPK and revocation loading are skipped and
                                        // card authentication still runs.
                                        String index = getTLVDataByTag(143);
                                        if (!(this.status != EMVConstants.STATUS_OK || index == null)) {
                                            String aidHex = getTLVDataByTag(40710);
                                            if (!(this.status != EMVConstants.STATUS_OK || aidHex == null)) {
                                                addMatchingCapk(index, aidHex);
                                                // When no CAPK matches, addCapk is not called and
                                                // status keeps its earlier value, so the flow goes
                                                // on.
                                                if (this.status != EMVConstants.STATUS_OK) {
                                                    if (isShowAPDU()) {
                                                        Log.d(TAG, "Add CAPK Fail!");
                                                    }
                                                    endTransaction();
                                                    this.msg = "Add CAPK Fail, Trans Terminated!";
                                                    return this.status;
                                                }
                                                if (isShowAPDU()) {
                                                    Log.d(TAG, "Add Revoc...");
                                                }
                                                addMatchingRevoc(index, aidHex);
                                                if (this.status != EMVConstants.STATUS_OK) {
                                                    if (isShowAPDU()) {
                                                        Log.d(TAG, "Add Revoc Fail!");
                                                    }
                                                    endTransaction();
                                                    this.msg = "Add Revoc Fail, Trans Terminated!";
                                                    return this.status;
                                                }
                                            }
                                        }
                                        if (this.cancelFlag) {
                                            if (isShowAPDU()) {
                                                Log.d(TAG, "Cancel the process");
                                            }
                                            endTransaction();
                                            this.msg = "Trans Terminated!";
                                            return EMVConstants.EMV_USER_CANCEL;
                                        } else {
                                            if (isShowAPDU()) {
                                                Log.d(TAG, "Card Auth...");
                                            }
                                            // Runs card authentication with whatever CAPK and
                                            // revocation data were added above.
                                            cardAuth();
                                            if (this.cancelFlag) {
                                                if (isShowAPDU()) {
                                                    Log.d(TAG, "Cancel the process");
                                                }
                                                endTransaction();
                                                this.msg = "Trans Terminated!";
                                                return EMVConstants.EMV_USER_CANCEL;
                                            } else if (this.status != EMVConstants.STATUS_OK) {
                                                if (isShowAPDU()) {
                                                    Log.d(TAG, "Card Auth Fail!");
                                                }
                                                endTransaction();
                                                this.msg = "Trans Terminated!";
                                                return this.status;
                                            } else {
                                                if (isShowAPDU()) {
                                                    Log.d(TAG, "TransProcess...");
                                                }
                                                // transProcess returns a count that is kept in i and
                                                // later passed to verifyPin as the number of tries.
                                                // A status above STATUS_OK names the cardholder
                                                // verification method that is asked for.
                                                i = transProcess();
                                                if (this.cancelFlag) {
                                                    if (isShowAPDU()) {
                                                        Log.d(TAG, "Cancel the process");
                                                    }
                                                    endTransaction();
                                                    this.msg = "Trans Terminated!";
                                                    return EMVConstants.EMV_USER_CANCEL;
                                                } else if (this.status < EMVConstants.STATUS_OK) {
                                                    if (isShowAPDU()) {
                                                        Log.d(TAG, "TransProcess Fail!");
                                                    }
                                                    endTransaction();
                                                    this.msg = "Trans Terminated!";
                                                    return this.status;
                                                } else {
                                                    // PIN entry runs for offline plain or encrypted PIN
                                                    // only with at least one try left (i > 0), while
                                                    // online PIN is accepted with a count of zero (i >=
                                                    // 0).
                                                    if (this.status > EMVConstants.STATUS_OK && ((this.status == EMVConstants.EMV_CVM_OFF_PLAIN_PIN && i > 0) || (this.status == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN && i > 0) || (this.status == EMVConstants.EMV_CVM_ONLINE_PIN && i >= 0))) {
                                                        if (isShowAPDU()) {
                                                            Log.d(TAG, "PINEntryProc...");
                                                        }
                                                        this.verifyFlag = true;
                                                        verifyPin(i);
                                                        this.verifyFlag = false;
                                                        if (this.cancelFlag) {
                                                            if (isShowAPDU()) {
                                                                Log.d(TAG, "Cancel the process");
                                                            }
                                                            endTransaction();
                                                            this.msg = "Trans Terminated!";
                                                            return EMVConstants.EMV_USER_CANCEL;
                                                        } else if (!(this.status == EMVConstants.STATUS_OK || this.status == EMVConstants.EMV_USER_CANCEL)) {
                                                            if (isShowAPDU()) {
                                                                Log.d(TAG, "PINEntryProc Fail!");
                                                            }
                                                            endTransaction();
                                                            this.msg = "Trans Terminated!";
                                                            return this.status;
                                                        }
                                                    }
                                                    if (isShowAPDU()) {
                                                        Log.d(TAG, "ActionAnalyse...");
                                                    }
                                                    // Action analysis returns the cryptogram type;
                                                    // denial and non-acceptance get their own messages
                                                    // before the generic failure branch.
                                                    int acType = actionAnalyse();
                                                    if (this.cancelFlag) {
                                                        if (isShowAPDU()) {
                                                            Log.d(TAG, "Cancel the process");
                                                        }
                                                        endTransaction();
                                                        this.msg = "Trans Terminated!";
                                                        return EMVConstants.EMV_USER_CANCEL;
                                                    } else if (this.status == EMVConstants.EMV_DENIAL) {
                                                        if (isShowAPDU()) {
                                                            Log.d(TAG, "Trans Declined!");
                                                        }
                                                        endTransaction();
                                                        this.msg = "Trans Declined!";
                                                        return this.status;
                                                    } else if (this.status == EMVConstants.EMV_NOT_ACCEPT) {
                                                        if (isShowAPDU()) {
                                                            Log.d(TAG, "Not Accept!");
                                                        }
                                                        endTransaction();
                                                        this.msg = "Not Accept!";
                                                        return this.status;
                                                    } else if (this.status != EMVConstants.STATUS_OK) {
                                                        if (isShowAPDU()) {
                                                            Log.d(TAG, "Trans Terminated!");
                                                        }
                                                        endTransaction();
                                                        this.msg = "Trans Terminated!";
                                                        return this.status;
                                                    } else if (acType == EMVConstants.EMV_AC_TC) {
                                                        if (isShowAPDU()) {
                                                            Log.d(TAG, "Trans Approved!");
                                                        }
                                                        confirmData();
                                                        endTransaction();
                                                        this.msg = "Trans Approved!";
                                                        return EMVConstants.STATUS_OK;
                                                    } else {
                                                        if (isShowAPDU()) {
                                                            Log.d(TAG, "Trans Online...");
                                                        }
                                                        // Any other cryptogram type goes online; the first
                                                        // listener returning a non-null EMVResponse supplies
                                                        // the host answer.
                                                        EMVResponse response = submitOnline();
                                                        if (this.cancelFlag) {
                                                            if (isShowAPDU()) {
                                                                Log.d(TAG, "Cancel the process");
                                                            }
                                                            endTransaction();
                                                            this.msg = "Trans Terminated!";
                                                            return EMVConstants.EMV_USER_CANCEL;
                                                        }
                                                        int approved;
                                                        // set when the host answered without a valid ARC
                                                        int arcInvalid = 1;
                                                        // set when no listener returned a host response
                                                        int noResponse = 0;
                                                        // approved is 1 only for ONLINE_APPROVE with a
                                                        // four-character ARC. A missing or wrong-length ARC
                                                        // forces ONLINE_FAILED and leaves arcInvalid at 1.
                                                        if (response != null) {
                                                            int onlineResult = EMVConstants.ONLINE_DENIAL;
                                                            if (response.getStatus() == EMVConstants.ONLINE_APPROVE) {
                                                                onlineResult = EMVConstants.ONLINE_APPROVE;
                                                                approved = 1;
                                                            } else {
                                                                approved = 0;
                                                            }
                                                            // A valid ARC is stored in the kernel before
                                                            // onlineDataProcess so the kernel can use it in the
                                                            // second analysis.
                                                            if (response.getARC() != null && response.getARC().trim().length() == 4) {
                                                                setTLVData(138, response.getARC().trim());
                                                                arcInvalid = 0;
                                                            } else {
                                                                onlineResult = EMVConstants.ONLINE_FAILED;
                                                                approved = 0;
                                                            }
                                                            // Issuer authentication data is stored only when its
                                                            // trimmed length is 16 to 32 characters; any other
                                                            // length is dropped silently.
                                                            if (response.getIAD() != null && response.getIAD().trim().length() >= 16
                                                                    && response.getIAD().trim().length() <= 32) {
                                                                setTLVData(145, response.getIAD().trim());
                                                            }
                                                            // A null script is passed as an empty string,
                                                            // together with the cryptogram type and the online
                                                            // result worked out above.
                                                            onlineDataProcess(response.getScript() == null ? "" : response.getScript().trim(),
                                                                    acType, onlineResult);
                                                        } else {
                                                            // No host response at all: the kernel is told the
                                                            // online step failed, and noResponse marks the case
                                                            // for the reversal rules below.
                                                            onlineDataProcess("", acType, EMVConstants.ONLINE_FAILED);
                                                            approved = 0;
                                                            arcInvalid = 0;
                                                            noResponse = 1;
                                                        }
                                                        String scriptResult = getScriptResult();
                                                        // The kernel's script processing result is stored
                                                        // back as TLV data only when there is one.
                                                        if (scriptResult != null) {
                                                            setTLVData(57137, scriptResult);
                                                        }
                                                        if (this.cancelFlag) {
                                                            if (isShowAPDU()) {
                                                                Log.d(TAG, "Cancel the process");
                                                            }
                                                            endTransaction();
                                                            this.msg = "Trans Terminated!";
                                                            return EMVConstants.EMV_USER_CANCEL;
                                                        } else if (this.status == EMVConstants.STATUS_OK) {
                                                            if (approved != 0) {
                                                                if (isShowAPDU()) {
                                                                    Log.d(TAG, "Txn Online Approved!");
                                                                }
                                                                this.msg = "Txn Online Approved!";
                                                            } else {
                                                                reverseData();
                                                                if (isShowAPDU()) {
                                                                    Log.d(TAG, "Trans Approved!");
                                                                }
                                                                this.msg = "Trans Approved!";
                                                            }
                                                            confirmData();
                                                        } else if (this.status == EMVConstants.EMV_DENIAL) {
                                                            if (isShowAPDU()) {
                                                                Log.d(TAG, "Txn Online Declined!");
                                                            }
                                                            // On denial a reversal is sent if the host approved,
                                                            // did not answer or sent no valid ARC. For example,
                                                            // a host approval with a four-character ARC followed
                                                            // by a card decline has approved = 1 and so triggers
                                                            // a reversal.
                                                            if (approved != 0 || noResponse != 0 || arcInvalid != 0) {
                                                                reverseData();
                                                            }
                                                            this.msg = "Txn Online Declined!";
                                                        } else if (this.status == EMVConstants.EMV_NOT_ACCEPT) {
                                                            if (isShowAPDU()) {
                                                                Log.d(TAG, "Not Accept!");
                                                            }
                                                            this.msg = "Not Accept!";
                                                            // For non-acceptance and other failures, only a host
                                                            // approval or a missing response triggers a
                                                            // reversal; an invalid ARC alone does not.
                                                            if (approved != 0 || noResponse != 0) {
                                                                reverseData();
                                                            }
                                                        } else {
                                                            if (isShowAPDU()) {
                                                                Log.d(TAG, "Trans Terminated!");
                                                            }
                                                            this.msg = "Trans Terminated!";
                                                            if (approved != 0 || noResponse != 0) {
                                                                reverseData();
                                                            }
                                                        }
                                                        // All online outcomes end the exchange and return
                                                        // the kernel's final status rather than a fixed
                                                        // code.
                                                        endTransaction();
                                                        return this.status;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Reached when no listener allowed continuing after
                                        // reading data; this is reported as a user cancel.
                                        if (isShowAPDU()) {
                                            Log.d(TAG, "Cancel the process");
                                        }
                                        endTransaction();
                                        this.msg = "Trans Terminated!";
                                        return EMVConstants.EMV_USER_CANCEL;
                                    }
                                }
                            } else if (this.status == EMVConstants.ICC_RSP_6985 || this.status == EMVConstants.EMV_RSP_ERR) {
                                if (isShowAPDU()) {
                                    Log.d(TAG, "ReSel App");
                                }
                                // GPO rejected this application: it is dropped from both lists and
                                // the outer loop offers the rest.
                                String aidName = (String) appList.remove(i);
                                if (list != null) {
                                    list.remove(aidName);
                                }
                            } else {
                                if (isShowAPDU()) {
                                    Log.d(TAG, "GPO Proc Fail!");
                                }
                                endTransaction();
                                this.msg = "Trans Terminated!";
                                return this.status;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Powers the card off only after process has finished and the send flag is clear, so power-off
     * cannot cut into a running exchange.
     */
    public void icOff() {
        while (this.whileFlag) {
        }
        while (this.sendFlag) {
        }
        if (isShowAPDU()) {
            Log.d(TAG, "IC Off");
        }
        String result = this._settings.icOff();
        if (isShowAPDU()) {
            Log.d(TAG, "Response <= " + result);
        }
        if (isShowAPDU() && this.msg != null && !"".equals(this.msg)) {
            Log.d(TAG, "MSG = " + this.msg);
        }
    }

    /**
     * Returns true at the first listener agreeing; an empty listener list gives false.
     */
    private boolean checkReadDataAllowed() {
        for (EMVListener listener : this._listeners) {
            if (listener.onReadData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds at most one CAPK: the first whose key ID equals the card's index and whose RID is a
     * case-insensitive prefix of the AID. With no match, nothing is added.
     */
    private void addMatchingCapk(String index, String aidHex) {
        // The index is parsed as hex and narrowed to a byte, so "0A" gives 10 and is compared with
        // getKeyID.
        byte b = (byte) Integer.parseInt(index.trim(), 16);
        for (EMVCapk capk : this.param.getCapks()) {
            if (b == capk.getKeyID() && aidHex.toLowerCase().startsWith(capk.getRID().toLowerCase())) {
                // A null or empty checksum is replaced by 40 zero characters before the key is
                // handed to the kernel.
                if (capk.getCheckSum() == null || "".equals(capk.getCheckSum())) {
                    capk.setCheckSum("0000000000000000000000000000000000000000");
                }
                if (isShowAPDU()) {
                    Log.d(TAG, "Add CAPK[" + (int) capk.getKeyID() + "," + capk.getRID() + "," + capk.getExponent() + ","
                            + capk.getModul() + "," + capk.getCheckSum() + "]");
                }
                addCapk(capk);
                return;
            }
        }
    }

    /**
     * Same matching rule as the CAPK step, using the revocation entry's index and RID; at most the
     * first match is added.
     */
    private void addMatchingRevoc(String index, String aidHex) {
        byte b = (byte) Integer.parseInt(index.trim(), 16);
        for (EMVRevoc revoc : this.param.getRevocs()) {
            if (b == revoc.getUCIndex() && aidHex.toLowerCase().startsWith(revoc.getUCRID().toLowerCase())) {
                if (isShowAPDU()) {
                    Log.d(TAG, "Add Revoc[" + (int) revoc.getUCIndex() + "," + revoc.getUCRID() + "," + revoc.getUCCertSn() + "]");
                }
                addRevoc(revoc);
                return;
            }
        }
    }

    /**
     * Asks listeners in order and returns the first non-null PIN, or null when none supplies one.
     */
    private String requestPin(int pinType, int cnt) {
        for (EMVListener listener : this._listeners) {
            String pin = listener.onReadPin(pinType, cnt);
            if (pin != null) {
                return pin;
            }
        }
        return null;
    }

    /**
     * Returns the first non-null host response from the listeners, or null when no listener
     * answers.
     */
    private EMVResponse submitOnline() {
        for (EMVListener listener : this._listeners) {
            EMVResponse response = listener.onSubmitData();
            if (response != null) {
                return response;
            }
        }
        return null;
    }

    /**
     * Every listener is notified; none can stop the others.
     */
    private void confirmData() {
        for (EMVListener listener : this._listeners) {
            listener.onConfirmData();
        }
    }

    private void reverseData() {
        for (EMVListener listener : this._listeners) {
            listener.onReversalData();
        }
    }

    /**
     * Ends the native APDU exchange first and then clears whileFlag, so a waiting process or icOff
     * call resumes only after the exchange is closed.
     */
    private void endTransaction() {
        finishExchangeAPDU();
        this.whileFlag = false;
    }

    /**
     * Asks for and checks PINs, starting with the method named by status and cnt as the number of
     * tries. After each attempt the try count drops by one, and the kernel's new status picks the
     * next method. The loop stops on STATUS_OK or EMV_USER_CANCEL, when tries run out, or on a
     * status that is not a PIN method.
     */
    private void verifyPin(int cnt) {
        int pinType = this.status;
        int pinCount = cnt;
        if (isShowAPDU()) {
            StringBuilder append = new StringBuilder("Start Pin Verfity ").append("Pin Type=").append(pinType).append(" ");
            Log.d(TAG, append.append("Try Cnt=").append(pinCount).toString());
        }
        while (pinType != EMVConstants.STATUS_OK) {
            // Offline methods need a positive try count to go on. Online PIN only needs the
            // original cnt to be zero or more; it still ends after the first attempt once the
            // count reaches zero below.
            if (pinType == EMVConstants.EMV_CVM_OFF_PLAIN_PIN || pinType == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN) {
                if (pinCount <= 0) {
                    break;
                }
            } else if (pinType != EMVConstants.EMV_CVM_ONLINE_PIN || cnt < 0) {
                break;
            }
            if (isShowAPDU()) {
                Log.d(TAG, "Pin Verfity Pin Type=" + pinType + " Try Cnt=" + pinCount);
            }
            String pinSecret;
            if (pinType == EMVConstants.EMV_CVM_ONLINE_PIN) {
                pinSecret = requestPin(EMVConstants.EMV_CVM_ONLINE_PIN, pinCount);
                // A missing PIN, or one shorter than four characters, is sent as an empty PIN. A
                // resulting status of EMV_CVM_ONLINE_PIN is then taken as STATUS_OK.
                if (pinSecret == null || pinSecret.length() < 4) {
                    pinVerify(EMVConstants.EMV_CVM_ONLINE_PIN, "");
                    if (this.status == EMVConstants.EMV_CVM_ONLINE_PIN) {
                        this.status = EMVConstants.STATUS_OK;
                    }
                } else {
                    pinVerify(EMVConstants.EMV_CVM_ONLINE_PIN, pinSecret);
                }
                // With cnt 0 for online PIN, one attempt is made, the count falls to -1 and the
                // check below ends the loop.
                pinCount--;
                if (isShowAPDU()) {
                    Log.d(TAG, "EMV_CVM_ONLINE_PIN Pin Len=" + (pinSecret == null ? 0 : pinSecret.length()) + " Status=" + this.status);
                }
            } else if (pinType == EMVConstants.EMV_CVM_OFF_PLAIN_PIN) {
                pinSecret = requestPin(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, pinCount);
                // Same empty-PIN handling for offline plain PIN, including the mapping of an
                // EMV_CVM_ONLINE_PIN status to STATUS_OK.
                if (pinSecret == null || pinSecret.length() < 4) {
                    pinVerify(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, "");
                    if (this.status == EMVConstants.EMV_CVM_ONLINE_PIN) {
                        this.status = EMVConstants.STATUS_OK;
                    }
                } else {
                    pinVerify(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, pinSecret);
                }
                pinCount--;
                if (isShowAPDU()) {
                    Log.d(TAG, "EMV_CVM_OFF_PLAIN_PIN Pin Len=" + (pinSecret == null ? 0 : pinSecret.length()) + " Status=" + this.status);
                }
            } else if (pinType == EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN) {
                pinSecret = requestPin(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, pinCount);
                // Same empty-PIN handling for offline encrypted PIN.
                if (pinSecret == null || pinSecret.length() < 4) {
                    pinVerify(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, "");
                    if (this.status == EMVConstants.EMV_CVM_ONLINE_PIN) {
                        this.status = EMVConstants.STATUS_OK;
                    }
                } else {
                    pinVerify(EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN, pinSecret);
                }
                pinCount--;
                if (isShowAPDU()) {
                    Log.d(TAG, "EMV_CVM_OFF_ENCRYPT_PIN Pin Len=" + (pinSecret == null ? 0 : pinSecret.length()) + " Status=" + this.status);
                }
            } else {
                if (isShowAPDU()) {
                    Log.d(TAG, "EMV_CVM_CMD_CANCEL");
                }
                return;
            }
            // Success or a user cancel ends PIN entry at once, whatever tries are left.
            if (this.status == EMVConstants.STATUS_OK || this.status == EMVConstants.EMV_USER_CANCEL) {
                break;
            }
            // The next attempt follows the kernel's new status. If that status is still the same
            // offline method, the listener is asked again with the count lowered by one, for
            // example 3, then 2, then 1.
            pinType = this.status;
            if (pinCount <= 0) {
                break;
            }
        }
    }

    /**
     * Native kernel entry points; each reports its outcome through status, and process checks that
     * after every call.
     */
    private native void kernelInit(EMV_Param emvParam, EMV_TransData transData);

    private native void addApp(EMVApp app);

    private native List appSelect(int slot);

    private native void finalSelect(int index);

    private native void getFinalApp();

    private native void getProcessOption();

    private native void readAppData();

    private native void addCapk(EMVCapk capk);

    private native void addRevoc(EMVRevoc revoc);

    private native void cardAuth();

    private native int transProcess();

    private native int actionAnalyse();

    /**
     * Result of issuer script processing after onlineDataProcess; process stores it as TLV data
     * when it is non-null.
     */
    public native String getScriptResult();

    private native void onlineDataProcess(String script, int acType, int onlineResult);

    /**
     * Ends the current APDU exchange; used by cancel to unblock a running kernel call and by
     * endTransaction at every exit.
     */
    private native void finishExchangeAPDU();

    private native void pinVerify(int pinType, String pin);

    /**
     * A return of zero makes process stop with EMV_SIG_ERR before anything else runs.
     */
    private native int checkSignatureStatus();

    private native void setShakeHand(byte[] data);

    private native String getShakeHand();

    public native String getCapkCheckSum(EMVCapk capk);

    /**
     * Reads a value from the kernel's TLV store by numeric tag, as a hex string; process treats
     * null as a missing value.
     */
    public native String getTLVDataByTag(int tag);

    /**
     * Writes a hex value into the kernel's TLV store under a numeric tag, where later kernel steps
     * can read it.
     */
    public native void setTLVData(int tag, String value);

    /**
     * Kept private and reached through the static getApduSend bridge.
     */
    private native Apdu_Send getApduCommand();

    private native void setApduResult(Apdu_Resp resp);
}
