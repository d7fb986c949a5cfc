/*
 * Drives full EMV transactions through UsbHandler against a CardReader. Each test attaches the
 * reader with permission, connects, registers a listener that records every callback, and loads
 * kernel settings naming two apps. start() then inserts a card, loads the kernel, marks its
 * signature verified through the shadow, and resets the card. Between runs in one test, icReset is
 * called again before the next process(). The tests check what process() returns, getMessage, the
 * order of callbacks, TLV values, and what reached the card.
 */
package com.symevan.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbManager;

import com.symevan.Constants;
import com.symevan.reader.CardReader;
import com.symevan.reader.IcCard;
import com.symevan.usb.UsbHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EMVHandlerTest {

	/**
	 * The ATR every card here answers with, which icReset must return.
	 */
	private static final String ATR = "3b6d00000081318665b0830100";
	private static final String DEBIT = "a000000333010101";
	/**
	 * In the terminal's app list, but on a card only when a test adds it.
	 */
	private static final String CREDIT = "a000000333010102";
	// PAN 5A, name 5F20 ("ZHANG/SAN"), expiry 5F24, service code 5F30, CAPK index 8F
	private static final String RECORD = "5a0862258800123456785f20095a48414e472f53414e5f24032812315f300202208f0101";
	// CVM list 8E: amounts X and Y, then the rule "plain PIN offline, always"
	private static final String PLAIN_PIN = "8e0a00000000000000000100";

	/** Records each call; answers with what the test sets. */
	class Listener implements EMVListener {
		/**
		 * Entries look like "select:2", "read" or "pin:1:3", so one list assertion checks both the
		 * order of callbacks and their arguments.
		 */
		final List<String> calls = new ArrayList<>();
		/**
		 * The index onSelectApp returns: 1 picks the second app, and -1 refuses, which ends in
		 * EMV_USER_CANCEL.
		 */
		int selected = 0;
		boolean readData = true;
		/**
		 * poll() hands out the queued PINs in order, and null once none are left.
		 */
		LinkedList<String> pins = new LinkedList<>();
		EMVResponse response;
		/**
		 * Runs inside onReadPin before the PIN is returned, so a test can act in the middle of PIN
		 * entry.
		 */
		Runnable onPin = () -> { };

		public int onSelectApp(List apps) { calls.add("select:" + apps.size()); return selected; }
		public boolean onReadData() { calls.add("read"); return readData; }
		public String onReadPin(int type, int count) { calls.add("pin:" + type + ":" + count); onPin.run(); return pins.poll(); }
		public EMVResponse onSubmitData() { calls.add("submit"); return response; }
		public void onConfirmData() { calls.add("confirm"); }
		public void onReversalData() { calls.add("reversal"); }
	}

	private final Application context = RuntimeEnvironment.getApplication();
	private final CardReader reader = new CardReader(0x0801, 0x0005);
	private final UsbHandler handler = new UsbHandler(context);
	private final Listener listener = new Listener();
	private final EMVParam param = new EMVParam();

	@Before
	public void setUp() {
		// Attached with permission, so connect returns 0 without any broadcast.
		reader.attach(context.getSystemService(UsbManager.class), true);
		assertEquals(0, handler.connect());
		handler.addEMVListener(listener);
		EMV_Param kernelParam = new EMV_Param();
		kernelParam.setCapability("e0f8c8");
		kernelParam.setExCapability("6000f0a001");
		EMV_TransData transData = new EMV_TransData();
		transData.setAmount(1000);
		param.setKernelParam(kernelParam);
		param.setTransData(transData);
		param.getApps().add(app(DEBIT));
		// Two terminal apps; card() carries only DEBIT, so no selection callback is made unless
		// the card has both.
		param.getApps().add(app(CREDIT));
	}

	@After
	public void tearDown() {
		// Releases the handler after each test, since JUnit builds a new handler for every test.
		handler.onDestroy();
	}

	private static EMVApp app(String aid) {
		EMVApp app = new EMVApp();
		app.setAID(aid);
		app.setName(aid);
		return app;
	}

	/** Inserts the card, loads the kernel with a verified signature, and powers the card. */
	private void start(IcCard card) {
		reader.insert(card);
		handler.kernelInit(param);
		// Without this, process() returns EMV_SIG_ERR, as the first test shows.
		Shadow.<ShadowEMVHandler>extract(handler).setSignatureVerified(true);
		assertEquals(ATR, handler.icReset());
	}

	private static IcCard card(int... cryptograms) {
		// Every card has the same ATR, the DEBIT app and RECORD; only the values given to
		// setCryptograms differ.
		return new IcCard(ATR).addApp(DEBIT, "DEBIT", 1).addRecord(RECORD).setCryptograms(cryptograms);
	}

	private static EMVResponse response(int status, String arc, String script) {
		EMVResponse response = new EMVResponse();
		response.setStatus(status);
		response.setARC(arc);
		response.setScript(script);
		return response;
	}

	@Test
	public void kernelInitResetAndPowerOff() {
		handler.kernelInit(param);
		// No card is inserted yet, so the reset answers null.
		assertNull(handler.icReset());
		// The kernel's signature is not verified: no transaction runs.
		assertEquals(EMVConstants.EMV_SIG_ERR, handler.process());
		reader.insert(card());
		assertEquals(ATR, handler.icReset());
		handler.icOff();
		List<String> frames = reader.getFrames();
		// The first frame sent is the handshake, and the last powers off slot 0, the default slot.
		assertTrue(frames.get(0).startsWith("02000a" + Constants.SYS_SHAKE));
		assertTrue(frames.get(frames.size() - 1).startsWith("020003" + Constants.IC_OFF + "00"));
	}

	@Test
	public void offlineApproval() {
		start(card(0x40));
		assertEquals(EMVConstants.STATUS_OK, handler.process());
		assertEquals("Trans Approved!", handler.getMessage());
		// No submit callback: with this card, the transaction is approved without going online.
		assertEquals(List.of("read", "confirm"), listener.calls);
		// The PAN comes from RECORD's 5A, and 9F33 echoes the capability loaded from kernelParam.
		assertEquals("6225880012345678", handler.getTLVDataByTag(0x5A));
		assertEquals("e0f8c8", handler.getTLVDataByTag(0x9F33));
		// The transaction sequence counter counts card resets, in four digits.
		assertEquals("0001", handler.getTLVDataByTag(0x9F41));
	}

	@Test
	public void onlineApprovalRunsTheScript() {
		// With these two values, the card takes process() online before approving.
		IcCard card = card(0x80, 0x40);
		start(card);
		listener.response = response(EMVConstants.ONLINE_APPROVE, "3030", "842400000400000000");
		assertEquals(EMVConstants.STATUS_OK, handler.process());
		assertEquals("Txn Online Approved!", handler.getMessage());
		assertEquals(List.of("read", "submit", "confirm"), listener.calls);
		assertEquals("3030", handler.getTLVDataByTag(0x8A));
		// The card receives the host's script with one more zero byte at its end.
		assertEquals(List.of("84240000040000000000"), card.getScripts());
		assertEquals("2000000000", handler.getTLVDataByTag(0xDF31));
	}

	@Test
	public void onlineDeclineAndNoHostAnswer() {
		// A declined transaction gets a submit callback but no confirm.
		start(card(0x80, 0x00));
		listener.response = response(EMVConstants.ONLINE_DENIAL, "3035", null);
		assertEquals(EMVConstants.EMV_DENIAL, handler.process());
		assertEquals("Txn Online Declined!", handler.getMessage());
		assertEquals(List.of("read", "submit"), listener.calls);

		listener.calls.clear();
		// With no host answer, the listener is asked for a reversal, and the result is still a
		// denial.
		listener.response = null;
		handler.icReset();
		assertEquals(EMVConstants.EMV_DENIAL, handler.process());
		assertEquals(List.of("read", "submit", "reversal"), listener.calls);
	}

	@Test
	public void appChosenByTheCardholder() {
		// The card now carries both apps, so the listener is offered two and picks index 1, the
		// credit AID.
		start(card(0x40).addApp(CREDIT, "CREDIT", 2));
		listener.selected = 1;
		assertEquals(EMVConstants.STATUS_OK, handler.process());
		assertEquals(CREDIT, handler.getTLVDataByTag(0x9F06));
		assertEquals("select:2", listener.calls.get(0));

		listener.selected = -1;
		handler.icReset();
		assertEquals(EMVConstants.EMV_USER_CANCEL, handler.process());
		assertEquals("Trans Terminated!", handler.getMessage());
	}

	@Test
	public void offlinePin() {
		// PLAIN_PIN adds a CVM list asking for a plain offline PIN; the card allows three tries.
		IcCard card = card(0x40).addRecord(PLAIN_PIN).setPin("1234", 3);
		start(card);
		listener.pins.add("1234");
		assertEquals(EMVConstants.STATUS_OK, handler.process());
		// Index 1 because the read callback comes first: PIN type 1 is asked for with 3 tries
		// left.
		assertEquals("pin:" + EMVConstants.EMV_CVM_OFF_PLAIN_PIN + ":3", listener.calls.get(1));

		// A wrong PIN is asked for again until no try is left.
		listener.calls.clear();
		// Three wrong PINs are asked for with 3, 2 and 1 tries left. process() then returns the
		// positive CVM code itself, and the card has no tries left.
		listener.pins.addAll(List.of("1111", "2222", "3333"));
		handler.icReset();
		assertEquals(EMVConstants.EMV_CVM_OFF_PLAIN_PIN, handler.process());
		assertEquals(List.of("read", "pin:1:3", "pin:1:2", "pin:1:1"), listener.calls);
		assertEquals(0, card.getTries());
	}

	@Test
	public void capkCheckSum() {
		EMVCapk capk = new EMVCapk();
		capk.setKeyID((byte) 1);
		capk.setRID("a000000333");
		capk.setModul("c696034213d7d8546984579d1d0f0ea519cff8deffc429354cf3a871a6f7183f");
		capk.setExponent("03");
		// A check sum that does not match the key fails the CAPK load and ends the transaction
		// with EMV_RSP_ERR.
		capk.setCheckSum("00112233445566778899aabbccddeeff00112233");
		param.getCapks().add(capk);
		start(card(0x40));
		assertEquals(EMVConstants.EMV_RSP_ERR, handler.process());
		assertEquals("Add CAPK Fail, Trans Terminated!", handler.getMessage());

		// Replacing it with the handler's own computed sum lets the next run succeed.
		capk.setCheckSum(handler.getCapkCheckSum(capk));
		handler.icReset();
		assertEquals(EMVConstants.STATUS_OK, handler.process());
	}

	@Test
	public void cancelAndTimeOut() {
		start(card(0x40).addRecord(PLAIN_PIN).setPin("1234", 3));
		// Refusing after the read cancels the transaction before any PIN is asked for.
		listener.readData = false;
		assertEquals(EMVConstants.EMV_USER_CANCEL, handler.process());

		listener.readData = true;
		listener.pins.add("1234");
		// Cancelling from inside the PIN callback also ends the run as a user cancel.
		listener.onPin = handler::cancel;
		handler.icReset();
		assertEquals(EMVConstants.EMV_USER_CANCEL, handler.process());

		// With a short timeout, no retries and a reader that does not answer, process() gives
		// EMV_TIME_OUT.
		handler.setTimeout(200);
		handler.setRetryCount(0);
		reader.setAnswering(false);
		assertEquals(EMVConstants.EMV_TIME_OUT, handler.process());
	}
}
