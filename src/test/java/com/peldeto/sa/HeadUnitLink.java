package com.peldeto.sa;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;

import com.peldeto.sa.headunit.HeadUnit;
import com.peldeto.sa.protocol.ProtocolActivator;
import com.peldeto.sa.protocol.message.process.BluetoothServerConnectionManager;
import com.peldeto.sa.protocol.message.process.ProcessState;
import com.peldeto.sa.utils.PrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts SmartAppService as the app does, and links the head-unit stand-in
 * (stubs/com/peldeto/sa/headunit/HeadUnit) to its Bluetooth server through Robolectric's shadow server
 * socket. Tests using it call release() in their @After: the protocol and the database are singletons
 * that outlive a test.
 */
public final class HeadUnitLink {

    public static final String VIN = "VF3ABCDEFGH123456";

    /**
     * The links made since the last release(): the app's thread of each, and its car, kept so that a
     * collected car's writer thread ends no closed link of the app at a random time.
     */
    private static final List<Thread> links = new ArrayList<>();
    private static final List<HeadUnit> cars = new ArrayList<>();

    private HeadUnitLink() {
    }

    /** The VIN is entered, Bluetooth is on, and the service starts from the intent of the Application. */
    public static ServiceController<SmartAppService> startService(String vin) {
        release();
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setVin(app, vin);
        PrefUtils.setVinNotSet(app, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent start = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(SmartAppService.class, start).create().startCommand(0, 1);
    }

    /** A car with this VIN connects to the listening server; it has not authenticated yet. */
    public static HeadUnit connect(String vin) throws InterruptedException {
        BluetoothServerSocket server = null;
        for (int i = 0; i < 500 && server == null; i++) {
            Object manager = ReflectionHelpers.getStaticField(BluetoothServerConnectionManager.class, "instance");
            Object accept = manager == null ? null : ReflectionHelpers.getField(manager, "acceptThread");
            if (accept != null && ProcessState.getInstance().getProcessState() == ProcessState.STATE_LISTENING) {
                server = ReflectionHelpers.getField(accept, "mmServerSocket");
            }
            if (server == null) {
                Thread.sleep(10);
            }
        }
        if (server == null) {
            throw new IllegalStateException("the app does not listen");
        }
        BluetoothSocket socket = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC"));
        for (int i = 0; i < 500 && ProcessState.getInstance().getProcessState() != ProcessState.STATE_CONNECTED; i++) {
            Thread.sleep(10);
        }
        links.add(ReflectionHelpers.getField(ReflectionHelpers.getStaticField(BluetoothServerConnectionManager.class, "instance"), "connectedThread"));
        ShadowBluetoothSocket link = shadowOf(socket);
        HeadUnit car = new HeadUnit(vin, link.getOutputStreamSink(), link.getInputStreamFeeder());
        cars.add(car);
        return car;
    }

    /** @return true once the AsyncTasks started so far have ended, false after ten seconds */
    public static boolean awaitTasks() {
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        try {
            return tasksDone.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the test's AsyncTasks end, stops the protocol and ends its links, and forgets the database of the test. */
    public static void release() {
        awaitTasks();
        ProtocolActivator.destroyProtocol();
        // Closing Robolectric's socket streams does not wake the app's read as a real socket does:
        // left blocked, a link's thread would end in a later test, when its car is collected, and
        // act on the shared protocol state there. Interrupted, its read fails now.
        for (Thread link : links) {
            link.interrupt();
            try {
                link.join(10000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (link.isAlive()) {
                throw new IllegalStateException("a link of the app does not end");
            }
        }
        links.clear();
        cars.clear();
        ProcessState.getInstance().setProcessState(ProcessState.STATE_DISCONNECTED);
        TestApp.reset();
    }
}
