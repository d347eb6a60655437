/*
 * Exercises the phone side of the head-unit protocol. One test encodes and decodes a trip
 * acknowledgement directly, with keys made from the VIN, and checks how bad frames are rejected.
 * The others start the service, connect a HeadUnit through HeadUnitLink, then write frames and
 * read the answers over that link. They cover error replies to a bad checksum and an unknown id,
 * frames left unanswered, authentication refused while a new VIN is awaited, activation requests
 * with their timeouts and pending state, disconnect broadcasts, and a frame split across two
 * writes. tearDown destroys the service if one was started and releases the link.
 */
package com.peldeto.sa.protocol.message.process;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.peldeto.sa.DatabaseManager;
import com.peldeto.sa.HeadUnitLink;
import com.peldeto.sa.SmartAppService;
import com.peldeto.sa.headunit.HeadUnit;
import com.peldeto.sa.protocol.ActivationRequestMessage;
import com.peldeto.sa.protocol.ErrorResult;
import com.peldeto.sa.protocol.message.ClearProtocolMessage;
import com.peldeto.sa.protocol.message.ErrorMessage;
import com.peldeto.sa.protocol.message.ErrorMessageException;
import com.peldeto.sa.protocol.message.SmartAppProtocolMessage;
import com.peldeto.sa.protocol.message.TripDataAcknowledgmentMessage;
import com.peldeto.sa.protocol.message.encryption.EncryptionManager;
import com.peldeto.sa.protocol.message.payload.PayloadMessage;
import com.peldeto.sa.protocol.message.payload.PayloadTripDataAcknowledgmentMessage;
import com.peldeto.sa.protocol.message.payload.PayloadTripDataMessage;
import com.peldeto.sa.protocol.message.utils.MessageConstants;
import com.peldeto.sa.settings.ServiceStatusPending;
import com.peldeto.sa.utils.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The protocol's rules and error paths, with the service as its listener and the head-unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

    /**
     * A second VIN whose keys cannot decipher frames made with the keys of HeadUnitLink.VIN, as
     * the rejection and stranger cases show.
     */
    private static final String OTHER_VIN = "VF7ZZZZZZZZ999999";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A trip acknowledgement carrying value 1, used as the payload in several tests.
     */
    private final PayloadMessage ack = new PayloadTripDataAcknowledgmentMessage(new TripDataAcknowledgmentMessage((short) 1));
    /**
     * Set only by tests that start the service; it stays null otherwise, which tearDown checks
     * before destroying it.
     */
    private ServiceController<SmartAppService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        HeadUnitLink.release();
    }

    @Test
    public void framesRoundTripThroughTheKeysOfTheVinAndBadFramesAreRejected() throws Exception {
        EncryptionManager keys = EncryptionManager.getInstance();
        // Encryption is enabled and keys are derived from the VIN before encode, so the frame
        // carries an enciphered block.
        keys.setEnable(true);
        keys.generateKeys(HeadUnitLink.VIN.getBytes());
        ClearProtocolMessage clear = new ClearProtocolMessage();
        clear.setMessageID(MessageConstants.MESSAGE_ID_TRIP_DATA_ACK);
        clear.setSequence((short) 42);
        clear.setPayload(ack);
        SmartAppProtocolMessage message = new SmartAppProtocolMessage();
        message.setClearMessage(clear);
        byte[] frame = message.encode();
        // 13 clear bytes make one AES block, framed by start, length and checksum
        assertEquals(16 + 5, frame.length);
        // The 16 bytes from offset 4 are read as text and must not start with "sa", showing the
        // block is not in clear.
        assertFalse(new String(frame, 4, 16, "ISO-8859-1").startsWith("sa"));

        // decode takes the byte count apart from the array, which lets the cases below pass a
        // short count on this same array.
        ClearProtocolMessage back = SmartAppProtocolMessage.decode(frame, frame.length).getClearMessage();
        assertEquals(MessageConstants.MESSAGE_ID_TRIP_DATA_ACK, back.getMessageID());
        assertEquals(42, back.getSequence());
        assertEquals(1, ((TripDataAcknowledgmentMessage) back.getPayload().getEncapsulatedMessage()).getValue());
        // the clear bytes stay out of the device log
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MY_PEUGEOT_LOG_TRACE")) {
            // Fails on any trace message holding a brace-wrapped list of integers each followed by
            // a comma, the form a byte dump takes here.
            assertFalse(item.msg, item.msg.matches(".*\\{(-?\\d+,)+\\}.*"));
        }

        // A count one short of the frame's length is rejected as incorrect syntax.
        assertRejected(frame, frame.length - 1, ErrorResult.MSG_SYNTAX_INCORRECT);
        // Flipping the low bit of byte 7, inside the enciphered block, is rejected; flipping it
        // back restores the frame for the next case.
        frame[7] ^= 1;
        assertRejected(frame, frame.length, ErrorResult.MSG_SYNTAX_INCORRECT);
        frame[7] ^= 1;
        // The untouched frame with another VIN's keys also gives a syntax error, the same code as
        // a corrupted frame.
        keys.generateKeys(OTHER_VIN.getBytes());
        assertRejected(frame, frame.length, ErrorResult.MSG_SYNTAX_INCORRECT);
        // A zero first byte gives UNKNOWN_ERROR instead; this change stays in the frame, so it is
        // the last case.
        frame[0] = 0;
        assertRejected(frame, frame.length, ErrorResult.UNKNOWN_ERROR);
    }

    @Test
    public void theAppAnswersWhatItCannotUseWithTheErrorTheCodeBuildsOrNotAtAll() throws Exception {
        // Every exchange below goes through the car object, which is connected only after the
        // service is running.
        service = HeadUnitLink.startService(HeadUnitLink.VIN);
        HeadUnit car = HeadUnitLink.connect(HeadUnitLink.VIN);

        byte[] frame = car.frame(MessageConstants.MESSAGE_ID_TRIP_DATA_ACK, (short) 1, ack);
        // Incrementing the last byte, the one defineCheckSum fills below, spoils the checksum.
        frame[frame.length - 1]++;
        car.sendFrame(frame);
        assertError(car, ErrorResult.MSG_SYNTAX_INCORRECT);
        // An id of 9 with a valid frame and the ack payload also draws MSG_SYNTAX_INCORRECT.
        car.send((short) 9, ack);
        assertError(car, ErrorResult.MSG_SYNTAX_INCORRECT);
        // five bytes are no AES block: no answer
        byte[] undecipherable = {0x53, 0x41, 0, 5, 1, 2, 3, 4, 5, 0};
        // The frame is two start bytes, two bytes holding the length 5, five body bytes, then the
        // checksum computed over the array.
        undecipherable[9] = SmartAppProtocolMessage.defineCheckSum(undecipherable);
        car.sendFrame(undecipherable);
        // A null from receive within 1000 ms counts as no answer.
        assertNull(car.receive(1000));
        // a trip before the authentication is not expected: no answer, nothing stored
        long now = System.currentTimeMillis() / 1000;
        car.send(MessageConstants.MESSAGE_ID_TRIP_DATA, new PayloadTripDataMessage(HeadUnit.trip(1, now - 900, now - 60, 10, 90, 1000)));
        assertNull(car.receive(1000));
        // The database is read directly to show the early trip was dropped, not only left
        // unanswered.
        assertEquals(0, DatabaseManager.getInstance(app).getAllTripItems(false).size());

        // while a new VIN is awaited the authentication gets the error reply
        PrefUtils.setVinNotSet(app, true);
        // The refused attempt leaves the connection usable: after the flag is cleared, a second
        // authenticate on the same link succeeds.
        assertFalse(car.authenticate());
        assertEquals(ProcessState.STATE_CONNECTED, ProcessState.getInstance().getProcessState());
        PrefUtils.setVinNotSet(app, false);
        assertTrue(car.authenticate());
        awaitState(ProcessState.STATE_AUTHENTICATED);
    }

    @Test
    public void activationWaitsForItsAcknowledgementAndALeavingCarTellsAnUnauthenticatedOne() throws Exception {
        service = HeadUnitLink.startService(HeadUnitLink.VIN);
        List<String> broadcasts = new ArrayList<>();
        // The receiver is registered before the car connects, so broadcasts from this connection
        // are not missed.
        listenLocally(broadcasts, SmartAppService.ACTION_BROADCAST_STATE_DISCONNECTED, SmartAppService.ACTION_BROADCAST_AUTHENTICATION_FAILURE);
        HeadUnit car = HeadUnitLink.connect(HeadUnitLink.VIN);
        assertEquals(ProcessState.STATE_CONNECTED, ProcessState.getInstance().getProcessState());
        assertTrue(car.authenticate());
        awaitState(ProcessState.STATE_AUTHENTICATED);

        // unanswered, the request times out and is kept pending; a late acknowledgement is ignored
        ActivationRequestMessage deactivation = new ActivationRequestMessage();
        deactivation.setDeactivateServiceonHU(true);
        assertTrue(service.get().sendActivation(deactivation));
        assertEquals(ProcessState.WAITING_ANSWER, ProcessState.getInstance().getProcessState());
        // Polls up to 80 times every 100 ms, about 8 s, idling the main looper each round so work
        // queued there runs; it stops once the state leaves WAITING_ANSWER.
        for (int i = 0; i < 80 && ProcessState.getInstance().getProcessState() == ProcessState.WAITING_ANSWER; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(ProcessState.STATE_AUTHENTICATED, ProcessState.getInstance().getProcessState());
        // After the timeout the deactivation is still stored as pending in preferences.
        assertEquals(ServiceStatusPending.DEACTIVATION.getServiceStatusPending(), pendingRegistration());
        // The car reads the request only after the timeout; the 300 ms pause gives any late reply
        // time to be handled, and the pending value must not change.
        assertNotNull(car.awaitActivationRequest(HeadUnit.TIMEOUT));
        Thread.sleep(300);
        assertEquals(ServiceStatusPending.DEACTIVATION.getServiceStatusPending(), pendingRegistration());

        // an authenticated car leaves: disconnected, listening again
        car.disconnect();
        awaitState(ProcessState.STATE_LISTENING);
        assertEquals(1, count(broadcasts, SmartAppService.ACTION_BROADCAST_STATE_DISCONNECTED));
        assertEquals(0, count(broadcasts, SmartAppService.ACTION_BROADCAST_AUTHENTICATION_FAILURE));
        // a car of another VIN cannot read the answer; when it leaves, the app reports an authentication failure
        HeadUnit stranger = HeadUnitLink.connect(OTHER_VIN);
        // authenticate must throw ProtocolException; reaching fail would mean the stranger read
        // the answer.
        try {
            stranger.authenticate();
            fail();
        } catch (ProtocolException expected) {
            // its keys do not decipher the phone's answer
        }
        stranger.disconnect();
        awaitState(ProcessState.STATE_LISTENING);
        // Only this unauthenticated departure adds a failure broadcast; the earlier count of 0
        // shows the first disconnect added none.
        assertEquals(1, count(broadcasts, SmartAppService.ACTION_BROADCAST_AUTHENTICATION_FAILURE));
    }

    @Test
    public void aFrameThatArrivesInTwoPartsIsReadWhole() throws Exception {
        service = HeadUnitLink.startService(HeadUnitLink.VIN);
        HeadUnit car = HeadUnitLink.connect(HeadUnitLink.VIN);
        assertTrue(car.authenticate());
        long now = System.currentTimeMillis() / 1000;
        byte[] frame = car.frame(MessageConstants.MESSAGE_ID_TRIP_DATA, (short) 2,
                new PayloadTripDataMessage(HeadUnit.trip(1, now - 900, now - 60, 10, 90, 1000)));
        // The first 10 bytes go alone, and the 300 ms pause lets the phone read them before the
        // rest arrives, so it must join both parts into one frame.
        car.sendFrame(Arrays.copyOf(frame, 10));
        Thread.sleep(300);
        car.sendFrame(Arrays.copyOfRange(frame, 10, frame.length));
        ClearProtocolMessage answer = car.receive(HeadUnit.TIMEOUT);
        assertNotNull(answer);
        assertEquals(MessageConstants.MESSAGE_ID_TRIP_DATA_ACK, answer.getMessageID());
        // One stored trip shows the joined frame was decoded, not only acknowledged.
        assertEquals(1, DatabaseManager.getInstance(app).getAllTripItems(false).size());
    }

    @Test
    public void aSecondActivationSentSoonAfterTheFirstWaitsForItsOwnAcknowledgement() throws Exception {
        service = HeadUnitLink.startService(HeadUnitLink.VIN);
        HeadUnit car = HeadUnitLink.connect(HeadUnitLink.VIN);
        assertTrue(car.authenticate());
        awaitState(ProcessState.STATE_AUTHENTICATED);
        ActivationRequestMessage activation = new ActivationRequestMessage();
        activation.setDeactivateServiceonHU(false);
        // The same activation object, with deactivation off, serves both requests in this test.
        assertTrue(service.get().sendActivation(activation));
        ShadowLooper.idleMainLooper();
        assertNotNull(car.awaitActivationRequest(HeadUnit.TIMEOUT));
        awaitState(ProcessState.STATE_AUTHENTICATED);

        // the first request's timer ends while the second request waits
        assertTrue(HeadUnitLink.awaitTasks());
        assertTrue(service.get().sendActivation(activation));
        ShadowLooper.idleMainLooper();
        // Checked right after the second send: the state is WAITING_ANSWER for the second request,
        // not reset by the first request's timer.
        assertEquals(ProcessState.WAITING_ANSWER, ProcessState.getInstance().getProcessState());
        assertNotNull(car.awaitActivationRequest(HeadUnit.TIMEOUT));
        awaitState(ProcessState.STATE_AUTHENTICATED);
        // -1 is the default of pendingRegistration, so no pending registration remains once the
        // second request is acknowledged.
        assertEquals(-1, pendingRegistration());
    }

    /**
     * Passes only if decode throws ErrorMessageException carrying the given error's value; a
     * normal return reaches fail, and other exceptions propagate.
     */
    private static void assertRejected(byte[] frame, int count, ErrorResult error) throws Exception {
        try {
            SmartAppProtocolMessage.decode(frame, count);
            fail();
        } catch (ErrorMessageException e) {
            assertEquals(error.getValue(), e.getCurrentErrorType());
        }
    }

    /**
     * An error reply has the ERROR_RESPONSE id and sequence 0, with the error value inside its
     * payload.
     */
    private static void assertError(HeadUnit car, ErrorResult error) throws IOException {
        ClearProtocolMessage answer = car.receive(HeadUnit.TIMEOUT);
        assertEquals(MessageConstants.MESSAGE_ID_ERROR_RESPONSE, answer.getMessageID());
        assertEquals(0, answer.getSequence());
        assertEquals(error.getValue(), ((ErrorMessage) answer.getPayload().getEncapsulatedMessage()).getValue());
    }

    /** The app records a state after what the car already reads, e.g. AUTHENTICATED once its answer is written. */
    private static void awaitState(int state) throws InterruptedException {
        // Polls every 100 ms for up to 100 rounds, about 10 s, then asserts, so a timeout fails
        // showing the last state seen.
        for (int i = 0; i < 100 && ProcessState.getInstance().getProcessState() != state; i++) {
            Thread.sleep(100);
        }
        assertEquals(state, ProcessState.getInstance().getProcessState());
    }

    private int pendingRegistration() {
        // Reads the default shared preferences under pref_pending_registration; -1 means nothing
        // is stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_pending_registration", -1);
    }

    private static int count(List<String> broadcasts, String action) {
        // Idles the main looper first so local broadcasts already sent are delivered to the
        // receiver before counting.
        ShadowLooper.idleMainLooper();
        int count = 0;
        for (String broadcast : broadcasts) {
            if (broadcast.equals(action)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Records the action of each matching local broadcast in the shared list, in arrival order.
     */
    private void listenLocally(final List<String> broadcasts, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }
}
