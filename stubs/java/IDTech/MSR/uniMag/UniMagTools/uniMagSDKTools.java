/*
 * Stand-in for the IDTech UniMag SDK's firmware tool: IdTechReader wires it to its reader both
 * ways. Firmware updates are not part of the stand-in, so its listener is never called.
 */
package IDTech.MSR.uniMag.UniMagTools;

import android.content.Context;

import IDTech.MSR.uniMag.uniMagReader;

public class uniMagSDKTools {

    public uniMagSDKTools(uniMagReaderToolsMsg callback, Context context) {
    }

    public void setUniMagReader(uniMagReader reader) {
    }

    public SDKToolProxy getSDKToolProxy() {
        return new SDKToolProxy();
    }
}
