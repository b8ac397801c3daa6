/*
 * Stand-in for the IDTech UniMag SDK's firmware tool listener: the three callbacks IdTechReader
 * overrides. The stand-in tool never updates firmware, so nothing reports to it.
 */
package IDTech.MSR.uniMag.UniMagTools;

public interface uniMagReaderToolsMsg {

    void onReceiveMsgChallengeResult(int result, byte[] data);

    void onReceiveMsgUpdateFirmwareProgress(int percent);

    void onReceiveMsgUpdateFirmwareResult(int result);
}
