/*
 * Stand-in for the IDTech UniMag SDK's reader class: the audio-jack card reader that IdTechReader
 * drives. No reader is attached until a test attaches a simulated one:
 *   uniMagReader.attachSimulatedReader(profile)  a reader is plugged in; auto-config finds profile
 *   uniMagReader.simulateSwipe(cardData)         a card is swiped through it
 *   uniMagReader.detachSimulatedReader()         the reader is unplugged
 * Callbacks reach the uniMagReaderMsg on the main looper (calls may come from any thread), and only
 * while the reader listens: from registerListen() until unregisterListen() or release().
 */
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.UniMagTools.SDKToolProxy;

public class uniMagReader {

    public enum ReaderType {
        SHUTTLE
    }

    private static final String TAG = "uniMagReader";

    /** Guards the simulated device and every reader's state. */
    private static final Object LOCK = new Object();
    /** The profile of the attached simulated reader; null while none is attached. */
    private static StructConfigParameters attachedProfile = null;
    private static final List<uniMagReader> listeningReaders = new ArrayList<>();

    private final uniMagReaderMsg callback;
    private boolean verboseLogging = false;
    private boolean released = false;
    private boolean connected = false;
    private boolean swipeArmed = false;
    private String xmlFileNameWithPath = null;

    public uniMagReader(uniMagReaderMsg callback, Context context, ReaderType readerType) {
        this.callback = callback;
    }

    public void setVerboseLoggingEnable(boolean enable) {
        verboseLogging = enable;
    }

    public void registerListen() {
        synchronized (LOCK) {
            if (!released && !listeningReaders.contains(this))
                listeningReaders.add(this);
        }
    }

    public void unregisterListen() {
        synchronized (LOCK) {
            listeningReaders.remove(this);
        }
    }

    /** Disconnects without a report and stops listening for good. */
    public void release() {
        synchronized (LOCK) {
            released = true;
            connected = false;
            swipeArmed = false;
            listeningReaders.remove(this);
        }
        log("released");
    }

    public void setXMLFileNameWithPath(String fileNameWithPath) {
        xmlFileNameWithPath = fileNameWithPath;
    }

    /** True when the configuration file set before exists. The argument is not used here. */
    public boolean loadingConfigurationXMLFile(boolean update) {
        boolean loaded = xmlFileNameWithPath != null && new File(xmlFileNameWithPath).isFile();
        log("configuration file " + xmlFileNameWithPath + (loaded ? " loaded" : " not found"));
        return loaded;
    }

    public void setSDKToolProxy(SDKToolProxy proxy) {
    }

    /**
     * Searches for a profile that works with the attached reader. Reports progress and then the
     * profile found, or a timeout when no reader is attached. The arguments are not used here.
     */
    public boolean startAutoConfig(String xmlFileNameWithPath, boolean useXmlProfiles) {
        final StructConfigParameters found;
        synchronized (LOCK) {
            if (released)
                return false;
            found = attachedProfile;
        }
        if (found == null) {
            log("auto config: no reader");
            deliver(new Runnable() {
                public void run() {
                    callback.onReceiveMsgTimeout("Auto config timeout: no reader detected.");
                }
            });
        } else {
            log("auto config: profile " + found.getModelNumber());
            deliver(new Runnable() {
                public void run() {
                    callback.onReceiveMsgAutoConfigProgress(100);
                    callback.onReceiveMsgAutoConfigProgress(100, 1.0, found.getModelNumber());
                    callback.onReceiveMsgAutoConfigCompleted(found);
                }
            });
        }
        return true;
    }

    /** Powers up the attached reader with the profile; a timeout when no reader is attached. */
    public void connectWithProfile(StructConfigParameters profile) {
        boolean readerAttached;
        synchronized (LOCK) {
            if (released)
                return;
            readerAttached = attachedProfile != null;
            connected = readerAttached;
            swipeArmed = false;
        }
        if (readerAttached) {
            log("connect with profile " + profile.getModelNumber());
            deliver(new Runnable() {
                public void run() {
                    callback.onReceiveMsgToConnect();
                    callback.onReceiveMsgConnected();
                }
            });
        } else {
            log("connect: no reader");
            deliver(new Runnable() {
                public void run() {
                    callback.onReceiveMsgTimeout("Connect timeout: no reader detected.");
                }
            });
        }
    }

    /** Arms the connected reader for one swipe; false when it is not connected. */
    public boolean startSwipeCard() {
        boolean newlyArmed;
        synchronized (LOCK) {
            if (!connected)
                return false;
            newlyArmed = !swipeArmed;
            swipeArmed = true;
        }
        if (newlyArmed) {
            log("waiting for a swipe");
            deliver(new Runnable() {
                public void run() {
                    callback.onReceiveMsgToSwipeCard();
                }
            });
        }
        return true;
    }

    public void stopSwipeCard() {
        synchronized (LOCK) {
            swipeArmed = false;
        }
    }

    /** Test API: plugs in a simulated reader; auto-config on any reader finds this profile. */
    public static void attachSimulatedReader(StructConfigParameters profile) {
        synchronized (LOCK) {
            attachedProfile = profile;
        }
    }

    /** Test API: unplugs the simulated reader; connected readers report a disconnect. */
    public static void detachSimulatedReader() {
        List<uniMagReader> disconnected = new ArrayList<>();
        synchronized (LOCK) {
            attachedProfile = null;
            for (uniMagReader reader : listeningReaders) {
                if (reader.connected) {
                    reader.connected = false;
                    reader.swipeArmed = false;
                    disconnected.add(reader);
                }
            }
        }
        for (final uniMagReader reader : disconnected) {
            reader.deliver(new Runnable() {
                public void run() {
                    reader.callback.onReceiveMsgDisconnected();
                }
            });
        }
    }

    /**
     * Test API: swipes a card through the simulated reader. Each listening reader armed by
     * startSwipeCard gets the data once (and is disarmed); false when no reader was armed.
     */
    public static boolean simulateSwipe(byte[] cardData) {
        final byte[] data = cardData.clone();
        List<uniMagReader> armed = new ArrayList<>();
        synchronized (LOCK) {
            if (attachedProfile == null)
                return false;
            for (uniMagReader reader : listeningReaders) {
                if (reader.connected && reader.swipeArmed) {
                    reader.swipeArmed = false;
                    armed.add(reader);
                }
            }
        }
        for (final uniMagReader reader : armed) {
            reader.deliver(new Runnable() {
                public void run() {
                    reader.callback.onReceiveMsgCardData((byte) 0, data.clone());
                }
            });
        }
        return !armed.isEmpty();
    }

    /** Posts a report to the main looper; it is dropped if the reader stopped listening meanwhile. */
    private void deliver(final Runnable report) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                boolean listening;
                synchronized (LOCK) {
                    listening = listeningReaders.contains(uniMagReader.this);
                }
                if (listening)
                    report.run();
            }
        });
    }

    private void log(String message) {
        if (verboseLogging)
            Log.d(TAG, message);
    }
}
