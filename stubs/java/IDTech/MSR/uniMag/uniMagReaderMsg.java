/*
 * Stand-in for the IDTech UniMag SDK's reader listener: the callbacks a uniMagReader reports to
 * (those IdTechReader overrides). uniMagReader delivers them on the main looper.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {

    /** Asked before the reader does something that needs the user's leave; true grants it. */
    boolean getUserGrant(int type, String message);

    void onReceiveMsgAutoConfigProgress(int percent);

    void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

    void onReceiveMsgToConnect();

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgProcessingCardData();

    void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

    void onReceiveMsgToCalibrateReader();

    void onReceiveMsgCommandResult(int commandID, byte[] result);

    void onReceiveMsgFailureInfo(int index, String message);

    void onReceiveMsgSDCardDFailed(String message);

    void onReceiveMsgTimeout(String timeoutMessage);
}
