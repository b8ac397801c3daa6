/*
 * Stand-in for the IDTech UniMag SDK's helper class: only the number formatting that IdTechReader
 * uses in its auto-config progress log.
 */
package IDTech.MSR.uniMag;

import java.util.Locale;

public class Common {

    /** The value as text with three decimals, e.g. 0.5 gives "0.500". */
    public static String getDoubleValue(double value) {
        return String.format(Locale.US, "%.3f", value);
    }
}
