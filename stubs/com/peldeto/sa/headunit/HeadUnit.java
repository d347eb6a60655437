/*
 * Stand-in for the car's head unit, a device this machine lacks: the Bluetooth client of the app's
 * server (protocol/**). It speaks the app's protocol over the two streams of a connected socket with
 * the project's own message classes: a ClearProtocolMessage and its payload, encrypted with keys
 * derived from the head unit's VIN by an EncryptionManager of its own (the app's is a singleton),
 * inside the outer frame of SmartAppProtocolMessage (start identifier, length, checksum).
 * It authenticates, sends trips and reads their acknowledgements, and answers each activation request
 * of the phone with an acknowledgement. It writes on a thread of its own, which disconnect() ends: the
 * phone then sees the link break, as when the car goes away.
 */
package com.peldeto.sa.headunit;

import com.peldeto.sa.protocol.ActivationRequestMessage;
import com.peldeto.sa.protocol.TripMessage;
import com.peldeto.sa.protocol.message.ActivationAcknowledgmentMessage;
import com.peldeto.sa.protocol.message.AuthenticationRequestMessage;
import com.peldeto.sa.protocol.message.ClearProtocolMessage;
import com.peldeto.sa.protocol.message.ErrorMessageException;
import com.peldeto.sa.protocol.message.SmartAppProtocolMessage;
import com.peldeto.sa.protocol.message.TripDataAcknowledgmentMessage;
import com.peldeto.sa.protocol.message.encryption.EncryptionException;
import com.peldeto.sa.protocol.message.encryption.EncryptionManager;
import com.peldeto.sa.protocol.message.information.AuthenticationRequestInformation;
import com.peldeto.sa.protocol.message.information.AuthenticationResponseInformation;
import com.peldeto.sa.protocol.message.information.ClearMessageInformation;
import com.peldeto.sa.protocol.message.information.SmartAppMessageInformation;
import com.peldeto.sa.protocol.message.information.TripDataFieldInformation;
import com.peldeto.sa.protocol.message.payload.PayloadActivationAcknowledgementMessage;
import com.peldeto.sa.protocol.message.payload.PayloadAuthenticationRequestMessage;
import com.peldeto.sa.protocol.message.payload.PayloadMessage;
import com.peldeto.sa.protocol.message.payload.PayloadTripDataMessage;
import com.peldeto.sa.protocol.message.utils.MessageConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class HeadUnit {

    /** How long the head unit waits for the phone, in milliseconds. */
    public static final long TIMEOUT = 10000;

    /** Offset of the payload in a clear frame: start identifier, length, version, id, sequence. */
    private static final int PAYLOAD_OFFSET = ClearMessageInformation.getBlockSize() - ClearMessageInformation.CHECKSUM_SIZE;

    private final byte[] vin;
    private final EncryptionManager keys;
    private final InputStream fromPhone;
    private final OutputStream toPhone;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "head unit");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();
    private short sequence;
    private boolean serviceActive = true;
    private short tripsStored;
    private ActivationRequestMessage lastActivationRequest;

    /**
     * @param vin       the car's VIN, from which the keys are derived
     * @param fromPhone what the phone writes on the link
     * @param toPhone   what the phone reads from the link
     */
    public HeadUnit(String vin, InputStream fromPhone, OutputStream toPhone) {
        this.vin = vin.getBytes();
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        try {
            Constructor<EncryptionManager> constructor = EncryptionManager.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            keys = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        keys.generateKeys(this.vin);
    }

    /**
     * A trip as the head unit records it; the other fields say "no data" (position and maintenance
     * unknown, no alert) and may be set on the message before it is sent.
     *
     * Dates are in seconds, mileages in tenths of a kilometre, fuel used in microlitres.
     */
    public static TripMessage trip(int number, long start, long end, int startMileage, int endMileage, int fuel) {
        TripMessage trip = new TripMessage();
        trip.setUnsignedTripNumber(number);
        trip.setStartDateTime(start);
        trip.setEndDateTime(end);
        trip.setUnsignedStartMileage(startMileage);
        trip.setUnsignedEndMileage(endMileage);
        trip.setTripFuelConsumption(fuel);
        trip.setStartPositionPQI(TripMessage.POSITION_NOT_AVAILABLE);
        trip.setEndPositionPQI(TripMessage.POSITION_NOT_AVAILABLE);
        trip.setStartPositionLatitude(-1);
        trip.setStartPositionLongitude(-1);
        trip.setEndPositionLatitude(-1);
        trip.setEndPositionLongitude(-1);
        trip.setDestinationPositionLatitude(-1);
        trip.setDestinationPositionLongitude(-1);
        trip.setUnsignedDistanceToNextMaintenance(-1);
        trip.setUnsignedDaysUntilNextMaintenance((short) -1);
        trip.setMaintenancePassed(TripMessage.MAINTENANCE_NO_DATA);
        trip.setUnsignedFuelLevel((byte) -1);
        trip.setUnsignedFuelAutonomy((short) -1);
        trip.setOtherEnergyType(TripMessage.OTHER_ENERGY_TYPE_NOT_APPLICABLE);
        trip.setMiscIndicatorsAndAlerts(new byte[TripDataFieldInformation.MISC_INDICATORS_SIZE]);
        return trip;
    }

    /**
     * Sends an authentication request with a fresh challenge and reads the answer.
     *
     * @return true when the phone signed the challenge with this VIN's key and sent this VIN back;
     * false when it answered anything else (an error response)
     */
    public boolean authenticate() throws IOException {
        byte[] challenge = new byte[AuthenticationRequestInformation.CHALLENGE_SIZE];
        random.nextBytes(challenge);
        AuthenticationRequestMessage request = new AuthenticationRequestMessage();
        request.setChallenge(challenge);
        request.setServiceStatus((short) (serviceActive ? 1 : 0));
        send(MessageConstants.MESSAGE_ID_AUTH_REQUEST, new PayloadAuthenticationRequestMessage(request));
        byte[] clear = receiveClear(TIMEOUT);
        if (clear == null) {
            throw new ProtocolException("no answer to the authentication request");
        }
        if (decode(clear).getMessageID() != MessageConstants.MESSAGE_ID_AUTH_RESPONSE) {
            return false;
        }
        int signed = PAYLOAD_OFFSET;
        int vinStart = signed + AuthenticationResponseInformation.SIGNED_CHALLENGE_SIZE;
        return Arrays.equals(Arrays.copyOfRange(clear, signed, vinStart), keys.encryptChallenge(challenge))
                && Arrays.equals(Arrays.copyOfRange(clear, vinStart, vinStart + MessageConstants.VIN_SIZE), vin);
    }

    /**
     * Sends a trip and reads its acknowledgement.
     *
     * @return the acknowledgement code (a TripProcessingResult value)
     */
    public short sendTrip(TripMessage trip) throws IOException {
        send(MessageConstants.MESSAGE_ID_TRIP_DATA, new PayloadTripDataMessage(trip));
        ClearProtocolMessage answer = receive(TIMEOUT);
        if (answer == null || answer.getMessageID() != MessageConstants.MESSAGE_ID_TRIP_DATA_ACK) {
            throw new ProtocolException("no acknowledgement of trip " + trip.getUnsignedTripNumberConverted());
        }
        short code = ((TripDataAcknowledgmentMessage) answer.getPayload().getEncapsulatedMessage()).getValue();
        if (code == 0) {
            tripsStored++;
        }
        return code;
    }

    /**
     * Waits for the phone's activation request, answered as every one is.
     *
     * @return the request, or null when none came within the time given
     */
    public ActivationRequestMessage awaitActivationRequest(long timeout) throws IOException {
        long deadline = System.currentTimeMillis() + timeout;
        while (lastActivationRequest == null && System.currentTimeMillis() < deadline) {
            ClearProtocolMessage other = receive(deadline - System.currentTimeMillis());
            if (other != null) {
                throw new ProtocolException("unexpected message " + other.getMessageID());
            }
        }
        ActivationRequestMessage request = lastActivationRequest;
        lastActivationRequest = null;
        return request;
    }

    /** Sends a message with the next sequence number. */
    public void send(short messageId, PayloadMessage payload) throws IOException {
        sendFrame(frame(messageId, ++sequence, payload));
    }

    /** @return the encrypted frame of a message, as the head unit writes it */
    public byte[] frame(short messageId, short messageSequence, PayloadMessage payload) {
        ClearProtocolMessage clear = new ClearProtocolMessage();
        clear.setMessageID(messageId);
        clear.setSequence(messageSequence);
        clear.setPayload(payload);
        byte[] encrypted = keys.encrypt(clear.encode());
        ByteBuffer frame = ByteBuffer.allocate(SmartAppMessageInformation.getBlockSize() + encrypted.length);
        frame.order(MessageConstants.DEFAULT_BYTE_ORDER);
        frame.putShort(SmartAppProtocolMessage.SMART_APP_START_IDENTIFIER);
        frame.putShort((short) encrypted.length);
        frame.put(encrypted);
        frame.put(SmartAppProtocolMessage.defineCheckSum(frame.array()));
        return frame.array();
    }

    /** Writes bytes on the link as they are. */
    public void sendFrame(final byte[] frame) throws IOException {
        try {
            writer.submit(() -> {
                toPhone.write(frame);
                toPhone.flush();
                return null;
            }).get(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the next message of the phone, answering activation requests on the way.
     *
     * @return the message, or null when none came within the time given
     */
    public ClearProtocolMessage receive(long timeout) throws IOException {
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            byte[] clear = receiveClear(deadline - System.currentTimeMillis());
            if (clear == null) {
                return null;
            }
            ClearProtocolMessage message = decode(clear);
            if (message.getMessageID() != MessageConstants.MESSAGE_ID_ACTIVATION) {
                return message;
            }
            answerActivation(message);
        }
    }

    /** Leaves the link: the thread that wrote to the phone ends. */
    public void disconnect() {
        writer.shutdown();
    }

    private void answerActivation(ClearProtocolMessage message) throws IOException {
        lastActivationRequest = (ActivationRequestMessage) message.getPayload().getEncapsulatedMessage();
        // bit 0 asks for the service, bit 1 to clear the trips kept for the phone
        serviceActive = lastActivationRequest.getActivationStatus();
        if ((lastActivationRequest.getActivationRequest() & 0x02) != 0) {
            tripsStored = 0;
        }
        ActivationAcknowledgmentMessage acknowledgment = new ActivationAcknowledgmentMessage();
        acknowledgment.setServiceActive(serviceActive);
        acknowledgment.setTripCount(tripsStored);
        sendFrame(frame(MessageConstants.MESSAGE_ID_ACTIVATION_ACK, message.getSequence(),
                new PayloadActivationAcknowledgementMessage(acknowledgment)));
    }

    private ClearProtocolMessage decode(byte[] clear) throws IOException {
        try {
            return ClearProtocolMessage.decode(clear);
        } catch (ErrorMessageException e) {
            throw new ProtocolException("unreadable message, error " + e.getCurrentErrorType());
        }
    }

    /** @return the decrypted inner frame of the next frame, or null when none came in time */
    private byte[] receiveClear(long timeout) throws IOException {
        long deadline = System.currentTimeMillis() + timeout;
        byte[] header = new byte[SmartAppMessageInformation.START_MARKER_SIZE + SmartAppMessageInformation.LENGTH_SIZE];
        if (!read(header, deadline)) {
            return null;
        }
        ByteBuffer fields = ByteBuffer.wrap(header).order(MessageConstants.DEFAULT_BYTE_ORDER);
        if (fields.getShort() != SmartAppProtocolMessage.SMART_APP_START_IDENTIFIER) {
            throw new ProtocolException("bad start identifier");
        }
        short length = fields.getShort();
        byte[] frame = Arrays.copyOf(header, header.length + length + SmartAppMessageInformation.CHECKSUM_SIZE);
        byte[] rest = new byte[length + SmartAppMessageInformation.CHECKSUM_SIZE];
        if (!read(rest, deadline + TIMEOUT)) {
            throw new ProtocolException("truncated frame");
        }
        System.arraycopy(rest, 0, frame, header.length, rest.length);
        if (!SmartAppProtocolMessage.isAValidMessage(frame, (short) frame.length)) {
            throw new ProtocolException("bad checksum");
        }
        try {
            return keys.decrypt(Arrays.copyOfRange(rest, 0, length));
        } catch (EncryptionException e) {
            throw new ProtocolException("undecipherable frame");
        }
    }

    private boolean read(byte[] buffer, long deadline) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            if (fromPhone.available() > 0) {
                done += fromPhone.read(buffer, done, buffer.length - done);
            } else if (System.currentTimeMillis() > deadline) {
                return false;
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        return true;
    }
}
