/*
 * Decodes and range-checks one treatment event record. The byte-array constructor turns a received
 * frame into unsigned values and, when byte 1 holds the event command, reads little-endian fields
 * at fixed offsets. It then compares a CRC-16 over the payload with the CRC stored in the frame.
 * The value constructor sets the fields directly and runs the same range check. Two flags are kept
 * apart: isValid for field ranges and checksumIsValid for frame integrity. Sample arrays, firmware
 * version and log entries are attached afterwards through setters.
 */
package com.calrevia.smart.device;

public class DeviceEvent {
    /**
     * Also returned by isValid(); setIsValid sets it to false when a checked field lies outside
     * its bounds.
     */
    public Boolean isValid;
    /**
     * Set to false when an event frame is shorter than 30 bytes or its CRC does not match;
     * otherwise it stays true.
     */
    public Boolean checksumIsValid;
    private Integer number;
    private Long startTime;
    private Integer totalTime;
    private Integer irrigationTime;
    private Integer numBalloonSizeAdjustments;
    private Float averageBalloonSize;
    private Integer maximumBalloonSize;
    private Integer waterAmountDuringPriming;
    private Integer waterAmountDuringTreatment;
    private Float averageFlowRate;
    private Integer maximumFlowRate;
    private Integer numWaterButtonPresses;
    private Integer settingForWater1;
    private Integer settingForWater2;
    private Integer settingForMaxBalloonSize;
    private Integer settingsForMaximumWaterVolume;
    private Integer settingCatheterType;

    private int[] balloonPressure;
    private int[] balloonPressure1Hz;
    private int[] waterFlow;
    private String ecuVersion;
    private ECUExtendedLogEntry[] logData;

    /**
     * Per-byte values 0..255 of the decoded frame, so byte -1 is stored as 255; null when no bytes
     * were given.
     */
    int[] unsignedBytes;
    /**
     * CRC-16 computed over bytes 3..27 of an event frame; stays 0 for other commands.
     */
    private long crcCheck;
    /**
     * CRC read from bytes 28..29 of a full event frame and compared against crcCheck.
     */
    private long crc;

    /**
     * Inclusive bounds used by setIsValid, so a field equal to a bound still passes.
     */
    public static final int minNumber = 0;
    public static final int minTotalTime = 0;
    public static final int minIrrigationTime = 0;
    public static final int minMaximumBalloonSize = 0;
    public static final int minWaterAmountDuringTreatment = 0;
    public static final int minMaximumFlowRate = 0;
    public static final int minSettingsForWater = 0;
    public static final int minSettingsForMaximumWaterAmount = 0;
    public static final int minSettingsForMaximumBalloonSize = 0;
    public static final int minCatheterSize = 0;
    public static final long minStartTime = 0;
    public static final float minAverageBalloonSize = (float) 0.0;
    public static final float minAverageFlowRate = (float) 0.0;
    public static final int minWaterAmountDuringPriming = 0;

    /**
     * The 0xFFFF limits are the largest two-byte value and maxStartTime is the largest four-byte
     * value. Fields decoded from a frame therefore always pass those particular checks; only
     * values given to the value constructor can exceed them.
     */
    public static final int maxNumber = 0xFFFF;
    public static final int maxTotalTime = 0xFFFF;
    public static final int maxIrrigationTime = 0xFFFF;
    public static final int maxMaximumBalloonSize = 0x5;
    public static final int maxWaterAmountDuringTreatment = 1510;
    public static final int maxMaximumFlowRate = 2000;
    public static final int maxSettingsForWater = 15;
    public static final int maxSettingsForMaximumWaterAmount = 15;
    public static final int maxSettingsForMaximumBalloonSize = 10;
    public static final int maxCatheterSize = 0x1;
    public static final long maxStartTime = 0xFFFFFFFFL;
    public static final float maxAverageBalloonSize = (float) 100.0;
    public static final float maxAverageFlowRate = (float) 2000.0;
    public static final int maxWaterAmountDuringPriming = 250;

    /**
     * Every field starts at zero except the maximum water volume setting, which is 15 and equals
     * its upper bound. The range check is not run, and both flags stay true.
     */
    public DeviceEvent() {
        isValid = true;
        checksumIsValid = true;
        number = 0;
        startTime = (long) 0;
        totalTime = 0;
        irrigationTime = 0;
        numBalloonSizeAdjustments = 0;
        averageBalloonSize = (float) 0.0;
        maximumBalloonSize = 0;
        waterAmountDuringPriming = 0;
        waterAmountDuringTreatment = 0;
        averageFlowRate = (float) 0.0;
        maximumFlowRate = 0;
        numWaterButtonPresses = 0;
        settingForWater1 = 0;
        settingForWater2 = 0;
        settingForMaxBalloonSize = 0;
        settingsForMaximumWaterVolume = 15;
        settingCatheterType = 0;
        unsignedBytes=null;

        isValid = true;
        checksumIsValid = true;
    }

    /**
     * Every argument must be non-null, because setIsValid unboxes them in its comparisons. Fields
     * without an argument, such as the priming water and button-press counts, keep their defaults.
     */
    public DeviceEvent(Integer eventNumber, Long curr_startTime, Integer treatmentTotal, Integer treatmentIrrigate,
                       Float averageBalloonSz, Integer maximumBalloonSz, Integer waterAmountDuringTreat,
                       Float averageFlowRt, Integer maximumFlowRt, Integer setting1, Integer setting2,
                       Integer setting_MBS, Integer settings_waterVolume, Integer catheterType) {
        isValid = true;
        checksumIsValid = true;

        number = 0;        startTime = (long) 0;
        totalTime = 0;        irrigationTime = 0;
        numBalloonSizeAdjustments = 0;        averageBalloonSize = (float) 0.0;
        maximumBalloonSize = 0;        waterAmountDuringPriming = 0;
        waterAmountDuringTreatment = 0;        averageFlowRate = (float) 0.0;
        maximumFlowRate = 0;        numWaterButtonPresses = 0;
        settingForWater1 = 0;        settingForWater2 = 0;
        settingForMaxBalloonSize = 0;        settingsForMaximumWaterVolume = 15;
        settingCatheterType = 0;        unsignedBytes=null;

        number = eventNumber;
        startTime = curr_startTime;
        totalTime = treatmentTotal;
        irrigationTime = treatmentIrrigate;
        averageBalloonSize = averageBalloonSz;
        maximumBalloonSize = maximumBalloonSz;
        waterAmountDuringTreatment = waterAmountDuringTreat;
        averageFlowRate = averageFlowRt;
        maximumFlowRate = maximumFlowRt;
        settingForWater1 = setting1;
        settingForWater2 = setting2;
        settingForMaxBalloonSize = setting_MBS;
        settingsForMaximumWaterVolume = settings_waterVolume;
        settingCatheterType = catheterType;

        // Only the range flag is recomputed; with no frame there is nothing to checksum, so the
        // checksum flag is forced to true.
        setIsValid();
        checksumIsValid = true;
    }

    /**
     * len counts the received bytes to decode and may exceed the array, in which case it is
     * clamped below.
     */
    public DeviceEvent(byte [] bytes, int len) {
        checksumIsValid = isValid = true;
        number = 0;     startTime = (long) 0;     totalTime = 0;     irrigationTime = 0;     numBalloonSizeAdjustments = 0;     averageBalloonSize = (float) 0.0;
        maximumBalloonSize = 0;     waterAmountDuringPriming = 0;     waterAmountDuringTreatment = 0;     averageFlowRate = (float) 0.0;     maximumFlowRate = 0;     numWaterButtonPresses = 0;
        settingForWater1 = 0;     settingForWater2 = 0;     settingForMaxBalloonSize = 0;     settingsForMaximumWaterVolume = 15;     settingCatheterType = 0;     unsignedBytes=null;

        // With no array or nothing received, the defaults stay, both flags remain true and
        // unsignedBytes stays null.
        if (bytes == null || len < 1)
        {
            return;
        }
        if (len > bytes.length) {
            len = bytes.length;
        }

        // Convert the signed bytes to unsigned values
        unsignedBytes = new int [len];
        for (int i=0;i<len;i++) {
            // Java bytes are signed, so negative values are raised by 256: -1 becomes 255 and -128
            // becomes 128.
            if (bytes[i] < 0) {
                unsignedBytes[i] = bytes[i] + 256;
            } else {
                unsignedBytes[i] = bytes[i];
            }
        }

        // The CRC of an event frame (command 80) covers bytes 3..27 (25 bytes). This test uses
        // bytes.length, not len.
        if (bytes.length >= 28 && bytes[1] == SynchronizeActivity.CMD_EVENT) {
            crcCheck = generateChecksumCRC16(bytes,3,25);
        }

        // Byte 1 holds the command, so a single byte cannot be decoded further; the range check is
        // skipped and both flags stay true.
        if (len < 2) {
            return;
        }

        // Byte 1 holds the command id; multi-byte fields are little-endian
        if (unsignedBytes[1]==SynchronizeActivity.CMD_LOG) {
            // A log frame decodes no event fields, so the range check below sees only the
            // defaults.
            if (len > 6) {
                byte number_of_extended_log_entries = bytes[6];
            }
        } else if (unsignedBytes[1]==SynchronizeActivity.CMD_EVENT && len < 30) {
            checksumIsValid = false;
        } else if (unsignedBytes[1]==SynchronizeActivity.CMD_EVENT) {
            // Low byte first: bytes 3 and 4 of 0x34 and 0x12 give 0x1234 = 4660.
            number = (unsignedBytes[4] << 8) | unsignedBytes[3];
            // The casts to long stop a high byte of 0x80 or more from turning an int shift
            // negative. Bytes 5..8 of 0x01, 0x00, 0x00, 0x80 give 0x80000001 = 2147483649, which
            // is within maxStartTime.
            startTime = ((long)unsignedBytes[8] <<24) | ((long)unsignedBytes[7] <<16) | ((long)unsignedBytes[6] << 8) | (unsignedBytes[5]);
            irrigationTime = (unsignedBytes[10] << 8) | unsignedBytes[9];
            totalTime = (unsignedBytes[12] << 8) | unsignedBytes[11];
            numBalloonSizeAdjustments = unsignedBytes[13];
            maximumBalloonSize = unsignedBytes[14];
            waterAmountDuringPriming = unsignedBytes[15];
            waterAmountDuringTreatment = (unsignedBytes[17] << 8) | unsignedBytes[16];
            // The frame carries only an integer rate, so this float always holds a whole number.
            averageFlowRate = (float) ((unsignedBytes[19] << 8) | unsignedBytes[18]);
            maximumFlowRate = (unsignedBytes[21] << 8) | unsignedBytes[20];
            numWaterButtonPresses = unsignedBytes[22];
            settingForWater1 = unsignedBytes[23];
            settingForWater2 = unsignedBytes[24];
            settingForMaxBalloonSize = unsignedBytes[25];
            settingsForMaximumWaterVolume = unsignedBytes[26];
            settingCatheterType = unsignedBytes[27];

            // Stored little-endian after the CRC range. For any other command crc and crcCheck
            // both stay 0, so the check passes.
            crc  = (unsignedBytes[29] << 8) | unsignedBytes[28];
        }


        // Runs the range check on whatever was decoded; for frames other than full event frames,
        // that means the defaults.
        setIsValid();
        // A mismatch clears only the checksum flag and leaves isValid unchanged, so callers must
        // read both flags.
        if (crcCheck != crc) {
            checksumIsValid = false;
        }
    }

    /**
     * Resets the flag to true, then clears it if any checked field lies outside its inclusive
     * bounds; for example, a maximumFlowRate of 2001 or a catheter type of 2 makes the event
     * invalid. The adjustment count, priming water, button presses and the two water settings are
     * not part of this check.
     */
    private void setIsValid() {
        isValid = true;

        if (number < minNumber || number > maxNumber
                || startTime < minStartTime  || startTime > maxStartTime
                || totalTime < minTotalTime  || totalTime > maxTotalTime
                || irrigationTime < minIrrigationTime  || irrigationTime > maxIrrigationTime
                || averageBalloonSize < minAverageBalloonSize  || averageBalloonSize > maxAverageBalloonSize
                || maximumBalloonSize < minMaximumBalloonSize  || maximumBalloonSize > maxMaximumBalloonSize
                || waterAmountDuringTreatment < minWaterAmountDuringTreatment  || waterAmountDuringTreatment > maxWaterAmountDuringTreatment
                || averageFlowRate < minAverageFlowRate  || averageFlowRate > maxAverageFlowRate
                || maximumFlowRate < minMaximumFlowRate  || maximumFlowRate > maxMaximumFlowRate
                || settingCatheterType < minCatheterSize  || settingCatheterType > maxCatheterSize
                || settingsForMaximumWaterVolume < minSettingsForMaximumWaterAmount  || settingsForMaximumWaterVolume > maxSettingsForMaximumWaterAmount
                || settingForMaxBalloonSize < minSettingsForMaximumBalloonSize  || settingForMaxBalloonSize > maxSettingsForMaximumBalloonSize
        )
        {
            isValid = false;
        }
    }

    // CRC-16 with polynomial 0x1021 and initial value 0xFFFF, MSB first
    public static long generateChecksumCRC16(byte buf[], int offset, int length) {

        // buf must hold indices offset..offset+length-1; a length of 0 returns 0xFFFF unchanged.
        long poly=0x1021;
        long crc = 0xFFFF;
        long msb = 0;

        int start_byte=offset;
        int end_byte = offset + length - 1;
        for( int i = start_byte; i <= end_byte; i++)  {
            for(int j = 0; j <= 7; j++)
            {
                // Takes data bits from most to least significant. Sign extension of a negative
                // byte does not reach bits 0..7, so & 1 yields the correct bit for shifts of 0..7.
                msb = ( buf[i] >> ( 7 - j ) ) & 1;
                // The bit about to leave the 16-bit register is compared with the incoming data
                // bit; when they differ, the polynomial is applied after the shift.
                int c15 = (int) (crc >> 15 & 1);
                // crc is a long and is not masked inside the loop. Bits above 15 never flow back
                // into bits 0..15, so masking once at the end gives the same 16-bit result.
                crc <<= 1;
                if ((c15 ^ msb) == 1) crc = crc ^ poly;
            }
        }
        crc &= 0xffff;
        return crc;
    }


    public String toString() {
        return toString( ", ");
    }

    /**
     * Lists the scalar fields and both flags in a fixed order, separated by delimiter, with no
     * delimiter after the last entry; sample arrays, version and log data are left out.
     */
    public String toString(String delimiter) {
        String ret = "";
        ret += "number=" + number + delimiter;
        ret += "isValid=" + isValid + delimiter;
        ret += "checksumIsValid=" + checksumIsValid + delimiter;
        ret += "startTime=" + startTime + delimiter;
        ret += "totalTime=" + totalTime + delimiter;
            ret += "irrigationTime=" + irrigationTime + delimiter;
            ret += "numBalloonSizeAdjustments=" + numBalloonSizeAdjustments + delimiter;
            ret += "averageBalloonSize=" + averageBalloonSize + delimiter;
        ret += "maximumBalloonSize=" + maximumBalloonSize + delimiter;
        ret += "waterAmountDuringPriming=" + waterAmountDuringPriming + delimiter;
        ret += "waterAmountDuringTreatment=" + waterAmountDuringTreatment + delimiter;
        ret += "averageFlowRate=" + averageFlowRate + delimiter;
        ret += "maximumFlowRate=" + maximumFlowRate + delimiter;
        ret += "numWaterButtonPresses=" + numWaterButtonPresses + delimiter;
        ret += "settingForWater1=" + settingForWater1 + delimiter;
        ret += "settingForWater2=" + settingForWater2 + delimiter;
        ret += "settingForMaxBalloonSize=" + settingForMaxBalloonSize + delimiter;
        ret += "settingsForMaximumWaterVolume=" + settingsForMaximumWaterVolume + delimiter;
        ret += "settingCatheterType=" + settingCatheterType;

        return ret;
    }

    public Boolean isValid() {
        return isValid;
    }
    public Boolean checksumIsValid() {
        return checksumIsValid;
    }

    public Integer getNumber(){return number;}
    public Long getStartTime(){return startTime;}
    /**
     * These setters do not rerun setIsValid, so isValid keeps reflecting the values held at
     * construction.
     */
    public void setTotalTime(Integer totalTime){this.totalTime = totalTime;}
    public Integer getTotalTime(){return totalTime;}
    public void setIrrigationTime(Integer irrigationTime){this.irrigationTime = irrigationTime;}
    public Integer getIrrigationTime(){return irrigationTime;}
    public Float getAverageBalloonSize(){return averageBalloonSize;}
    public Integer getMaximumBalloonSize(){return maximumBalloonSize;}
    public Integer getWaterAmountDuringTreatment(){return waterAmountDuringTreatment;}
    public Float getAverageFlowRate(){return averageFlowRate;}
    public Integer getMaximumFlowRate(){return maximumFlowRate;}
    public Integer getSettingForWater1(){return settingForWater1;}
    public void setSettingForWater1(Integer sfw1) { settingForWater1=sfw1;}
    public Integer getSettingForWater2(){return settingForWater2;}
    public void setSettingForWater2(Integer sfw2) { settingForWater2=sfw2;}
    public Integer getSettingForMaxBalloonSize(){return settingForMaxBalloonSize;}
    public Integer getSettingsForMaximumWaterVolume(){return settingsForMaximumWaterVolume;}
    public void setSettingsForMaximumWaterVolume(Integer smwv){settingsForMaximumWaterVolume=smwv;}
    public Integer getSettingCatheterType(){return settingCatheterType;}

    /**
     * Attached after decoding; each array is stored as the same object the caller passed.
     */
    public void setWaterFlow(int [] flow) { waterFlow=flow;}
    public void setBalloonPressure(int [] bp) { balloonPressure=bp;}
    public int [] getBalloonPressure() {return balloonPressure;}
    public void setBalloonPressure1Hz(int [] bp) { balloonPressure1Hz=bp;}
    public int [] getBalloonPressure1Hz() {return balloonPressure1Hz;}
    public void setECUVersion (String str) { ecuVersion=str; }
    public String getECUVersion () { return ecuVersion; }
    public int [] getWaterFlow() { return waterFlow; }
    public void setLogData(ECUExtendedLogEntry[] ld) { logData=ld; }
    public ECUExtendedLogEntry[] getLogData() { return logData; }
    }
