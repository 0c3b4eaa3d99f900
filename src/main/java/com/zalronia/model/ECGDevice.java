/*
 * Holds the state of one discovered ECG device and the code tables that turn the device's numeric
 * status values into enums and display text. Each nested enum pairs its constants with an integer
 * code; a static lookup scans the constants for a code and returns null on no match, and the
 * static byte decoders here turn that null into a fixed fallback constant. A per-type table of raw
 * battery bounds feeds the percentage calculation, which depends on the instance's device type.
 * Equality and hashing depend only on the MAC address, compared without regard to case, so two
 * objects for the same MAC stand for the same device in hashed collections.
 */
package com.zalronia.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Most fields are plain settable state; the constructors give every field a starting value, and
 * only the MAC address takes part in equals and hashCode.
 */
public class ECGDevice {

    /**
     * Device Types
     */
    public enum ECG_DEVICE_TYPE {
        /**
         * The integer codes are what getECGDeviceType matches against; they are unique, so a code
         * resolves to at most one constant.
         */
        UNSUPPORTED_DEV(0),
        DEVELOPER_OLIMEX(1),
        ECG6_RevB_PIC32MX460F512L(2),
        ECG12_RevB_PIC32MX340F512H(3),
        ECG_DEMO(4),
        WECG_REVB(5),
        WECG_REVC(6);

        /**
         * Fixed at construction and never reassigned; every enum in this class keeps its code the
         * same way.
         */
        private int numVal;

        private ECG_DEVICE_TYPE(int num) {
            this.numVal = num;
        }

        public int getNumVal() {
            return numVal;
        }

        /**
         * UNSUPPORTED_DEV has no case of its own and falls to the default, so it and any constant
         * without a case print "Unsupported".
         */
        public String toString() {
            String retVal = "";

            switch (this) {
                case ECG6_RevB_PIC32MX460F512L:
                    retVal = "ECG6 revB (PIC32MX460F512L)";
                    break;
                case WECG_REVB:
                    retVal = "WECG revB (PIC32MX340F512H)";
                    break;
                case WECG_REVC:
                    retVal = "WECG revC (PIC32MX340F512H)";
                    break;
                case ECG12_RevB_PIC32MX340F512H:
                    retVal = "ECG12 revB PIC32MX340F512H";
                    break;
                case ECG_DEMO:
                    retVal = "Demo";
                    break;
                case DEVELOPER_OLIMEX:
                    retVal = "Olimex Dev board (PIC32MX460F512L)";
                    break;
                default:
                    retVal = "Unsupported";
            }

            return retVal;
        }

        /**
         * Linear scan over values() that stops at the first matching code; a code outside 0 to 6
         * gives null, so callers must handle null.
         */
        public static ECG_DEVICE_TYPE getECGDeviceType(int pNumVal) {
            ECG_DEVICE_TYPE retVal = null;

            for (ECG_DEVICE_TYPE l_value : ECG_DEVICE_TYPE.values()) {
                if (l_value.numVal == pNumVal) {
                    retVal = l_value;
                    break;
                }
            }

            return retVal;
        }
    }

    /**
     * Device Channel Types
     */
    public enum ECG_DEVICE_CHANNELS {
        /**
         * ECG_UNKNOWN_CH uses -1 so that it cannot be confused with a real channel count; the
         * other codes equal the number of channels.
         */
        ECG_UNKNOWN_CH(-1),
        ECG_1CH(1),
        ECG_6CH(6),
        ECG_12CH(12);

        private int numVal;

        private ECG_DEVICE_CHANNELS(int num) {
            this.numVal = num;
        }

        public int getNumVal() {
            return numVal;
        }

        /**
         * Returns null when no constant has the code, for example 3 or 0.
         */
        public static ECG_DEVICE_CHANNELS getECGDeviceChannels(int pNumVal) {
            ECG_DEVICE_CHANNELS retVal = null;

            for (ECG_DEVICE_CHANNELS l_value : ECG_DEVICE_CHANNELS.values()) {
                if (l_value.numVal == pNumVal) {
                    retVal = l_value;
                    break;
                }

            }

            return retVal;
        }

        /**
         * Known channel counts print as their number, e.g. ECG_12CH gives "12"; ECG_UNKNOWN_CH
         * prints "Unknown".
         */
        public String toString() {
            String retVal = "";

            switch (this) {
                case ECG_1CH:
                case ECG_6CH:
                case ECG_12CH:
                    retVal = Integer.toString(getNumVal());
                    break;
                default:
                    retVal = "Unknown";
            }

            return retVal;
        }

    }

    /**
     * Device Operation Mode Types
     */
    public enum ECG_DEVICE_OPERATION_MODE {
        /**
         * ECG_UNKNOWN_OPERATION_MODE is the mode both constructors start with, until
         * setOperationMode stores a real one.
         */
        ECG_UNKNOWN_OPERATION_MODE(-1),
        ECG_OPERATION_MODE_HOLTER(1),
        ECG_OPERATION_MODE_REAL_TIME(2),
        ECG_OPERATION_MODE_BUFFERED(3),
        ECG_OPERATION_MODE_MINIHOLTER(4);

        private int numVal;

        private ECG_DEVICE_OPERATION_MODE(int num) {
            this.numVal = num;
        }

        public int getNumVal() {
            return numVal;
        }

        /**
         * Same first-match scan as the other lookups; null for any code other than -1 or 1 to 4.
         */
        public static ECG_DEVICE_OPERATION_MODE getECGDeviceOperationMode(int pNumVal) {
            ECG_DEVICE_OPERATION_MODE retVal = null;

            for (ECG_DEVICE_OPERATION_MODE l_value : ECG_DEVICE_OPERATION_MODE.values()) {
                if (l_value.numVal == pNumVal) {
                    retVal = l_value;
                    break;
                }
            }

            return retVal;
        }

        public String toString() {
            String retVal = "";

            switch (this) {
                case ECG_OPERATION_MODE_HOLTER:
                    retVal = "HOLTER";
                    break;
                case ECG_OPERATION_MODE_REAL_TIME:
                    retVal = "Real Time Monitoring";
                    break;
                case ECG_OPERATION_MODE_BUFFERED:
                    retVal = "Buffered";
                    break;
                case ECG_OPERATION_MODE_MINIHOLTER:
                    retVal = "miniHOLTER";
                    break;
                default:
                    retVal = "Unknown";
            }

            return retVal;
        }

    }

    /**
     * Codes 0 to 3 fit in four bits, which getBatteryLevelState reads from the low nibble of a
     * status byte.
     */
    public enum ECG_DEVICE_BATTERY_LEVEL_STATE {
        BATTERY_INIT_UNDEFINED_LEVEL_STATE(0),
        BATTERY_ULTRA_LOW_LEVEL(1),
        BATTERY_LOW_LEVEL(2),
        BATTERY_NORMAL_LEVEL(3);

        private int numVal;

        private ECG_DEVICE_BATTERY_LEVEL_STATE(int num) {
            this.numVal = num;
        }

        public int getNumVal() {
            return numVal;
        }

        /**
         * Returns null for codes outside 0 to 3; getBatteryLevelState maps that null to
         * BATTERY_INIT_UNDEFINED_LEVEL_STATE.
         */
        public static ECG_DEVICE_BATTERY_LEVEL_STATE getECGDeviceBatteryLevelState(int pNumVal) {
            ECG_DEVICE_BATTERY_LEVEL_STATE retVal = null;

            for (ECG_DEVICE_BATTERY_LEVEL_STATE l_value : ECG_DEVICE_BATTERY_LEVEL_STATE.values()) {
                if (l_value.numVal == pNumVal) {
                    retVal = l_value;
                    break;
                }
            }

            return retVal;
        }

        public String toString() {
            String retVal = "";

            switch (this) {
                case BATTERY_INIT_UNDEFINED_LEVEL_STATE:
                    retVal = "Undefined";
                    break;
                case BATTERY_ULTRA_LOW_LEVEL:
                    retVal = "Ultra low";
                    break;
                case BATTERY_LOW_LEVEL:
                    retVal = "Low";
                    break;
                case BATTERY_NORMAL_LEVEL:
                    retVal = "Normal";
                    break;
                default:
                    retVal = "Unknown";
            }

            return retVal;
        }

    }

    /**
     * Codes 0 to 3 are read from the high nibble of the same status byte that carries the battery
     * level.
     */
    public enum ECG_DEVICE_BATTERY_CHARGING_STATE {
        BATTERY_CHARGE_INIT_UNDEFINED_CHARGING_STATE(0),
        BATTERY_CHARGE_NO_POWER_CABLE_NOT_CHARGING(1),
        BATTERY_CHARGE_POWERED_CABLE_CHARGING(2),
        BATTERY_CHARGE_POWERED_CABLE_FULLY_CHARGED_OR_STOPPED_CHARGING(3);

        private int numVal;

        private ECG_DEVICE_BATTERY_CHARGING_STATE(int num) {
            this.numVal = num;
        }

        public int getNumVal() {
            return numVal;
        }

        /**
         * Returns null for codes outside 0 to 3; getBatteryChargingState turns that null into the
         * undefined charging state.
         */
        public static ECG_DEVICE_BATTERY_CHARGING_STATE getECGDeviceBatteryChargingState(int pNumVal) {
            ECG_DEVICE_BATTERY_CHARGING_STATE retVal = null;

            for (ECG_DEVICE_BATTERY_CHARGING_STATE l_value : ECG_DEVICE_BATTERY_CHARGING_STATE.values()) {
                if (l_value.numVal == pNumVal) {
                    retVal = l_value;
                    break;
                }
            }

            return retVal;
        }

        public String toString() {
            String retVal = "";

            switch (this) {
                case BATTERY_CHARGE_INIT_UNDEFINED_CHARGING_STATE:
                    retVal = "Undefined";
                    break;
                case BATTERY_CHARGE_NO_POWER_CABLE_NOT_CHARGING:
                    retVal = "No power cable, not charging";
                    break;
                case BATTERY_CHARGE_POWERED_CABLE_CHARGING:
                    retVal = "Power cable, charging";
                    break;
                case BATTERY_CHARGE_POWERED_CABLE_FULLY_CHARGED_OR_STOPPED_CHARGING:
                    retVal = "Fully charged or stopped charging";
                    break;
                default:
                    retVal = "Unknown";
            }

            return retVal;
        }

    }


    /**
     * Device Communication Status
     */
    public enum ECG_DEVICE_COMM_STATUS {
        /**
         * DEV_STATUS_COMM_INVALID_STATE also serves as the fallback in getDeviceCommStatus, so a
         * raw 3 and an unknown raw value decode to the same constant.
         */
        DEV_STATUS_COMM_IDLE(0),
        DEV_STATUS_COMM_ONLINE_ECG_DATA_CONNECTION(1),    // online ECG Data monitoring
        DEV_STATUS_COMM_FILE_TRANSFER(2),
        DEV_STATUS_COMM_INVALID_STATE(3); // default state for "not initialized"

        private int numVal;

        private ECG_DEVICE_COMM_STATUS(int num) {
            this.numVal = num;
        }

        public int getNumVal() {
            return numVal;
        }

        /**
         * First-match scan over the four codes 0 to 3; anything else gives null.
         */
        public static ECG_DEVICE_COMM_STATUS getECGDeviceCommStatus(int pNumVal) {
            ECG_DEVICE_COMM_STATUS retVal = null;

            for (ECG_DEVICE_COMM_STATUS l_value : ECG_DEVICE_COMM_STATUS.values()) {
                if (l_value.numVal == pNumVal) {
                    retVal = l_value;
                    break;
                }
            }

            return retVal;
        }

        public String toString() {
            String retVal = "";

            switch (this) {
                case DEV_STATUS_COMM_IDLE:
                    retVal = "Idle";
                    break;
                case DEV_STATUS_COMM_ONLINE_ECG_DATA_CONNECTION:
                    retVal = "Online ECG Data monitoring";
                    break;
                case DEV_STATUS_COMM_FILE_TRANSFER:
                    retVal = "File transfer";
                    break;
                case DEV_STATUS_COMM_INVALID_STATE:
                    retVal = "Invalid State";
                    break;
                default:
                    retVal = "Unknown";
            }

            return retVal;
        }

    }

    /**
     * Device Sample/Record Status
     */
    public enum ECG_DEVICE_SAMPLE_RECORD_STATUS {
        /**
         * getDeviceSampleRecordStatus masks its byte to 0..255, so the -1 code is never matched
         * there and this constant arises only as that method's fallback.
         */
        DEV_STATUS_SAMPLE_RECORD_INVALID(-1),                    // invalid state
        DEV_STATUS_SAMPLE_RECORD_NO_SAMPLING_OR_RECORDING(0),    // no sampling, no recording
        DEV_STATUS_SAMPLE_RECORD_SAMPLING_ECG_AND_BATTERY(1),    // ECG Data and Battery Level sampled (recording is OFF)
        DEV_STATUS_SAMPLE_RECORD_SAMPLING_ONLY_BATTERY(2),        // only Battery Level sampled (recording is OFF)
        DEV_STATUS_SAMPLE_RECORD_SAMPLING_ECG_AND_BATTERY_END_RECORDING_ECG(3);    // ECG Data and Battery Level sampled, ECG recording

        private int numVal;

        private ECG_DEVICE_SAMPLE_RECORD_STATUS(int num) {
            this.numVal = num;
        }

        public int getNumVal() {
            return numVal;
        }

        public static ECG_DEVICE_SAMPLE_RECORD_STATUS getECGDeviceSampleRecordStatus(int pNumVal) {
            ECG_DEVICE_SAMPLE_RECORD_STATUS retVal = null;

            for (ECG_DEVICE_SAMPLE_RECORD_STATUS l_value : ECG_DEVICE_SAMPLE_RECORD_STATUS.values()) {
                if (l_value.numVal == pNumVal) {
                    retVal = l_value;
                    break;
                }
            }

            return retVal;
        }

        public String toString() {
            String retVal = "";

            switch (this) {
                case DEV_STATUS_SAMPLE_RECORD_NO_SAMPLING_OR_RECORDING:
                    retVal = "No Sampling - No Recording";
                    break;
                case DEV_STATUS_SAMPLE_RECORD_SAMPLING_ECG_AND_BATTERY:
                    retVal = "ECG and Battery Sampling";
                    break;
                case DEV_STATUS_SAMPLE_RECORD_SAMPLING_ONLY_BATTERY:
                    retVal = "Battery Only Sampling";
                    break;
                case DEV_STATUS_SAMPLE_RECORD_SAMPLING_ECG_AND_BATTERY_END_RECORDING_ECG:
                    retVal = "ECG and Battery Sampling - ECG Recording";
                    break;
                default:
                    retVal = "Unknown";
            }

            return retVal;
        }

    }

    /**
     * WiFi Connectivity Status
     */
    public enum ECG_DEVICE_WIFI_CONNECTIVITY_STATUS {
        /**
         * As with the sample/record status, the -1 code is outside the 0..255 range of a masked
         * byte and is reached only as the decoder's fallback.
         */
        DEV_STATUS_WIFI_CONN_INVALID(-1),                // invalid state
        DEV_STATUS_WIFI_CONN_INFRASTRUCTURE(0),        // WiFi connection in Infrastructure
        DEV_STATUS_WIFI_CONN_SOFT_AP(1),                // WiFi connection in Soft AP on the ECG Device
        DEV_STATUS_WIFI_CONN_WIFI_DIRECT(2);            // WiFi connection in Wifi Direct
        private int numVal;

        private ECG_DEVICE_WIFI_CONNECTIVITY_STATUS(int num) {
            this.numVal = num;
        }

        public int getNumVal() {
            return numVal;
        }

        public static ECG_DEVICE_WIFI_CONNECTIVITY_STATUS getECGDeviceWifiConnectivityStatus(int pNumVal) {
            ECG_DEVICE_WIFI_CONNECTIVITY_STATUS retVal = null;

            for (ECG_DEVICE_WIFI_CONNECTIVITY_STATUS l_value : ECG_DEVICE_WIFI_CONNECTIVITY_STATUS.values()) {
                if (l_value.numVal == pNumVal) {
                    retVal = l_value;
                    break;
                }
            }

            return retVal;
        }

        public String toString() {
            String retVal = "";

            switch (this) {
                case DEV_STATUS_WIFI_CONN_INFRASTRUCTURE:
                    retVal = "Infrastructure";
                    break;
                case DEV_STATUS_WIFI_CONN_SOFT_AP:
                    retVal = "Soft AP on ECG Device";
                    break;
                case DEV_STATUS_WIFI_CONN_WIFI_DIRECT:
                    retVal = "Wifi Direct";
                    break;
                default:
                    retVal = "Unknown";
            }

            return retVal;
        }

    }

    /**
     * Device Simulation Function Status
     */
    public enum ECG_DEVICE_SIMULATION_FUNCTION_STATUS {
        /**
         * DEV_STATUS_SIM_FUNC_NO_SIMULATION is both the constructors' starting value and the
         * fallback of getDeviceSimulationFunctionStatus.
         */
        DEV_STATUS_SIM_FUNC_NO_SIMULATION(0),            // No sampling function simulation
        DEV_STATUS_SIM_FUNC_10HZ_TRIANGULAR(1),        // Sampling function is simulated by a 10Hz triangular signal
        DEV_STATUS_SIM_FUNC_JAGGED_DEBUG(2),            // Sampling function simulated by jagged debug data
        DEV_STATUS_SIM_FUNC_TRIANGULAR_ALL_VALUES(3);    // Sampling function simulated by triangular data covering all values
        private int numVal;

        private ECG_DEVICE_SIMULATION_FUNCTION_STATUS(int num) {
            this.numVal = num;
        }

        public int getNumVal() {
            return numVal;
        }

        /**
         * Returns null for any code other than 0 to 3.
         */
        public static ECG_DEVICE_SIMULATION_FUNCTION_STATUS getECGDeviceSimulationFunctionStatus(int pNumVal) {
            ECG_DEVICE_SIMULATION_FUNCTION_STATUS retVal = null;

            for (ECG_DEVICE_SIMULATION_FUNCTION_STATUS l_value : ECG_DEVICE_SIMULATION_FUNCTION_STATUS.values()) {
                if (l_value.numVal == pNumVal) {
                    retVal = l_value;
                    break;
                }
            }

            return retVal;
        }

        public String toString() {
            String retVal = "";

            switch (this) {
                case DEV_STATUS_SIM_FUNC_NO_SIMULATION:
                    retVal = "No simulation";
                    break;
                case DEV_STATUS_SIM_FUNC_10HZ_TRIANGULAR:
                    retVal = "10Hz Triangular";
                    break;
                case DEV_STATUS_SIM_FUNC_JAGGED_DEBUG:
                    retVal = "Jagged";
                    break;
                case DEV_STATUS_SIM_FUNC_TRIANGULAR_ALL_VALUES:
                    retVal = "Triangular - All values";
                    break;
                default:
                    retVal = "Unknown";
            }

            return retVal;
        }

    }

    /**
     * Private Members
     */
// Maximum values for battery, based on device type
    private final static Map<ECG_DEVICE_TYPE, Integer> MAX_BATTERY_VALUE_HM;

    static {
        // Both maps are filled in one static block so that each device type gets its raw full and
        // empty battery bounds side by side; calculateBatteryPercentage reads the pair for the
        // current device type.
        Map<ECG_DEVICE_TYPE, Integer> maxBatteryValueMap = new HashMap<ECG_DEVICE_TYPE, Integer>();
        Map<ECG_DEVICE_TYPE, Integer> lowBatteryValueMap = new HashMap<ECG_DEVICE_TYPE, Integer>();

        // Every ECG_DEVICE_TYPE constant gets an entry in both maps, so a lookup by any constant
        // returns a non-null Integer.
        maxBatteryValueMap.put(ECG_DEVICE_TYPE.UNSUPPORTED_DEV, 1023);
        lowBatteryValueMap.put(ECG_DEVICE_TYPE.UNSUPPORTED_DEV, 0);

        maxBatteryValueMap.put(ECG_DEVICE_TYPE.ECG_DEMO, 1023);
        lowBatteryValueMap.put(ECG_DEVICE_TYPE.ECG_DEMO, 0);

        maxBatteryValueMap.put(ECG_DEVICE_TYPE.DEVELOPER_OLIMEX, 1020);
        lowBatteryValueMap.put(ECG_DEVICE_TYPE.DEVELOPER_OLIMEX, 100);

        maxBatteryValueMap.put(ECG_DEVICE_TYPE.ECG6_RevB_PIC32MX460F512L, 576);
        lowBatteryValueMap.put(ECG_DEVICE_TYPE.ECG6_RevB_PIC32MX460F512L, 480);

        maxBatteryValueMap.put(ECG_DEVICE_TYPE.ECG12_RevB_PIC32MX340F512H, 368);
        lowBatteryValueMap.put(ECG_DEVICE_TYPE.ECG12_RevB_PIC32MX340F512H, 290);

        maxBatteryValueMap.put(ECG_DEVICE_TYPE.WECG_REVB, 859);
        lowBatteryValueMap.put(ECG_DEVICE_TYPE.WECG_REVB, 696);

        maxBatteryValueMap.put(ECG_DEVICE_TYPE.WECG_REVC, 859);
        lowBatteryValueMap.put(ECG_DEVICE_TYPE.WECG_REVC, 696);

        // Wrapped as unmodifiable so the shared tables cannot be changed after class
        // initialisation; puts through these references throw UnsupportedOperationException.
        MAX_BATTERY_VALUE_HM = Collections.unmodifiableMap(maxBatteryValueMap);
        LOW_BATTERY_VALUE_HM = Collections.unmodifiableMap(lowBatteryValueMap);
    }

    // Minimum value for battery, based on device type
    private final static Map<ECG_DEVICE_TYPE, Integer> LOW_BATTERY_VALUE_HM;

    /**
     * Set to true by both constructors.
     */
    private boolean freshlyDiscovered;
    private String friendlyName;
    private String fWVersion;
    /**
     * Starts at 0 in both constructors until a caller stores a real timestamp.
     */
    private long discoveredTimestampMS;

    private ECG_DEVICE_OPERATION_MODE operationMode;
    private ECG_DEVICE_WIFI_CONNECTIVITY_STATUS wifi_connectivity_status;
    private ECG_DEVICE_SIMULATION_FUNCTION_STATUS simulation_function_status;
    private ECG_DEVICE_TYPE deviceType;
    private ECG_DEVICE_CHANNELS deviceChannels;
    /**
     * Read by toNiceInfoString as a duration in minutes for buffered mode, and as a yes/no memory
     * flag (greater than zero) for real-time mode.
     */
    private int bufferedModeDuration;
    private boolean demoDevice;

    private int samplingRate;
    private int samplesPerADCInterval;
    private int sendRate;
    private String addrIP;
    /**
     * Identity key for equals and hashCode; the constructors set it to "" or, for demo devices, to
     * a fixed value per channel count.
     */
    private String addrMAC;

    public boolean isFreshlyDiscovered() {
        return freshlyDiscovered;
    }

    public void setFreshlyDiscovered(boolean freshly_discovered) {
        freshlyDiscovered = freshly_discovered;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String pName) {
        friendlyName = pName;
    }

    public String getFWVersion() {
        return fWVersion;
    }

    public void setFWVersion(String pVersion) {
        fWVersion = pVersion;
    }

    public long getDiscoveredTimestampMS() {
        return discoveredTimestampMS;
    }

    public void setDiscoveredTimestampMS(long pTimestamp) {
        discoveredTimestampMS = pTimestamp;
    }


    public ECG_DEVICE_OPERATION_MODE getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(ECG_DEVICE_OPERATION_MODE pOpMode) {
        operationMode = pOpMode;
    }

    public int getBufferedModeDuration() {
        return bufferedModeDuration;
    }

    public void setBufferedModeDuration(int pDuration) {
        bufferedModeDuration = pDuration;
    }

    public boolean isDemoDevice() {
        return demoDevice;
    }

    public void setDemoDevice(boolean isDemo) {
        demoDevice = isDemo;
    }

    public ECG_DEVICE_WIFI_CONNECTIVITY_STATUS getWifi_connectivity_status() {
        return wifi_connectivity_status;
    }

    public void setWifi_connectivity_status(
            ECG_DEVICE_WIFI_CONNECTIVITY_STATUS pWifi_connectivity_status) {
        wifi_connectivity_status = pWifi_connectivity_status;
    }

    public ECG_DEVICE_SIMULATION_FUNCTION_STATUS getSimulation_function_status() {
        return simulation_function_status;
    }

    public void setSimulation_function_status(
            ECG_DEVICE_SIMULATION_FUNCTION_STATUS pSimulation_function_status) {
        simulation_function_status = pSimulation_function_status;
    }

    /**
     * Public method to get the battery level state from the status battery state
     */
    public static ECG_DEVICE_BATTERY_LEVEL_STATE getBatteryLevelState(byte pStatusBatteryState) {
        // Starts from the undefined state so that any unmatched nibble returns a defined constant
        // rather than null.
        ECG_DEVICE_BATTERY_LEVEL_STATE retVal = ECG_DEVICE_BATTERY_LEVEL_STATE.BATTERY_INIT_UNDEFINED_LEVEL_STATE;
        int batteryLevelStatus;

        // Only the low four bits carry the level, giving 0..15; for byte 0x23 this yields 3,
        // BATTERY_NORMAL_LEVEL, while 4 to 15 keep the undefined state.
        batteryLevelStatus = pStatusBatteryState & 0x0f;    // Battery level state status extracted

        // The lookup runs twice, once to test for null and once to fetch the result; both calls
        // return the same constant.
        if (ECG_DEVICE_BATTERY_LEVEL_STATE.getECGDeviceBatteryLevelState(batteryLevelStatus) != null) {
            retVal = ECG_DEVICE_BATTERY_LEVEL_STATE.getECGDeviceBatteryLevelState(batteryLevelStatus);
        }

        return retVal;
    }

    /**
     * Public method to get "Battery Charging State" from the status battery state
     */
    public static ECG_DEVICE_BATTERY_CHARGING_STATE getBatteryChargingState(byte pStatusBatteryState) {
        ECG_DEVICE_BATTERY_CHARGING_STATE retVal = ECG_DEVICE_BATTERY_CHARGING_STATE.BATTERY_CHARGE_INIT_UNDEFINED_CHARGING_STATE;
        int batteryChargingStatus;

        // Masks the high four bits before shifting, so the sign extension of a negative byte is
        // removed: byte 0x23 gives 2 (charging), and byte 0xA3 gives 10, which matches nothing and
        // keeps the undefined state.
        batteryChargingStatus = (pStatusBatteryState & 0xf0) >> 4; // Battery charging state status extracted

        if (ECG_DEVICE_BATTERY_CHARGING_STATE.getECGDeviceBatteryChargingState(batteryChargingStatus) != null) {
            retVal = ECG_DEVICE_BATTERY_CHARGING_STATE.getECGDeviceBatteryChargingState(batteryChargingStatus);
        }

        return retVal;
    }

    /**
     * Public method to return the battery percentage based on input raw battery readout
     */
    public short calculateBatteryPercentage(int pRawInputValue, byte pStatusBatteryState) {
        // Any device type without a case of its own keeps this 0.
        short retVal = 0;
        int rawInputValue;

        // The device type must be non-null, because switching on a null enum reference throws
        // NullPointerException.
        switch (this.getDeviceType()) {
            case DEVELOPER_OLIMEX:
                retVal = 100;
                break;
            case ECG6_RevB_PIC32MX460F512L:
            case ECG12_RevB_PIC32MX340F512H:
            case WECG_REVB:
            case WECG_REVC:
                // For the four real boards the percentage is a linear position of the raw reading
                // between the board's low and max bounds from the static maps.
                rawInputValue = pRawInputValue;

                // Readings at or below the low bound give 0, which also keeps the numerator from
                // going negative.
                if (rawInputValue > LOW_BATTERY_VALUE_HM.get(this.getDeviceType())) {
                    // Integer arithmetic truncates: for WECG_REVB (low 696, max 859) a reading of
                    // 780 gives 100*84/163 = 51, and for ECG6 (low 480, max 576) a reading of 528
                    // gives 4800/96 = 50. A reading above the max bound is not clamped, so 900 on
                    // WECG_REVB gives 125.
                    retVal = (short) ((100 * (rawInputValue - LOW_BATTERY_VALUE_HM.get(this.getDeviceType())))
                            / (MAX_BATTERY_VALUE_HM.get(this.getDeviceType()) - LOW_BATTERY_VALUE_HM.get(this.getDeviceType())));
                } else {
                    retVal = 0;
                }
                break;
            // The Olimex development board and the demo device always report 100 regardless of the
            // reading.
            case ECG_DEMO:
                retVal = 100;
                break;
            case UNSUPPORTED_DEV:
                retVal = 0;
                break;
            default:
                break;
        }

        return retVal;
    }

    /**
     * Public method to return the comm status based on input rawbyte
     */
    public static ECG_DEVICE_COMM_STATUS getDeviceCommStatus(byte pRawInputValue) {
        // Starts from the invalid state so that any byte without a matching code decodes to a
        // non-null constant.
        ECG_DEVICE_COMM_STATUS retVal = ECG_DEVICE_COMM_STATUS.DEV_STATUS_COMM_INVALID_STATE;
        // Masking with 0xff reads the byte as unsigned 0..255, so byte -1 becomes 255 and decodes
        // to the fallback.
        int rawInputValue = pRawInputValue & 0xff;

        if (ECG_DEVICE_COMM_STATUS.getECGDeviceCommStatus(rawInputValue) != null) {
            retVal = ECG_DEVICE_COMM_STATUS.getECGDeviceCommStatus(rawInputValue);
        }

        return retVal;
    }

    /**
     * Public method to return the sample/record status based on input rawbyte
     */
    public static ECG_DEVICE_SAMPLE_RECORD_STATUS getDeviceSampleRecordStatus(byte pRawInputValue) {
        // Fallback is DEV_STATUS_SAMPLE_RECORD_INVALID; the masked byte ranges over 0..255, so
        // only raw values 0 to 3 select another constant.
        ECG_DEVICE_SAMPLE_RECORD_STATUS retVal = ECG_DEVICE_SAMPLE_RECORD_STATUS.DEV_STATUS_SAMPLE_RECORD_INVALID;
        int rawInputValue = pRawInputValue & 0xff;

        if (ECG_DEVICE_SAMPLE_RECORD_STATUS.getECGDeviceSampleRecordStatus(rawInputValue) != null) {
            retVal = ECG_DEVICE_SAMPLE_RECORD_STATUS.getECGDeviceSampleRecordStatus(rawInputValue);
        }

        return retVal;
    }

    /**
     * Public method to return the WiFi connectivity status based on input rawbyte
     */
    public static ECG_DEVICE_WIFI_CONNECTIVITY_STATUS getDeviceWifiConnectivityStatus(byte pRawInputValue) {
        // Fallback is DEV_STATUS_WIFI_CONN_INVALID; raw values 0 to 2 select the matching
        // connection type and every other byte keeps the fallback.
        ECG_DEVICE_WIFI_CONNECTIVITY_STATUS retVal = ECG_DEVICE_WIFI_CONNECTIVITY_STATUS.DEV_STATUS_WIFI_CONN_INVALID;
        int rawInputValue = pRawInputValue & 0xff;

        if (ECG_DEVICE_WIFI_CONNECTIVITY_STATUS.getECGDeviceWifiConnectivityStatus(rawInputValue) != null) {
            retVal = ECG_DEVICE_WIFI_CONNECTIVITY_STATUS.getECGDeviceWifiConnectivityStatus(rawInputValue);
        }

        return retVal;
    }

    /**
     * Public method to return the simulation function status based on input rawbyte
     */
    public static ECG_DEVICE_SIMULATION_FUNCTION_STATUS getDeviceSimulationFunctionStatus(byte pRawInputValue) {
        // Raw values 0 to 3 select the matching simulation constant; any other byte returns
        // no-simulation.
        ECG_DEVICE_SIMULATION_FUNCTION_STATUS retVal = ECG_DEVICE_SIMULATION_FUNCTION_STATUS.DEV_STATUS_SIM_FUNC_NO_SIMULATION;
        int rawInputValue = pRawInputValue & 0xff;

        if (ECG_DEVICE_COMM_STATUS.getECGDeviceCommStatus(rawInputValue) != null) {
            retVal = ECG_DEVICE_SIMULATION_FUNCTION_STATUS.getECGDeviceSimulationFunctionStatus(rawInputValue);
        }

        return retVal;
    }

    /**
     * Public method that Generates ECGDevice object in Discovered State
     */
    public ECGDevice(ECG_DEVICE_TYPE pDevType, ECG_DEVICE_CHANNELS pDevChannels) {
        // Builds a device with no sampling rate, addresses or name yet; mode, WiFi and simulation
        // fields start at their unknown or none constants so that none of them is null after
        // construction.
        deviceType = pDevType;
        deviceChannels = pDevChannels;
        setOperationMode(ECG_DEVICE_OPERATION_MODE.ECG_UNKNOWN_OPERATION_MODE);
        samplingRate = 0;
        samplesPerADCInterval = 0;
        sendRate = 0;
        bufferedModeDuration = 0;
        addrIP = "";
        addrMAC = "";
        setFriendlyName("");
        // The firmware text starts as the constant from ECGCommConstants rather than blank, so
        // toString and toNiceInfoString print it until setFWVersion replaces it.
        setFWVersion(ECGCommConstants.CURRENT_ECG_DEVICE_FIRMWARE);
        setFreshlyDiscovered(true);
        setDiscoveredTimestampMS(0);
        setWifi_connectivity_status(ECG_DEVICE_WIFI_CONNECTIVITY_STATUS.DEV_STATUS_WIFI_CONN_INVALID);
        setSimulation_function_status(ECG_DEVICE_SIMULATION_FUNCTION_STATUS.DEV_STATUS_SIM_FUNC_NO_SIMULATION);

        // A null device type throws NullPointerException here, as the switch runs on it.
        switch (deviceType) {
            case ECG_DEMO:
                setDemoDevice(true);

                // Each demo channel count gets its own fixed MAC, so demo devices with different
                // channel counts are distinct under equals and hashCode; an unknown channel count
                // leaves the MAC "". A null channel value would throw NullPointerException in this
                // switch.
                switch (pDevChannels) {
                    case ECG_1CH:
                        addrMAC = "00-00-00-00-00-01";
                        break;
                    case ECG_6CH:
                        addrMAC = "00-00-00-00-00-06";
                        break;
                    case ECG_12CH:
                        addrMAC = "00-00-00-00-00-0C";
                        break;
                    default:
                        break;
                }
                break;
            default:
                setDemoDevice(false);
                break;
        }
    }


    /**
     * Public method that Generates ECGDevice object with specified sampling rate
     */
    public ECGDevice(ECG_DEVICE_TYPE pDevType, ECG_DEVICE_CHANNELS pDevChannels, int pSampleRate) {
        // Same setup as the two-argument constructor, except that the sampling rate is taken from
        // the caller.
        deviceType = pDevType;
        deviceChannels = pDevChannels;

        setOperationMode(ECG_DEVICE_OPERATION_MODE.ECG_UNKNOWN_OPERATION_MODE);
        // Non-positive rates are stored as 0, so a rate of -5 becomes 0 and 250 stays 250.
        samplingRate = ((pSampleRate > 0) ? pSampleRate : 0);
        samplesPerADCInterval = 0;
        sendRate = 0;
        bufferedModeDuration = 0;
        addrIP = "";
        addrMAC = "";
        setFriendlyName("");
        setFWVersion(ECGCommConstants.CURRENT_ECG_DEVICE_FIRMWARE);
        setFreshlyDiscovered(true);
        setDiscoveredTimestampMS(0);
        setWifi_connectivity_status(ECG_DEVICE_WIFI_CONNECTIVITY_STATUS.DEV_STATUS_WIFI_CONN_INVALID);
        setSimulation_function_status(ECG_DEVICE_SIMULATION_FUNCTION_STATUS.DEV_STATUS_SIM_FUNC_NO_SIMULATION);

        switch (deviceType) {
            case ECG_DEMO:
                setDemoDevice(true);

                switch (pDevChannels) {
                    case ECG_1CH:
                        addrMAC = "00-00-00-00-00-01";
                        break;
                    case ECG_6CH:
                        addrMAC = "00-00-00-00-00-06";
                        break;
                    case ECG_12CH:
                        addrMAC = "00-00-00-00-00-0C";
                        break;
                    default:
                        break;
                }
                break;
            default:
                setDemoDevice(false);
                break;
        }
    }


    public ECG_DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    /**
     * Changing the type changes which battery bounds calculateBatteryPercentage uses, and which
     * case it takes.
     */
    public void setDeviceType(ECG_DEVICE_TYPE pDeviceType) {
        this.deviceType = pDeviceType;
    }

    public ECG_DEVICE_CHANNELS getDeviceChannels() {
        return deviceChannels;
    }

    public void setDeviceChannels(ECG_DEVICE_CHANNELS pDeviceChannels) {
        this.deviceChannels = pDeviceChannels;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(int pSamplingRate) {
        this.samplingRate = pSamplingRate;
    }

    public int getSamplesPerADCInterval() {
        return samplesPerADCInterval;
    }

    public void setSamplesPerADCInterval(int pSamplesPerADCInterval) {
        this.samplesPerADCInterval = pSamplesPerADCInterval;
    }

    public int getSendRate() {
        return sendRate;
    }

    public void setSendRate(int pSendRate) {
        this.sendRate = pSendRate;
    }

    public String getAddrIP() {
        return addrIP;
    }

    public void setAddrIP(String pAddrNW) {
        this.addrIP = pAddrNW;
    }

    public String getAddrMAC() {
        return addrMAC;
    }

    /**
     * Changes the device's identity, so an instance already held in a hashed set or map keyed by
     * this object would sit in the wrong bucket after the MAC changes.
     */
    public void setAddrMAC(String pAddrMAC) {
        this.addrMAC = pAddrMAC;
    }


    @Override
    public int hashCode() {
        // The result is the hash of the upper-cased MAC plus 31, with ordinary int overflow
        // wrapping on the addition.
        int result = 0;
        StringBuilder strBld = new StringBuilder();

        // A blank or whitespace-only MAC adds nothing, so every such device hashes to 31. A null
        // MAC is appended as the text "null" and hashed as that. The MAC is hashed in upper case,
        // as equals compares it ignoring case.
        strBld.append(this.getAddrMAC());

        if ((strBld.toString() != null) && (strBld.toString().trim().compareTo("") != 0)) {
            result += strBld.toString().toUpperCase(Locale.ROOT).hashCode();
        }

        result += 31;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is decided by the MAC address alone; type, channels and all other fields are
        // ignored, so two objects for the same MAC compare equal even when their other fields
        // differ.
        boolean retVal = true;

        if (this == obj) {
            retVal = true;    // same Object, same address...
            return retVal;
        }

        if (obj == null) {
            retVal = false;
            return retVal;
        }

        // Exact class comparison, so an instance of a subclass never equals a plain ECGDevice,
        // which keeps the relation symmetric.
        if (getClass() != obj.getClass()) {
            retVal = false;
            return retVal;
        }

        ECGDevice other = (ECGDevice) obj;

        // Case-insensitive, so "aa-bb" equals "AA-BB"; both MACs must be non-null, as
        // compareToIgnoreCase throws NullPointerException on a null receiver or argument.
        if (this.getAddrMAC().compareToIgnoreCase(other.getAddrMAC()) != 0) {
            retVal = false;
            return retVal;
        }

        return retVal;
    }

    @Override
    public String toString() {
        // Produces a comma-separated line of every field; the friendly name, firmware, MAC and IP
        // are each skipped when blank. For a WECG revC with name "Lab", blank firmware, one
        // channel, 250 Hz and no addresses: "WECG revC (PIC32MX340F512H) (Lab),  (1) 250Hz, 0, 0,
        // true, Unknown, 0".
        String retVal = "";

        if (this == null) {
            return retVal;
        }

        StringBuilder outputStrBld = new StringBuilder();

        outputStrBld.append(this.getDeviceType());

        // The friendly name, firmware text, MAC and IP must be non-null, as trim is called on
        // each.
        if (this.getFriendlyName().trim().compareTo("") != 0) {
            outputStrBld.append(" (");
            outputStrBld.append(this.getFriendlyName().trim());
            outputStrBld.append(")");
            outputStrBld.append(", ");
        }

        if (this.getFWVersion().trim().compareTo("") != 0) {
            outputStrBld.append(" [");
            outputStrBld.append(this.getFWVersion().trim());
            outputStrBld.append("], ");
        }

        // The channel part is always printed, with its leading space, through the channel enum's
        // own toString, so an unknown channel count shows "(Unknown)".
        outputStrBld.append(" (");
        outputStrBld.append(this.getDeviceChannels());
        outputStrBld.append(") ");
        outputStrBld.append(this.getSamplingRate());
        outputStrBld.append("Hz, ");

        if (this.getAddrMAC().trim().compareTo("") != 0) {
            outputStrBld.append(this.getAddrMAC());
            outputStrBld.append(", ");
        }

        if (this.getAddrIP().trim().compareTo("") != 0) {
            outputStrBld.append(this.getAddrIP());
            outputStrBld.append(", ");
        }

        // The trailing fields carry no labels; their order is samples per ADC interval, send rate,
        // freshly-discovered flag, operation mode and buffered duration.
        outputStrBld.append(this.getSamplesPerADCInterval());
        outputStrBld.append(", ");
        outputStrBld.append(this.getSendRate());
        outputStrBld.append(", ");
        outputStrBld.append(this.isFreshlyDiscovered());
        outputStrBld.append(", ");
        outputStrBld.append(this.getOperationMode());
        outputStrBld.append(", ");
        outputStrBld.append(this.getBufferedModeDuration());

        retVal = outputStrBld.toString();

        return retVal;
    }

    /**
     * Nicer String for diagnostics purposes
     */
    public String toNiceInfoString() {
        // Labelled, space-separated variant of toString for diagnostics; like toString it requires
        // non-null name, firmware, MAC and IP strings.
        String retVal = "";

        if (this == null) {
            return retVal;
        }

        StringBuilder outputStrBld = new StringBuilder();

        outputStrBld.append(this.getDeviceType());

        if (this.getFriendlyName().trim().compareTo("") != 0) {
            outputStrBld.append(" (");
            outputStrBld.append(this.getFriendlyName().trim());
            outputStrBld.append(")");
        }

        if (this.getFWVersion().trim().compareTo("") != 0) {
            outputStrBld.append(" [");
            outputStrBld.append(this.getFWVersion().trim());
            outputStrBld.append("]");
        }
        // The channel, sampling rate and mode parts are always present; only the name, firmware,
        // MAC and IP depend on being non-blank.
        outputStrBld.append(" Ch: ");
        outputStrBld.append(this.getDeviceChannels());

        outputStrBld.append(" Sampl. Rate: ");
        outputStrBld.append(this.getSamplingRate());
        outputStrBld.append("Hz");

        outputStrBld.append(" Mode: ");
        outputStrBld.append(this.getOperationMode());

        // In buffered mode the duration is shown in minutes, e.g. 15 gives "Mode: Buffered per
        // 15min ".
        if (this.getOperationMode() == ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_BUFFERED) {
            outputStrBld.append(" per ");
            outputStrBld.append(this.getBufferedModeDuration());
            outputStrBld.append("min ");
        } else if (this.getOperationMode() == ECG_DEVICE_OPERATION_MODE.ECG_OPERATION_MODE_REAL_TIME) {
            // In real-time mode any positive buffered duration is shown only as "(mem)"; zero or a
            // negative value shows "(no mem)". Other modes add nothing after the mode text.
            if (this.getBufferedModeDuration() > 0) {
                outputStrBld.append(" (mem) ");
            } else {
                outputStrBld.append(" (no mem) ");
            }
        }

        if (this.getAddrMAC().trim().compareTo("") != 0) {
            outputStrBld.append(" MAC: ");
            outputStrBld.append(this.getAddrMAC());
        }

        if (this.getAddrIP().trim().compareTo("") != 0) {
            outputStrBld.append(" IP: ");
            outputStrBld.append(this.getAddrIP());
        }

        retVal = outputStrBld.toString();

        return retVal;
    }


}
