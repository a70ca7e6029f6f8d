package net.solnemex.SolneMex.Utils.Diagnostic;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Device snapshot filled by Diagnostic.diagnose. Gson serializes every field by reflection, so
 * each field, including the string label, appears in the JSON.
 */
public class Diagnosis {

    // NETWORK DIAGNOSTIC ||||||||||||||||||||||||||||||||||||||||||||||||||||||
    int networkType;
    /**
     * Kept when the network type code has no label.
     */
    String networkTypeString = "UNKNOWN";

    long uptime;
    long totalRAM;
    long availHeapSizeInMB;
    long totalInternalMemorySize; // Device is capable of storage; Total Internal storage available on device
    long availableInternalMemorySize; // Device is capable of storage; Available Internal space on device
    long totalExternalMemorySize; // Device is capable of storage; Total External storage available on device
    long availableExternalMemorySize; // Device is capable of storage; Available External space on device

    int batteryPercentage;

    boolean isRooted;
    boolean isNetworkAvailable;
    boolean isWiFiEnabled;
    String wifiLinkSpeed;
    String ipv4;
    String ipv6;

    String osVersion;
    int apiLevel;
    String osCodename;
    String deviceModel;
    String deviceManufacturer;
    boolean isDeviceCharging;

    public String toJSONString() {
        return (new Gson()).toJson(this);
    }

    public JsonObject toJSON() {
        // Round-trips through the JSON string to get a Gson tree object.
        return (new Gson()).fromJson(this.toJSONString(), JsonObject.class);
    }
}
