/*
 * Builds one Diagnosis snapshot of the device and returns it for serialization. It reads network,
 * memory, battery and device details from the EasyDeviceInfo modules and adds the runtime heap.
 */
package net.solnemex.SolneMex.Utils.Diagnostic;

import android.content.Context;
import android.os.SystemClock;

import github.nisrulz.easydeviceinfo.base.EasyBatteryMod;
import github.nisrulz.easydeviceinfo.base.EasyDeviceMod;
import github.nisrulz.easydeviceinfo.base.EasyMemoryMod;
import github.nisrulz.easydeviceinfo.base.EasyNetworkMod;

public class Diagnostic {


    public static Diagnosis diagnose(Context context) {

        Diagnosis dx = new Diagnosis();

        EasyNetworkMod networkMod = new EasyNetworkMod(context);
        EasyMemoryMod memoryMod = new EasyMemoryMod(context);
        EasyBatteryMod batteryMod = new EasyBatteryMod(context);
        EasyDeviceMod deviceMod = new EasyDeviceMod(context);

        // Milliseconds since boot, including deep sleep, as reported by elapsedRealtime.
        dx.uptime = SystemClock.elapsedRealtime();
        dx.isNetworkAvailable = networkMod.isNetworkAvailable();
        dx.isWiFiEnabled = networkMod.isWifiEnabled();
        dx.wifiLinkSpeed = networkMod.getWifiLinkSpeed();
        dx.ipv4 = networkMod.getIPv4Address();
        dx.ipv6 = networkMod.getIPv6Address();
        dx.networkType = networkMod.getNetworkType();

        // Turns the numeric network type into a label; a value outside 0 to 6 matches no case and
        // leaves the field's initial "UNKNOWN".
        switch (dx.networkType) {
            case 0:
                dx.networkTypeString = "UNKNOWN";
                break;
            case 1:
                dx.networkTypeString = "WIFI_WIFIMAX";
                break;
            case 2:
                dx.networkTypeString = "CELLULAR_UNKNOWN";
                break;
            case 3:
                dx.networkTypeString = "CELLULAR_2G";
                break;
            case 4:
                dx.networkTypeString = "CELLULAR_3G";
                break;
            case 5:
                dx.networkTypeString = "CELLULAR_4G";
                break;
            case 6:
                dx.networkTypeString = "CELLULAR_UNIDENTIFIED_GEN";
                break;
        }

        // A failure here only leaves availHeapSizeInMB at zero; the other readings still run.
        try {
            Runtime info = Runtime.getRuntime();
            // Heap figures are in MiB (1048576 bytes). Free heap is the maximum heap minus what is
            // in use now: with max 256, total 64 and free 16, used is 48 and availHeapSizeInMB is
            // 208.
            long totalMem = (info.totalMemory() - info.freeMemory()) / 1048576L;
            dx.availHeapSizeInMB = info.maxMemory() / 1048576L - totalMem;
        } catch (Exception ignored) { }

        // RAM and storage values are stored as the memory module returns them, with no unit
        // conversion.
        dx.totalRAM = memoryMod.getTotalRAM();
        dx.availableInternalMemorySize = memoryMod.getAvailableInternalMemorySize();
        dx.availableExternalMemorySize = memoryMod.getAvailableExternalMemorySize();
        dx.totalInternalMemorySize = memoryMod.getTotalInternalMemorySize();
        dx.totalExternalMemorySize = memoryMod.getTotalExternalMemorySize();

        dx.batteryPercentage = batteryMod.getBatteryPercentage();
        dx.isDeviceCharging = batteryMod.isDeviceCharging();

        dx.isRooted = deviceMod.isDeviceRooted();
        dx.osVersion = deviceMod.getOSVersion();
        dx.osCodename = deviceMod.getOSCodename();
        dx.apiLevel = deviceMod.getBuildVersionSDK();
        dx.deviceModel = deviceMod.getModel();
        dx.deviceManufacturer = deviceMod.getManufacturer();

        return dx;
    }

}
