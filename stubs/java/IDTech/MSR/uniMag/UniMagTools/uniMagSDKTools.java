/*
 * Stand-in for the IDTech UniMag SDK's firmware tool: IdTechReader wires it to its reader both
 * ways. Firmware updates are not part of the stand-in, so its listener is never called.
 */
package IDTech.MSR.uniMag.UniMagTools;

import android.content.Context;

import IDTech.MSR.uniMag.uniMagReader;

public class uniMagSDKTools {

    private final uniMagReaderToolsMsg callback;
    private final Context context;
    private uniMagReader reader;

    public uniMagSDKTools(uniMagReaderToolsMsg callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public void setUniMagReader(uniMagReader reader) {
        this.reader = reader;
    }

    public SDKToolProxy getSDKToolProxy() {
        return new SDKToolProxy(this);
    }
}
