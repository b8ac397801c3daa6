/*
 * Stand-in for the IDTech UniMag SDK's reader profile: what auto-config finds for a phone and
 * connectWithProfile uses, known here by its model number. ProfileDatabase stores and reloads it.
 */
package IDTech.MSR.XMLManager;

public class StructConfigParameters {

    private String modelNumber = "";

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }
}
