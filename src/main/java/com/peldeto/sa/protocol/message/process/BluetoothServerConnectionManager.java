package com.peldeto.sa.protocol.message.process;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.peldeto.sa.protocol.message.information.SmartAppMessageInformation;
import com.peldeto.sa.protocol.message.utils.MessageConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that listens for one RFCOMM client at a time, reads framed messages and forwards them
 * to observers. It sets STATE_DISCONNECTED on failure, STATE_LISTENING while listening and
 * STATE_CONNECTED when connected, and write accepts the states from STATE_CONNECTED to SENDING_MESSAGE.
 */
public final class BluetoothServerConnectionManager implements MessageReceptionObservableInterface {
    /**
     * Unique UUID for this application
     */
    private static final UUID SMARTAPP_UUID =
            UUID.fromString("f7cc5d80-61eb-11e1-b86c-0800200c9a66");

    /**
     * UUID of the Serial Port Profile
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Application name.
     */
    private static final String APP_NAME =
            "SmartApp";

    /**
     * Singleton reference.
     */
    private static BluetoothServerConnectionManager instance;

    /**
     * Local Bluetooth adapter
     */
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * The current connection state of the distant server
     */
    private final ProcessState processState;

    /**
     * The listener to which newly received decoded messages are sent
     */
    private final CopyOnWriteArrayList<MessageReceptionObserverInterface> messageReceptionListener;

    /**
     * Variable defining if the SPP profile will be used instead of our
     * SmartApp UUID one; should normally stay to false except for tests
     */
    private static boolean useSPP = false;

    /**
     * Handles the listening of new clients connecting to the smartphone SmartApp UUID
     */
    private AcceptThread acceptThread;

    /**
     * Handles the communication with the connected distant server
     */
    private ConnectedThread connectedThread;

    /**
     * This thread runs while listening for incoming connections. It behaves
     * like a server-side client. It runs until a connection is accepted
     * (or until cancelled).
     */
    private class AcceptThread extends Thread {
        // The local server socket
        private BluetoothServerSocket mmServerSocket = null;

        // The flag indicating if it is an expected exception or not
        private boolean isExpected = false;

        /**
         * The server socket is created in init rather than here, so a listen failure can be
         * reported as false before the thread starts.
         */
        public AcceptThread() {

        }

        /**
         * Initialize a server socket that we will use while listening.
         */
        public boolean init() {
            // useSPP is read at this moment, so it must be set before listenNewEntry runs.
            boolean success;
            UUID uid;

            try {
                if (useSPP) {
                    uid = SPP_UUID;
                } else {
                    uid = SMARTAPP_UUID;
                }

                Log.d("SmartApp:BluetoothServer", "AcceptThread : listen with UID=" + uid + " and APP_NAME =" + APP_NAME);

                // Clients must connect with the same UUID. On failure mmServerSocket stays null
                // and false is returned.
                mmServerSocket = BluetoothServerConnectionManager.this.bluetoothAdapter
                        .listenUsingRfcommWithServiceRecord(APP_NAME, uid);

                success = true;
            } catch (IOException e) {
                Log.w("BluetoothServerConnectionManager", "listen() failed");
                success = false;
            }
            return success;
        }

        /**
         * Loops until STATE_CONNECTED is set by connected() or the thread is interrupted. This means each
         * AcceptThread hands on at most one connection before closing its server socket.
         */
        @Override
        public void run() {
            BluetoothSocket socket;
            // Stops the server listening when an exception is thrown,
            // when this thread is stopped or once connected (STATE_CONNECTED)
            while ((BluetoothServerConnectionManager.this.processState
                    .getProcessState() != ProcessState.STATE_CONNECTED)
                    && !Thread.currentThread().isInterrupted()) {
                try {
                    Log.w("SmartApp:BluetoothServer", "mmServerSocket before accept");
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.w("SmartApp:BluetoothServer", "mmServerSocket.accept fails");
                    // Only an unrequested accept failure resets to STATE_DISCONNECTED and starts a fresh
                    // AcceptThread. When closeConnection caused the failure, the thread just ends.
                    if (!isExpected) {
                        Log.w("SmartApp:BluetoothServer", "mmServerSocket.accept failure not expected");
                        BluetoothServerConnectionManager.this.processState.setProcessState(ProcessState.STATE_DISCONNECTED);
                        listenNewEntry();
                    }
                    return;
                }

                // A socket accepted after closeConnection has been called is not handed to
                // connected().
                if (!isExpected) {
                    Log.w("SmartApp:BluetoothServer", "connected(socket)");
                    // If a connection was accepted, then start the connected
                    // thread.
                    BluetoothServerConnectionManager.this.connected(socket);
                }
            }

            // Closing the server socket once connected stops further clients from being accepted
            // while a connection is active.
            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                    mmServerSocket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * Call this from the main activity to shutdown the connection.
         */
        public void closeConnection() {
            // isExpected is set before the socket is closed. The IOException this raises in the
            // blocked accept then ends the thread without restarting listening. interrupt alone
            // does not unblock accept; closing the socket does.
            Log.w("BluetoothClientConnectionManager", "interrupt AcceptThread");
            isExpected = true;
            interrupt();
            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                    mmServerSocket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This thread runs during a connection with a remote distant server.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {

        private BluetoothSocket mmSocket;

        // The input and output streams of the socket
        private InputStream mmInStream;

        private OutputStream mmOutStream;

        /**
         * The flag indicating if it is an expected exception or not
         */
        private boolean isExpected;

        /**
         * Stream failures are only logged here, and the fields are left null.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;

            // Get the input and output streams using temp objects
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            isExpected = false;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("BluetoothClientConnectionManager",
                        "unable to get input or output " + mmSocket
                                + " socket during connection failure",
                        e);
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        @Override
        public void run() {
            Log.d("SmartApp:BluetoothServer", "ConnectedThread::run");

            // Keep listening to the InputStream while connected
            byte[] bufferHeader = new byte[4];
            int bytes;

            // A frame is a 4-byte header whose second short is the body length N, followed by N +
            // 1 body bytes. For example, N = 10 reads 11 body bytes and forwards a 15-byte
            // message.
            while (true) {
                try {
                    bytes = readFully(bufferHeader);
                    if (bytes == 4) {
                        Log.w("SmartApp:BluetoothServer", "ConnectedThread::run::bytes read");
                        // Hence extract the short length from the 4 bytes read from the socket
                        ByteBuffer byteBuffer = ByteBuffer.wrap(bufferHeader);
                        byteBuffer.order(MessageConstants.DEFAULT_BYTE_ORDER);

                        // Retrieve values
                        byteBuffer.getShort();
                        // The first header short is not used here but stays in the forwarded
                        // message.
                        short lengthMessage = byteBuffer.getShort();
                        // A negative length is skipped, because N + 1 would give an empty or
                        // negative array size.
                        if (lengthMessage < 0) {
                            Log.w("SmartApp:BluetoothServer", "ConnectedThread::run::invalid message length");
                            continue;
                        }

                        byte[] bufferBody = new byte[lengthMessage + SmartAppMessageInformation.CHECKSUM_SIZE];
                        bytes = readFully(bufferBody);
                        if (bytes == lengthMessage + SmartAppMessageInformation.CHECKSUM_SIZE) {
                            // Observers receive the header and body together as one array.
                            final byte[] message = new byte[4 + lengthMessage + SmartAppMessageInformation.CHECKSUM_SIZE];
                            System.arraycopy(bufferHeader, 0, message, 0, 4);
                            System.arraycopy(bufferBody, 0, message, 4, lengthMessage + SmartAppMessageInformation.CHECKSUM_SIZE);

                            for (MessageReceptionObserverInterface listener : BluetoothServerConnectionManager.this.messageReceptionListener) {
                                // The length passed is the block size plus N, not message.length.
                                listener.messageReceived(message, SmartAppMessageInformation.getBlockSize() + lengthMessage);
                            }
                        }

                    }
                } catch (IOException e) {
                    // An unrequested failure closes the streams and socket, records STATE_DISCONNECTED and goes
                    // back to listening. A requested one was recorded by closeConnection, as this
                    // read may fail after listening or a new connection has started. Either way,
                    // break ends this thread.
                    if (!isExpected) {
                        Log.w("SmartApp:BluetoothServer", "read loop not expected exception");
                        cancel();
                        BluetoothServerConnectionManager.this.processState.setProcessState(ProcessState.STATE_DISCONNECTED);
                        listenNewEntry();
                    } else {
                        Log.w("SmartApp:BluetoothServer", "read loop expected exception");
                    }
                    break;
                }
            }
        }

        /**
         * Fills the buffer, as a frame may arrive in several reads.
         *
         * @return the buffer's length, or -1 when the stream ends first
         */
        private int readFully(byte[] buffer) throws IOException {
            int bytes = 0;
            while (bytes < buffer.length) {
                int read = mmInStream.read(buffer, bytes, buffer.length - bytes);
                if (read < 0) {
                    return read;
                }
                bytes += read;
            }
            return bytes;
        }

        /**
         * Sends an encoded message to the distant server.
         */
        public boolean write(byte[] buffer) {
            // Failures are reported only through the returned flag. cancel() may clear the stream
            // on another thread: a closed link fails the write.
            OutputStream outStream = mmOutStream;
            boolean result = outStream != null;
            try {
                Log.e("SmartApp:BluetoothServer", "ConnectedThread :: write)");
                if (result) {
                    outStream.write(buffer);
                }
            } catch (IOException e) {
                Log.e("SmartApp:BluetoothServer", "ConnectedThread :: Exception during write", e);
                result = false;
            }
            return result;
        }

        /**
         * Locks the singleton, the same monitor held by the manager's synchronized methods. Each
         * close has its own try, so one failure does not skip the rest. Closing the socket makes
         * the blocked read in run throw.
         */
        public void cancel() {
            synchronized (BluetoothServerConnectionManager.instance) {
                // associated object to the current instance to exclude
                // concurrent calls to this
                // method
                try {
                    if (mmInStream != null) {
                        mmInStream.close();
                        mmInStream = null;
                    }
                } catch (IOException e) {
                    Log.e("BluetoothClientConnectionManager",
                            "close() of mmInStream failed", e);
                }

                try {
                    if (mmOutStream != null) {
                        mmOutStream.close();
                        mmOutStream = null;
                    }
                } catch (IOException e) {
                    Log.e("BluetoothClientConnectionManager",
                            "close() of mmOutStream failed", e);
                }

                try {
                    if (mmSocket != null) {
                        mmSocket.close();
                        mmSocket = null;
                    }
                } catch (IOException e) {
                    Log.e("BluetoothClientConnectionManager",
                            "close() of mmSocket failed", e);
                }

            }
        }

        /**
         * Call this from the main activity to shutdown the connection.
         */
        public void closeConnection() {
            Log.w("BluetoothClientConnectionManager", "interrupt ConnectedThread");
            // Set before cancel, so the read loop treats the resulting IOException as requested
            // and does not restart listening.
            isExpected = true;
            cancel();
            BluetoothServerConnectionManager.this.processState.setProcessState(ProcessState.STATE_DISCONNECTED);
        }

    }

    /**
     * Private constructor to prevent from creating of multiple instances and singleton pattern.
     */
    private BluetoothServerConnectionManager() {
        processState = ProcessState.getInstance();
        // Observers change on other threads while the connected thread walks the list.
        messageReceptionListener = new CopyOnWriteArrayList<>();
    }

    /**
     * Get and initialize the instance of the BluetoothServerConnectionManager singleton.
     *
     * @param useSPP Defines if profile SPP will be used instead of the
     *               SmartApp UUID one
     * @return The instance of the BluetoothServerConnectionManager singleton.
     */
    public static BluetoothServerConnectionManager getInstance(boolean useSPP) {
        // instance must be assigned before init(), because listenNewEntry works through the
        // instance field. On failure it is reset to null so a later call retries. The useSPP
        // argument only has effect on the call that creates the instance. An instance whose
        // threads stopConnection has stopped (Bluetooth off, protocol destroyed) is created again.
        if (instance == null || (instance.acceptThread == null && instance.connectedThread == null)) {
            instance = new BluetoothServerConnectionManager();
            useSPP(useSPP);
            if (!instance.init()) {
                instance = null;
            }
        }
        return instance;
    }

    /**
     * Get and initialize the instance of the BluetoothServerConnectionManager singleton.
     * This singleton instance will be initialized with the default UUID.
     *
     * @return The instance of the BluetoothServerConnectionManager singleton.
     * It may be null in case of failure.
     */
    public static BluetoothServerConnectionManager getInstance() {
        return getInstance(false);
    }

    /**
     * Start the Bluetooth comunication listening component, accept thread.
     *
     * @return True if the connection is well established, false otherwise
     */
    private boolean init() {
        boolean success = false;

        // Get the local device adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // getDefaultAdapter returns null on devices without Bluetooth; in that case false is
        // returned.
        if (bluetoothAdapter != null) {
            success = listenNewEntry();
        }

        return success;
    }

    /**
     * Makes this instance start to listen for a new communication.
     */
    private synchronized boolean listenNewEntry() {
        // Existing threads are stopped first, so at most one AcceptThread and no ConnectedThread
        // remain. STATE_LISTENING is set only when the server socket was created.
        boolean success;
        stopConnection();

        instance.acceptThread = new AcceptThread();
        success = instance.acceptThread.init();
        if (success) {
            // Start the accept thread to listen on a BluetoothServerSocket
            instance.acceptThread.start();

            processState.setProcessState(ProcessState.STATE_LISTENING);
        }
        return success;
    }

    /**
     * Start the Bluetooth communication manager.
     *
     * @param socket The BluetoothSocket on which the connection was made
     */
    public synchronized void connected(BluetoothSocket socket) {
        // If a connection was accepted, then start the connected thread.
        if (instance.connectedThread != null) {
            // An existing connection is replaced. closeConnection marks its exception as expected,
            // so the old read loop does not start listening again.
            Log.d("SmartApp:BluetoothServer", "connected() => connectedThread closeConnection");
            instance.connectedThread.closeConnection();
            instance.connectedThread = null;
        }

        // Start the connected thread
        instance.connectedThread = new ConnectedThread(socket);
        Log.d("SmartApp:BluetoothServer", "connected() => start connected Thread");
        instance.connectedThread.start();

        processState.setProcessState(ProcessState.STATE_CONNECTED);
    }

    /**
     * Write to the distant server in an unsynchronized manner.
     *
     * @param out The message to write
     * @see ConnectedThread#write(byte[])
     */
    public boolean write(byte[] out) {
        boolean result = false;
        ConnectedThread tempConnectedThread;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // Only the states from STATE_CONNECTED to SENDING_MESSAGE allow writing
            if (processState.getProcessState() != ProcessState.STATE_CONNECTED
                    && processState.getProcessState() != ProcessState.STATE_AUTHENTICATING
                    && processState.getProcessState() != ProcessState.STATE_AUTHENTICATED
                    && processState.getProcessState() != ProcessState.SENDING_MESSAGE) {
                return result;
            }
            // Only the reference is taken under the lock, so a slow write does not block
            // connected() or listenNewEntry().
            tempConnectedThread = instance.connectedThread;
        }

        if (tempConnectedThread != null) {
            result = tempConnectedThread.write(out);
        }
        return result;
    }

    @Override
    public void addObserver(MessageReceptionObserverInterface listener) {
        // Duplicates are kept, so a listener added twice receives each message twice. remove drops
        // one occurrence.
        messageReceptionListener.add(listener);
    }

    public void removeObserver(MessageReceptionObserverInterface listener) {
        messageReceptionListener.remove(listener);
    }

    /**
     * To use from outside of this class in order to use or not
     * the SPP profile instead of the smartapp UUID one.
     */
    public static void useSPP(boolean useSPP) {
        // Applies at the next AcceptThread.init, not to a socket already listening.
        BluetoothServerConnectionManager.useSPP = useSPP;
    }

    /**
     * To use from outside of this class in order to make
     * this instance starts to listen new communication
     */
    public static void reInitializeConnection() {
        Log.w("BluetoothServiceManager", "reInitializeConnection");
        // Requires getInstance to have succeeded first. This drops any current connection and
        // listens again.
        instance.init();
    }

    /**
     * To use from outside of this class in order to
     * terminate the communication
     */
    public static void stopConnection() {
        if (instance != null) {
            // Both threads are closed through closeConnection, so neither treats the closure as a
            // failure and restarts listening.
            if (instance.connectedThread != null) {
                Log.w("BluetoothServiceManager", "connectedThread closeConnection");
                instance.connectedThread.closeConnection();
                instance.connectedThread = null;
            }

            if (instance.acceptThread != null) {
                Log.w("BluetoothServiceManager", "acceptThread closeConnection");
                instance.acceptThread.closeConnection();
                instance.acceptThread = null;
            }
        }
    }
}
