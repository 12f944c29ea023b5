package com.alvotec.amf;

import java.io.IOException;

/**
 * Holds a long, double or boolean. Type 0, 1 or 2 records which constructor ran, and the numeric
 * fields are filled from it, so asLong and asDouble work for every kind.
 */
public class AmfScalar extends AmfValue implements Comparable<Object> {
    private int type;
    private long longValue;
    private boolean boolValue;
    private double doubleValue;

    public AmfScalar(long longValue) {
        this.longValue = longValue;
        this.doubleValue = longValue;
        this.type = 0;
    }

    public AmfScalar(double doubleValue) {
        this.doubleValue = doubleValue;
        // The cast truncates toward zero, so 2.9 stores 2 and -2.9 stores -2.
        this.longValue = ((long) doubleValue);
        this.type = 1;
    }

    public AmfScalar(boolean boolValue) {
        this.boolValue = boolValue;
        this.longValue = (boolValue ? 1 : 0);
        this.doubleValue = this.longValue;
        this.type = 2;
    }

    public int getType() { return this.type; }

    @Override
    void writeTo(AmfWriter writer) throws IOException {
        switch (getType()) {
            case 0:
                // Non-negative longs use the narrowest width: 200 writes marker 16 plus 1 byte,
                // 300 writes 17 plus 2 bytes, and 70000 writes 18 plus 4 bytes. Any negative value
                // always takes marker 19 and 8 bytes.
                if ((asLong() < 0L) || (asLong() > 255L)) {
                    if ((asLong() < 0L) || (asLong() > 65535L)) {
                        if ((asLong() < 0L) || (asLong() > 4294967295L)) {
                            writer.writeByte(19);
                            writer.writeLong(asLong(), 8);
                        } else {
                            writer.writeByte(18);
                            writer.writeLong(asLong(), 4);
                        }
                    } else {
                        writer.writeByte(17);
                        writer.writeLong(asLong(), 2);
                    }
                } else {
                    writer.writeByte(16);
                    writer.writeLong(asLong(), 1);
                }
                break;
            case 1:
                writer.writeByte(35);
                writer.writeDouble(asDouble());
                break;
            case 2:
                writer.writeByte(asBoolean() ? 9 : 8);
        }
    }

    public boolean asBoolean() {
        if (this.type == 2) {
            return this.boolValue;
        }
        // For a double this tests the truncated long, so 0.5 reads as false.
        return this.longValue != 0L;
    }

    public long asLong() {
        return this.longValue;
    }

    @Override
    public int compareTo(Object o) {
        double v1 = asDouble();
        double v2;
        if ((o instanceof AmfScalar)) {
            v2 = ((AmfScalar)o).asDouble();
            return v1 < v2 ? -1 : v1 == v2 ? 0 : 1;
        }
        if ((o instanceof Number)) {
            v2 = ((Number)o).doubleValue();
            return v1 < v2 ? -1 : v1 == v2 ? 0 : 1;
        }
        return -1;
    }

    public double asDouble() {
        return this.doubleValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AmfScalar))
            return false;
        AmfScalar value = (AmfScalar)obj;
        // The kind is part of equality, so 1L and 1.0 are unequal even though compareTo returns 0
        // for them.
        return (this.type == value.type) && (this.longValue == value.longValue) && (this.doubleValue == value.doubleValue) && (this.boolValue == value.boolValue);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash = 37 * hash + this.type;
        hash = 37 * hash + (int)(this.longValue ^ this.longValue >>> 32);
        hash = 37 * hash + (int)(Double.doubleToLongBits(this.doubleValue) ^ Double.doubleToLongBits(this.doubleValue) >>> 32);
        hash = 37 * hash + (asBoolean() ? 1 : 0);
        return hash;
    }

    @Override
    public String toString() {
        String strValue;
        switch (this.type) {
            case 0:
                strValue = String.valueOf(asLong());
                break;
            case 1:
                strValue = String.valueOf(asDouble());
                break;
            case 2:
                strValue = String.valueOf(asBoolean());
                break;
            default:
                strValue = super.toString();
        }
        return strValue;
    }
}
