/*
 * Parses, compares and prints three-part firmware version numbers; in comparisons only the masked
 * bits of the major part count.
 */
package com.w2.libraries.chrome.update;

import com.w2.libraries.chrome.flurry.WWFlurry;
import com.w2.logging.LoggingHelper;

public class FirmwareVersion {

    private static final String TAG = "FirmwareVersion";
    private static final int MAJOR_VERSION_MASK = 0x3f;
    private int mMajor;
    private int mMinor;
    private int mSubMinor;

    public static FirmwareVersion fromString(String buildVersion) {

        // split runs outside the try, so a null string throws NullPointerException instead of
        // returning null.
        String[] components = buildVersion.split("\\.");

        FirmwareVersion version = null;
        try {
            int major = Integer.parseInt(components[0]);
            int minor = Integer.parseInt(components[1]);
            int subMinor = Integer.parseInt(components[2]);

            version = new FirmwareVersion(major, minor, subMinor);
        } catch (Exception e) {
            WWFlurry.onError("APIException", String.format("Illegal version string %s", buildVersion), e);
            LoggingHelper.w(TAG, "Illegal version string %s", buildVersion);
        }

        return version;
    }

    public FirmwareVersion(int pMajor, int pMinor, int pSubMinor) {
        mMajor = pMajor;
        mMinor = pMinor;
        mSubMinor = pSubMinor;
    }

    /**
     * Compares the masked major part, then minor, then sub-minor, in that order. For 2.1.0 against
     * 2.0.9 the majors tie, minor 1 > 0 skips the inner test, and the result stays true.
     */
    public boolean laterVersionThan(FirmwareVersion version) {
        // Equal versions are not later.

        boolean later = true;

        // Both majors are masked first, so 64.0.0 and 0.0.0 tie on major, since 64 & 0x3f is 0.
        if ((mMajor & MAJOR_VERSION_MASK) <= (version.mMajor & MAJOR_VERSION_MASK)) {

            if ((mMajor & MAJOR_VERSION_MASK) < (version.mMajor & MAJOR_VERSION_MASK)) {

                // this major version is lower than the other's major version
                later = false;

            } else {
                if (mMinor <= version.mMinor) {

                    if (mMinor < version.mMinor) {

                        // same major version, this minor version is lower
                        later = false;

                    } else if (mSubMinor <= version.mSubMinor) {

                        // same major and minor version, this sub-minor version
                        // is not higher
                        later = false;

                    }
                }
            }
        }

        return later;
    }

    /**
     * Returns 1, -1 or 0. It gives 0 when neither side is later, including versions whose majors
     * differ only in bits outside the mask.
     */
    public int compareTo(FirmwareVersion other) {
        int toReturn = 0;

        if (this.laterVersionThan(other)) {
            toReturn = 1;
        } else if (other.laterVersionThan(this)) {
            toReturn = -1;
        }

        return toReturn;
    }

    @Override
    public String toString() {
        // Prints the full unmasked major part.
        return String.format("%d.%d.%d", mMajor, mMinor, mSubMinor);
    }
}
