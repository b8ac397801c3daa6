/*
 * Stand-in for the IDTech UniMag SDK's reader profile: the audio settings that auto-config finds
 * for a phone and that connectWithProfile uses. A plain holder; ProfileDatabase stores and
 * reloads it.
 */
package IDTech.MSR.XMLManager;

public class StructConfigParameters {

    private String modelNumber = "";
    private int frequenceInput;
    private int frequenceOutput;
    private int baudRate;
    private short highThreshold;
    private short lowThreshold;
    private byte powerupWhenSwipe;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public int getFrequenceInput() {
        return frequenceInput;
    }

    public void setFrequenceInput(int frequenceInput) {
        this.frequenceInput = frequenceInput;
    }

    public int getFrequenceOutput() {
        return frequenceOutput;
    }

    public void setFrequenceOutput(int frequenceOutput) {
        this.frequenceOutput = frequenceOutput;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public short getHighThreshold() {
        return highThreshold;
    }

    public void setHighThreshold(short highThreshold) {
        this.highThreshold = highThreshold;
    }

    public short getLowThreshold() {
        return lowThreshold;
    }

    public void setLowThreshold(short lowThreshold) {
        this.lowThreshold = lowThreshold;
    }

    public byte getPowerupWhenSwipe() {
        return powerupWhenSwipe;
    }

    public void setPowerupWhenSwipe(byte powerupWhenSwipe) {
        this.powerupWhenSwipe = powerupWhenSwipe;
    }
}
