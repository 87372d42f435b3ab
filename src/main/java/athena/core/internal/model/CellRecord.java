/*
 * A mutable value type for one cell tower: operator codes, cell ids, signal level and whether the
 * device is registered to it. Two records are equal only when all six fields match.
 */
package athena.core.internal.model;

import java.util.Objects;

/**
 * One cell tower seen by the device.
 */
public class CellRecord {
    public String mcc;
    public String mnc;
    public int cid;
    public int lac;
    public int asuLevel;
    public boolean registered;

    public CellRecord(String mcc, String mnc, int cid, int lac, int asuLevel, boolean registered) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.cid = cid;
        this.lac = lac;
        this.asuLevel = asuLevel;
        this.registered = registered;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CellRecord)) return false;
        CellRecord that = (CellRecord) o;
        return cid == that.cid && lac == that.lac && asuLevel == that.asuLevel
                && registered == that.registered && Objects.equals(mcc, that.mcc) && Objects.equals(mnc, that.mnc);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal records hash alike; the mcc
        // and mnc Strings may be null on both sides.
        return Objects.hash(mcc, mnc, cid, lac, asuLevel, registered);
    }
}
