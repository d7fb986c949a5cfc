// Stand-in for the vendor's EMV kernel (libJNIEMV), a native library that can't be had: a
// Robolectric shadow of EMVHandler's native methods. Each step exchanges its APDUs with the card
// through ApduSendLoop (getApduCommand, setApduResult) and sets EMVHandler's status as process()
// reads it. It holds no key: checkSignatureStatus answers 0 (not verified) unless a test's own
// call to setSignatureVerified says otherwise.
package com.symevan.emv;

import com.symevan.utils.StringUtils;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(EMVHandler.class)
public class ShadowEMVHandler {

    @RealObject
    private EMVHandler handler;

    private final Map<Integer, String> tlv = new HashMap<>();
    private final List<EMVApp> apps = new ArrayList<>();
    private final List<String> candidates = new ArrayList<>();
    private EMVCapk capk;
    private boolean signatureVerified;
    private String scriptResult;
    private Apdu_Send pending;
    private Apdu_Resp result;
    private boolean finished;

    /** For tests only: takes the kernel's signature as verified. */
    public void setSignatureVerified(boolean verified) {
        signatureVerified = verified;
    }

    @Implementation
    protected void kernelInit(EMV_Param emvParam, EMV_TransData transData) {
        tlv.clear();
        apps.clear();
        tlv.put(0x9F33, emvParam.getCapability());
        tlv.put(0x9F40, emvParam.getExCapability());
        tlv.put(0x9F02, String.format("%012d", transData.getAmount()));
        tlv.put(0x9C, String.format("%02x", transData.getTransType()));
    }

    @Implementation
    protected void addApp(EMVApp app) {
        apps.add(app);
    }

    /** SELECTs each app; gives one JSON string for each that answers 9000. */
    @Implementation
    protected List appSelect(int slot) {
        synchronized (this) {
            finished = false;
        }
        // A new transaction keeps the terminal's data and none of the last card's.
        tlv.keySet().retainAll(List.of(0x9F33, 0x9F40, 0x9F02, 0x9C));
        capk = null;
        scriptResult = null;
        candidates.clear();
        List list = new ArrayList();
        for (EMVApp app : apps) {
            byte[] fci = select(app.getAID());
            if (fci == null) {
                return null;
            }
            if (fci.length > 0) {
                Map<Integer, String> fields = new HashMap<>();
                parse(fci, 0, fci.length, fields);
                String priority = fields.get(0x87);
                Map<String, Object> json = new HashMap<>();
                json.put("aid", app.getAID());
                json.put("name", fields.containsKey(0x50) ? new String(StringUtils.convertHexToBytes(fields.get(0x50))) : app.getName());
                json.put("priorityExistFlg", priority == null ? 0 : 1);
                json.put("priority", priority == null ? 0 : Integer.parseInt(priority, 16));
                list.add(new JSONObject(json).toString());
                candidates.add(app.getAID());
            }
        }
        setStatus(list.isEmpty() ? EMVConstants.EMV_RSP_ERR : EMVConstants.STATUS_OK);
        return list;
    }

    @Implementation
    protected void finalSelect(int index) {
        String aid = candidates.get(index);
        byte[] fci = select(aid);
        if (fci != null) {
            if (fci.length == 0) {
                setStatus(EMVConstants.EMV_RESELECT_APP);
                return;
            }
            parse(fci, 0, fci.length, tlv);
            tlv.put(0x9F06, aid);
            setStatus(EMVConstants.STATUS_OK);
        }
    }

    @Implementation
    protected void getFinalApp() {
        setStatus(tlv.containsKey(0x9F06) ? EMVConstants.STATUS_OK : EMVConstants.EMV_RSP_ERR);
    }

    @Implementation
    protected void getProcessOption() {
        Apdu_Resp resp = exchange(command("80a80000", "8300"));
        if (resp != null) {
            int sw = sw(resp);
            if (sw == 0x9000) {
                parse(resp.getDataOut(), 0, resp.getLenOut(), tlv);
            }
            setStatus(sw == 0x9000 ? EMVConstants.STATUS_OK : sw == 0x6985 ? EMVConstants.ICC_RSP_6985 : EMVConstants.EMV_RSP_ERR);
        }
    }

    /** READs records 1, 2... until the card answers 6A83; their TLVs go into the store. */
    @Implementation
    protected void readAppData() {
        for (int record = 1; ; record++) {
            Apdu_Resp resp = exchange(String.format("00b2%02x0c", record));
            if (resp == null) {
                return;
            }
            if (sw(resp) != 0x9000) {
                setStatus(sw(resp) == 0x6a83 && record > 1 ? EMVConstants.STATUS_OK : EMVConstants.EMV_RSP_ERR);
                return;
            }
            parse(resp.getDataOut(), 0, resp.getLenOut(), tlv);
        }
    }

    /** Takes a CAPK whose check sum is all zeros (none given) or right. */
    @Implementation
    protected void addCapk(EMVCapk capk) {
        boolean right = capk.getCheckSum().matches("0+") || capk.getCheckSum().equalsIgnoreCase(getCapkCheckSum(capk));
        this.capk = right ? capk : null;
        setStatus(right ? EMVConstants.STATUS_OK : EMVConstants.EMV_RSP_ERR);
    }

    @Implementation
    protected void addRevoc(EMVRevoc revoc) {
        setStatus(EMVConstants.STATUS_OK);
    }

    /** Offline data authentication: the TVR (95) tells that none was performed without a CAPK. */
    @Implementation
    protected void cardAuth() {
        tlv.put(0x95, capk == null ? "8000000000" : "0000000000");
        setStatus(EMVConstants.STATUS_OK);
    }

    /** The first rule of the card's CVM list (8E): a PIN type as status, the tries left as result. */
    @Implementation
    protected int transProcess() {
        String cvmList = tlv.get(0x8E);
        int rule = cvmList == null || cvmList.length() < 20 ? 0x1f : Integer.parseInt(cvmList.substring(16, 18), 16) & 0x3f;
        if (rule == 0x02) {
            setStatus(EMVConstants.EMV_CVM_ONLINE_PIN);
            return 0;
        }
        if (rule != 0x01 && rule != 0x04) {
            setStatus(EMVConstants.STATUS_OK);
            return 0;
        }
        Apdu_Resp resp = exchange("80ca9f17");
        if (resp == null) {
            return 0;
        }
        setStatus(rule == 0x01 ? EMVConstants.EMV_CVM_OFF_PLAIN_PIN : EMVConstants.EMV_CVM_OFF_ENCRYPT_PIN);
        return sw(resp) == 0x9000 ? resp.getDataOut()[resp.getLenOut() - 1] : 0;
    }

    /** An online PIN is kept (99); an offline one goes to the card in a plain PIN block. */
    @Implementation
    protected void pinVerify(int pinType, String pin) {
        if (pinType == EMVConstants.EMV_CVM_ONLINE_PIN || pin.isEmpty()) {
            tlv.put(0x99, pin);
            setStatus(EMVConstants.STATUS_OK);
            return;
        }
        StringBuilder block = new StringBuilder("2").append(Integer.toHexString(pin.length())).append(pin);
        while (block.length() < 16) {
            block.append('f');
        }
        Apdu_Resp resp = exchange(command("00200080", block.toString()));
        if (resp != null) {
            setStatus(sw(resp) == 0x9000 ? EMVConstants.STATUS_OK : pinType);
        }
    }

    /** First GENERATE AC, asking for an ARQC: gives the card's AC type. */
    @Implementation
    protected int actionAnalyse() {
        return generateAC(0x80);
    }

    /** Sends the issuer script, then the second GENERATE AC, asking for a TC only when approved. */
    @Implementation
    protected void onlineDataProcess(String script, int acType, int onlineResult) {
        if (!script.isEmpty()) {
            Apdu_Resp resp = exchange(script);
            if (resp == null) {
                return;
            }
            scriptResult = (sw(resp) == 0x9000 ? "20" : "10") + "00000000";
        }
        int type = generateAC(onlineResult == EMVConstants.ONLINE_APPROVE ? 0x40 : 0x00);
        if (type == EMVConstants.EMV_AC_ARQC) {
            setStatus(EMVConstants.EMV_RSP_ERR);
        }
    }

    @Implementation
    public String getScriptResult() {
        return scriptResult;
    }

    @Implementation
    protected synchronized void finishExchangeAPDU() {
        finished = true;
        notifyAll();
    }

    @Implementation
    protected int checkSignatureStatus() {
        return signatureVerified ? 1 : 0;
    }

    /** The reader's answer to the challenge; without the vendor's key it verifies nothing. */
    @Implementation
    protected void setShakeHand(byte[] data) {
    }

    @Implementation
    protected String getShakeHand() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        return StringUtils.convertBytesToHex(bytes);
    }

    /** SHA-1 of RID, index, modulus and exponent, in hex. */
    @Implementation
    public String getCapkCheckSum(EMVCapk capk) {
        String data = capk.getRID() + String.format("%02x", capk.getKeyID()) + capk.getModul() + capk.getExponent();
        try {
            return StringUtils.convertBytesToHex(MessageDigest.getInstance("SHA-1").digest(StringUtils.convertHexToBytes(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    public String getTLVDataByTag(int tag) {
        return tlv.get(tag);
    }

    @Implementation
    public void setTLVData(int tag, String value) {
        tlv.put(tag, value);
    }

    @Implementation
    protected synchronized Apdu_Send getApduCommand() {
        Apdu_Send send = pending;
        pending = null;
        return send;
    }

    @Implementation
    protected synchronized void setApduResult(Apdu_Resp resp) {
        result = resp;
        notifyAll();
    }

    private int generateAC(int requested) {
        Apdu_Resp resp = exchange(command(String.format("80ae%02x00", requested), tlv.get(0x9F02) + tlv.get(0x9C) + tlv.getOrDefault(0x8A, "0000")));
        if (resp == null) {
            return EMVConstants.EMV_AC_AAC;
        }
        if (sw(resp) != 0x9000) {
            setStatus(EMVConstants.EMV_RSP_ERR);
            return EMVConstants.EMV_AC_AAC;
        }
        parse(resp.getDataOut(), 0, resp.getLenOut(), tlv);
        int cid = Integer.parseInt(tlv.get(0x9F27), 16) & 0xc0;
        setStatus(cid == 0 ? EMVConstants.EMV_DENIAL : EMVConstants.STATUS_OK);
        return cid == 0x40 ? EMVConstants.EMV_AC_TC : cid == 0x80 ? EMVConstants.EMV_AC_ARQC : EMVConstants.EMV_AC_AAC;
    }

    /** SELECTs the AID: its FCI when the card answers 9000, else an empty array; or null. */
    private byte[] select(String aid) {
        Apdu_Resp resp = exchange(command("00a40400", aid));
        if (resp == null) {
            return null;
        }
        byte[] data = new byte[sw(resp) == 0x9000 ? resp.getLenOut() : 0];
        System.arraycopy(resp.getDataOut(), 0, data, 0, data.length);
        return data;
    }

    /**
     * Hands CLA INS P1 P2 [Lc data] [Le] in hex to ApduSendLoop and waits for the card's answer;
     * null once finishExchangeAPDU ends the wait.
     */
    private synchronized Apdu_Resp exchange(String apdu) {
        byte[] bytes = StringUtils.convertHexToBytes(apdu);
        Apdu_Send send = new Apdu_Send();
        send.setCommand(Arrays.copyOf(bytes, 4));
        int lc = bytes.length > 5 ? bytes[4] & 0xff : 0;
        send.setLC((short) lc);
        send.setDataIn(lc > 0 ? Arrays.copyOfRange(bytes, 5, 5 + lc) : new byte[0]);
        send.setLE((short) 0);
        result = null;
        pending = send;
        try {
            while (result == null && !finished) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pending = null;
        return finished ? null : result;
    }

    private static String command(String header, String data) {
        return header + String.format("%02x", data.length() / 2) + data;
    }

    private void setStatus(int status) {
        EMVHandler.setStatus(handler, status);
    }

    private static int sw(Apdu_Resp resp) {
        return (resp.getSWA() & 0xff) << 8 | (resp.getSWB() & 0xff);
    }

    /** Puts each primitive TLV of data[from, to) into the map, going into constructed ones. */
    private static void parse(byte[] data, int from, int to, Map<Integer, String> into) {
        int i = from;
        while (i < to) {
            int tag = data[i++] & 0xff;
            if (tag == 0x00 || tag == 0xff) {
                continue;
            }
            boolean constructed = (tag & 0x20) != 0;
            if ((tag & 0x1f) == 0x1f) {
                tag = tag << 8 | (data[i++] & 0xff);
            }
            int len = data[i++] & 0xff;
            if (len == 0x81) {
                len = data[i++] & 0xff;
            }
            if (constructed) {
                parse(data, i, i + len, into);
            } else {
                byte[] value = new byte[len];
                System.arraycopy(data, i, value, 0, len);
                into.put(tag, StringUtils.convertBytesToHex(value));
            }
            i += len;
        }
    }
}
