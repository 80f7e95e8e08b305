/*
 * Stores one extended-log entry as a flag byte plus its 10-bit value split into a low byte and a
 * 2-bit high part; value 1023 gives lsb 0xFF and msb 3.
 */
package com.calrevia.smart.device;

public class ECUExtendedLogEntry {
    public final byte flag;
    public final byte lsb;
    public final byte msb;

    public ECUExtendedLogEntry(int flag, int data) {
        this.flag = (byte)flag;
        this.lsb = (byte) (data & 0xFF);
        this.msb = (byte)((data>>8) & 0x03);
    }

    public ECUExtendedLogEntry(byte flag, byte msb, byte lsb) {
        this.flag = flag;
        this.lsb = lsb;
        this.msb = msb;
    }
} // ECUExtendedLogEntry
