/*
 * Snapshots device, app and network details once, at construction, from AppUtility and the stored
 * first-install build number. The getters return those captured strings, and toJson packs all
 * eleven into a JSONObject.
 */
package app.util;

import android.content.Context;

import org.json.JSONObject;

public class DeviceInfo {
    String deviceModel;
    String deviceManufacturer;
    String osVersion;
    String appVersionName;
    String appVersionCode;
    String networkOperator;
    String networkName;
    String deviceCountry;
    String firstInstallBuildNo;
    String activeNetworkDevice;
    String isFromStore;

    public DeviceInfo(Context context) {
        // These empty and "false" defaults are all overwritten by the calls below; if any of those
        // calls throws, the constructor throws too rather than keeping the defaults.
        this.deviceModel = "";
        this.deviceManufacturer = "";
        this.osVersion = "";
        this.appVersionName = "";
        this.appVersionCode = "";
        this.networkOperator = "";
        this.networkName = "";
        this.deviceCountry = "";
        this.firstInstallBuildNo = "";
        this.activeNetworkDevice = "";
        this.isFromStore = "false";

        this.deviceModel = AppUtility.getModel();
        this.deviceManufacturer = AppUtility.getManufacturer();
        this.osVersion = AppUtility.getOsVersion();
        this.appVersionName = AppUtility.getVersionName(context);
        // The version code is converted to text, so every value that toJson writes is a string.
        this.appVersionCode = String.valueOf(AppUtility.getVersionCode(context));
        this.networkOperator = AppUtility.getCarrierNameOrEmpty(context);
        this.networkName = AppUtility.getCarrierName(context);
        this.deviceCountry = AppUtility.getCountryCode(context);
        // Read as a string with "1" as the fallback when nothing was stored; LocaleHelper reads
        // the same key as an int.
        this.firstInstallBuildNo = SettingManager.getInstance(context).getString("firstInstallBuildNo", "1");
        this.activeNetworkDevice = AppUtility.getNetworkType(context);
        this.isFromStore = String.valueOf(AppUtility.isInstalledFromStore(context));
    }

    public String getActiveNetworkDevice() {
        return this.activeNetworkDevice;
    }

    public String getAppVersionName() {
        return this.appVersionName;
    }

    public String getDeviceCountry() {
        return this.deviceCountry;
    }

    public String getDeviceManufacturer() {
        return this.deviceManufacturer;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    /**
     * Keys use the capitalized names below, except isFromStore. With Android's JSONObject, a null
     * field value removes its key instead of storing it. Any exception makes this return null, so
     * callers must check the result.
     */
    public JSONObject toJson() {
        JSONObject deviceJson = new JSONObject();
        try {
            deviceJson.put("DeviceModel", this.deviceModel);
            deviceJson.put("DeviceManufacturer", this.deviceManufacturer);
            deviceJson.put("DeviceOsVersion", this.osVersion);
            deviceJson.put("AppVersionName", this.appVersionName);
            deviceJson.put("AppVersionCode", this.appVersionCode);
            deviceJson.put("NetworkOperator", this.networkOperator);
            deviceJson.put("NetworkName", this.networkName);
            deviceJson.put("DeviceCountry", this.deviceCountry);
            deviceJson.put("FirstInstallBuildNo", this.firstInstallBuildNo);
            deviceJson.put("ActiveNetworkDevice", this.activeNetworkDevice);
            deviceJson.put("isFromStore", this.isFromStore);
            return deviceJson;
        } catch (Exception e) {
            AppUtility.logException(e);
            return null;
        }
    }

    public String getNetworkOperator() {
        return this.networkOperator;
    }

    public String getOsVersion() {
        return this.osVersion;
    }
}
