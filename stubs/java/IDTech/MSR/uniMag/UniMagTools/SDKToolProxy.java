/*
 * Stand-in for the IDTech UniMag SDK's link from a reader to its firmware tool: what
 * uniMagSDKTools.getSDKToolProxy() hands to uniMagReader.setSDKToolProxy().
 */
package IDTech.MSR.uniMag.UniMagTools;

public class SDKToolProxy {
}
