// Stand-in for MTSCRA of the MagTek card reader SDK (com.magtek.mobile.android.mtlib), which no
// registry here serves: a magnetic card reader on the audio jack. Own small design, from the app's
// calls. No reader is attached until a test attaches a simulated one:
//   MTSCRA.attachSimulatedReader()      a reader is plugged in; openDevice() then connects
//   MTSCRA.simulateSwipe(cardData)      a card is swiped through it
//   MTSCRA.detachSimulatedReader()      the reader is unplugged
package com.magtek.mobile.android.mtlib;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * A card reader device. It reports to the app through the Handler given to it, on that handler's
 * looper: EVENT_CONNECTION with arg1 CONNECTED or DISCONNECTED, and EVENT_CARD_DATA with the card
 * data bytes as obj.
 */
public class MTSCRA {
    public static final int EVENT_CONNECTION = 1;
    public static final int EVENT_CARD_DATA = 2;

    public static final int DISCONNECTED = 0;
    public static final int CONNECTED = 1;

    private static boolean readerAttached;
    /**
     * The devices opened while the reader was attached.
     */
    private static final List<MTSCRA> connectedDevices = new ArrayList<>();

    private final Handler handler;

    public MTSCRA(Handler handler) {
        this.handler = handler;
    }

    /**
     * Connects to the attached reader and reports CONNECTED; without a reader, reports
     * DISCONNECTED.
     */
    public void openDevice() {
        synchronized (MTSCRA.class) {
            if (readerAttached && !connectedDevices.contains(this)) {
                connectedDevices.add(this);
            }
            handler.obtainMessage(EVENT_CONNECTION, readerAttached ? CONNECTED : DISCONNECTED, 0).sendToTarget();
        }
    }

    /**
     * Disconnects without reporting it: the app asked for it.
     */
    public void closeDevice() {
        synchronized (MTSCRA.class) {
            connectedDevices.remove(this);
        }
    }

    public boolean isDeviceConnected() {
        synchronized (MTSCRA.class) {
            return connectedDevices.contains(this);
        }
    }

    /**
     * Plugs a simulated reader in. Devices find it when they are opened.
     */
    public static synchronized void attachSimulatedReader() {
        readerAttached = true;
    }

    /**
     * Unplugs the simulated reader: each connected device reports DISCONNECTED.
     */
    public static synchronized void detachSimulatedReader() {
        readerAttached = false;
        for (MTSCRA device : connectedDevices) {
            device.handler.obtainMessage(EVENT_CONNECTION, DISCONNECTED, 0).sendToTarget();
        }
        connectedDevices.clear();
    }

    /**
     * Swipes a card through the simulated reader: each connected device reports the card data.
     * False when no device is connected.
     */
    public static synchronized boolean simulateSwipe(byte[] cardData) {
        for (MTSCRA device : connectedDevices) {
            device.handler.obtainMessage(EVENT_CARD_DATA, cardData.clone()).sendToTarget();
        }
        return !connectedDevices.isEmpty();
    }
}
