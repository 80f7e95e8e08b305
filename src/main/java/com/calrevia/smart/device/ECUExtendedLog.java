/*
 * Decodes chunks of a device's extended log into per-signal sample series and writes them to the
 * parent event's database row. parseAndAppendInformation can be called repeatedly. Each call
 * appends every 2-byte entry to logData and routes sample entries into one of three LogMap slot
 * series, while timestamp entries move a series' slot cursor forward. saveToDB then serializes
 * each series with LogMap.toArray, the raw entries as 3-byte triples, and an average flow, and
 * updates the events row keyed by the parent event's composite id. Parsing, the serializers and
 * saveToDB are synchronized on the instance, so a save does not interleave with a parse.
 */
package com.calrevia.smart.device;

import android.content.ContentValues;
import android.util.Log;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.events.Event;
import com.calrevia.smart.events.EventsManager;

import java.util.ArrayList;
import java.util.TreeMap;

public class ECUExtendedLog {

    private static String CLASS_NAME = ECUExtendedLog.class.getName();

    /**
     * Id flags come from the upper 6 bits of an entry, so every flag read lies in 0..63.
     */
    private static final int ID_FLAG_TIMESTAMP_MSB = 63;
    private static final int ID_FLAG_TIMESTAMP_LSB = 62;
    private static final int ID_FLAG_ASSERT_MSB = 61;
    private static final int ID_FLAG_ASSERT_LSB = 60;
    private static final int ID_FLAG_BATTERY_MSB = 59;
    private static final int ID_FLAG_BATTERY_LSB = 58;
    private static final int ID_FLAG_WATERFLOW_AT_1Hz = 0;
    private static final int ID_FLAG_WATERFLOW_AT_10Hz = 1;
    private static final int ID_FLAG_BALLOON_PRESSURE_AT_10Hz = 2;
    private static final int ID_FLAG_BALLOON_PRESSURE_AT_1Hz = 3;

    /**
     * Holds every parsed entry in arrival order, including timestamps and flags with no case in
     * the switch; getLogDataForServer serializes it.
     */
    private final ArrayList<ECUExtendedLogEntry> logData = new ArrayList<ECUExtendedLogEntry>();
    /**
     * Water flow at 1 Hz and at 10 Hz share this one series of 10 slots per second.
     */
    private LogMap waterFlowMap = new LogMap(10);
    private LogMap balloonPressureMap10Hz = new LogMap(10);
    private LogMap balloonPressureMap1Hz = new LogMap(1);
    /**
     * Counts entries, not bytes, summed over all parse calls.
     */
    private int total_log_size = 0;
    private int current_timestamp = 0;
    private Event parentEvent;

    private ECUExtendedLog() {
    }

    public ECUExtendedLog(Event parentEvent) {
        this();
        this.parentEvent = parentEvent;
    }//ECUExtendedLog

    /**
     * Reads size entries of 2 bytes each starting at offset, so log must hold at least offset + 2
     * * size bytes.
     */
    public synchronized void parseAndAppendInformation(byte[] log, int offset, int size) {
        // Both flags restart at -1 on every call, so a timestamp is paired with its MSB half, or
        // applied to a series, only when the following entry is in the same buffer.
        int current_id_flag = -1;
        int previous_id_flag = -1;

        for (int i = 0; i < size; i++) {
            int entry_offset = offset + i * 2;
            // Each entry is two bytes: the upper 6 bits hold the id flag, the lower 10 bits the value
            current_id_flag = (log[entry_offset + 1] & 0xFC) >> 2;
            // The 0x3FF mask limits data to 0..1023. For the flag, a byte 0xF9 at entry_offset + 1
            // gives (0xF8 >> 2) = 62, a timestamp LSB entry.
            Integer data = ((int) SynchronizeActivity.getNumberFromBytesInBuffer(log, entry_offset, 2, true)) & 0x3FF;

            // Added before the switch so that logData keeps every entry, whatever its flag.
            logData.add(new ECUExtendedLogEntry(current_id_flag, data.intValue()));

            switch (current_id_flag) {
                // The timestamp arrives as two 10-bit halves; an LSB entry starts a new value.
                case ID_FLAG_TIMESTAMP_LSB:
                    current_timestamp = data.intValue();
                    break;

                // Combines with a directly preceding LSB, e.g. LSB 5 then MSB 2 gives 5 + (2 <<
                // 10) = 2053. An MSB with no LSB before it replaces the whole value, leaving the
                // low 10 bits 0.
                case ID_FLAG_TIMESTAMP_MSB:
                    if (previous_id_flag == ID_FLAG_TIMESTAMP_LSB)
                        current_timestamp += data.intValue() << 10;
                    else
                        current_timestamp = (data.intValue() << 10);
                    break;

                // A sample right after a timestamp entry first moves the series cursor there. The
                // 1 Hz value is written into 10 consecutive slots so it lines up with 10 Hz
                // samples in the same series.
                case ID_FLAG_WATERFLOW_AT_1Hz:
                    if (previous_id_flag == ID_FLAG_TIMESTAMP_LSB || previous_id_flag == ID_FLAG_TIMESTAMP_MSB)
                        waterFlowMap.setTimestamp(current_timestamp);
                    for (int z = 0; z < 10; z++)
                        waterFlowMap.put(data.intValue());
                    break;

                // One slot per sample; each put advances the cursor by one slot.
                case ID_FLAG_WATERFLOW_AT_10Hz:
                    if (previous_id_flag == ID_FLAG_TIMESTAMP_LSB || previous_id_flag == ID_FLAG_TIMESTAMP_MSB)
                        waterFlowMap.setTimestamp(current_timestamp);
                    waterFlowMap.put(data.intValue());
                    break;

                case ID_FLAG_BALLOON_PRESSURE_AT_10Hz:
                    if (previous_id_flag == ID_FLAG_TIMESTAMP_LSB || previous_id_flag == ID_FLAG_TIMESTAMP_MSB)
                        balloonPressureMap10Hz.setTimestamp(current_timestamp);
                    balloonPressureMap10Hz.put(data.intValue());
                    break;

                case ID_FLAG_BALLOON_PRESSURE_AT_1Hz:
                    if (previous_id_flag == ID_FLAG_TIMESTAMP_LSB || previous_id_flag == ID_FLAG_TIMESTAMP_MSB)
                        balloonPressureMap1Hz.setTimestamp(current_timestamp);
                    balloonPressureMap1Hz.put(data.intValue());
                    break;

                // Other flags are kept in logData only, but they still become previous_id_flag, so
                // a sample after one of them does not pick up the timestamp.
                default:
                    Log.w(CLASS_NAME, "Unknown id_flag received: " + current_id_flag);
                    break;
            }//switch

            previous_id_flag = current_id_flag;
        }//for

        total_log_size += size;
    }//parseAndAppendInformation

    /**
     * Returns null if no sample was ever put into this series (see LogMap.toArray).
     */
    synchronized private byte[] getWaterFlowForServer() {
        return waterFlowMap.toArray();
    }//getWaterFlowForServer

    synchronized private byte[] getBalloonPressureForServer() {
        return balloonPressureMap10Hz.toArray();
    }//getBalloonPressureForServer

    synchronized private byte[] getBalloonPressure1HzForServer() {
        return balloonPressureMap1Hz.toArray();
    }//getBalloonPressure1HzForServer

    /**
     * Packs each entry as flag, msb, lsb, 3 bytes per entry in arrival order; two entries give a
     * 6-byte array.
     */
    synchronized private byte[] getLogDataForServer() {
        final byte[] result = new byte[logData.size() * 3];
        for (int i = 0; i < logData.size(); i++) {
            result[i * 3] = logData.get(i).flag;
            result[i * 3 + 1] = logData.get(i).msb;
            result[i * 3 + 2] = logData.get(i).lsb;
        }
        return result;
    }//getLogDataForServer

    synchronized public int getParsedLogSize() {
        return this.total_log_size;
    }//getParsedLogSize

    /**
     * Overwrites the signal columns of the events row whose compositeId equals the parent event's,
     * and sets changed to 1. parentEvent must be set, and only the public constructor sets it.
     */
    synchronized public void saveToDB(DataManager dataMgr, String ecuVersion) {
        String strWhere = "compositeId = ?";
        final String[] whereArgs = new String[]{this.parentEvent.getCompositeId()};

        final byte[] waterFlow = getWaterFlowForServer();

        ContentValues args = new ContentValues();
        args.put(EventsManager.EventKey.waterFlow.toString(), waterFlow);
        // averageFlowRate is put only when there is flow data, so otherwise the update leaves that
        // column as it was. The other columns are always written, a null array included.
        if (waterFlow != null && waterFlow.length>0) {
            args.put(EventsManager.EventKey.averageFlowRate.toString(), calculateAverageWaterFlowFromExtendedLog(waterFlow));
        }//if
        args.put(EventsManager.EventKey.balloonPressure.toString(), getBalloonPressureForServer());
        args.put(EventsManager.EventKey.balloonPressure1Hz.toString(), getBalloonPressure1HzForServer());
        args.put(EventsManager.EventKey.changed.toString(), 1);
        args.put(EventsManager.EventKey.ecuVersion.toString(), ecuVersion);
        args.put(EventsManager.EventKey.logData.toString(), getLogDataForServer());

        dataMgr.update(dataMgr.getDbHelper().getDb(), "events", args, strWhere, whereArgs);

    }

    /**
     * Sorted map from slot index to sample, where slot index = seconds × frequency and timestamp
     * is the next slot to write.
     */
    private class LogMap {

        private TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
        /**
         * The next slot index, not seconds.
         */
        private int timestamp = 0;
        private int frequency;
        /**
         * Set by put and cleared by toArray, so data is reused until new samples arrive.
         */
        private boolean dirty = false;
        private byte[] data;

        public LogMap(int hz) {
            this.frequency = hz;
        }//LogMap

        public int getFrequency() {
            return this.frequency;
        }//getFrequency

        public void put(int item) {
            map.put(timestamp++, item);
            dirty = true;
        }//put

        /**
         * Converts seconds to slots and only moves forward. On a 10 Hz map, ts 3 gives slot 30: it
         * is taken if the cursor is at 25, leaving 25..29 empty, and ignored if the cursor is
         * already at 35, so samples continue from 35.
         */
        public void setTimestamp(int ts) {
            ts *= this.frequency;
            if (ts > this.timestamp)
                this.timestamp = ts;
            else
                Log.w(CLASS_NAME, "setTimestamp: " + "Timestamp ignored!");
        }//setTimestamp

        public byte[] toArray() {
            // data starts null and dirty starts false, so a series that never had a put returns
            // null here.
            if (!dirty)
                return data;

            dirty = false;

            if (map == null || map.size() == 0) {
                return new byte[0];
            }//if

            // One 4-byte cell per slot from 0 to the last key, so gaps and the slots before the
            // first timestamp are written as zero; keys 0, 1 and 30 give (30 + 1) × 4 = 124 bytes.
            data = new byte[(map.lastKey() + 1) * 4];
            for (int i = 0; i <= map.lastKey(); i++) {
                Integer value = map.get(i);
                if (value != null) {
                    // Big-endian, most significant byte first, matching the decoding in
                    // calculateAverageWaterFlowFromExtendedLog.
                    data[i * 4 + 0] = (byte) ((value >> 24) & 0xFF);
                    data[i * 4 + 1] = (byte) ((value >> 16) & 0xFF);
                    data[i * 4 + 2] = (byte) ((value >> 8) & 0xFF);
                    data[i * 4 + 3] = (byte) ((value >> 0) & 0xFF);
                } else {
                    data[i * 4 + 0] = 0;
                    data[i * 4 + 1] = 0;
                    data[i * 4 + 2] = 0;
                    data[i * 4 + 3] = 0;
                }//if
            }//for

            return data;
        }//toArray

    }//class LogMap

    /**
     * Calculate Average water flow
     *
     * @param waterFlow ByteArray with water flow data
     * @return Integer with Average Water Flow value
     */
    static public int calculateAverageWaterFlowFromExtendedLog(byte[] waterFlow) {
        int average_water_flow = 0;
        int non_zero_value_count = 0;

        // Each 4-byte group is read as one big-endian cell; trailing bytes short of a full group
        // are ignored.
        for (int i = 0; i < waterFlow.length / 4; i++) {
            int tmp_water_flow = 0;
            for (int j = 0; j < 4; j++) {
                int tmpVal = waterFlow[i * 4 + j];
                // Java bytes are signed, so 256 is added to get 0..255 before shifting.
                if (tmpVal < 0)
                    tmpVal += 256;
                tmp_water_flow += tmpVal << ((3 - j) * 8);
            }//for

            //Zero water flow values are not counted
            if (tmp_water_flow > 0) {
                average_water_flow += tmp_water_flow;
                non_zero_value_count++;
            }//if
        }//for

        // Divides by the number of non-zero cells. With one such cell the sum already is that
        // value, and with none the result is 0. Cells 0, 10, 20 give 30 / 2 = 15, with integer
        // division truncating.
        if (non_zero_value_count > 1) {
            average_water_flow /= non_zero_value_count;
        }//if

        return average_water_flow;
    }//calculateAverageWaterFlowFromExtendedLog


}//ECUExtendedLog
