/*
 * Reports fixed facts about the host Android device to script code. The OS name is a constant. The
 * version, model, manufacturer and brand come straight from android.os.Build. The device
 * identifier is read from the secure settings through the content resolver of the activity that
 * hosts the runtime's web view. Every method is a single read, and nothing is kept between calls.
 */
package oz.toto.framework.js;

import oz.toto.framework.OZTotoObject;

public class OZTotoDevice extends OZTotoObject {

    /**
     * Get the operating system name.<br>
     *
     * <br>
     * // Example<br><br>
     * var osname = OZTotoDevice.getOSName();<br>
     * if ( osname == "Android" ) { ... }
     *
     * @return {String} The operating system name.
     */
    public String getOSName() {
        // The name is a literal, so it is the same on every device and never asks the platform.
        return "Android";
    }

    /**
     * Returns the OS version number.
     *
     * <br>
     * // Example<br><br>
     * var osver = OZTotoDevice.getOSVersion();<br>
     * if ( osver > 4 ) { ... }
     *
     * @return {Integer} The OS version.
     */
    public int getOSVersion() {

        // SDK_INT is the API level as an integer, not the release string, so scripts compare it as
        // a number, as in the example.
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Returns the English-language product name of the current mobile device.
     * The return value may depend on the carrier of the device.<br>
     *
     * <br>
     * // Example<br><br>
     * var deviceName = OZTotoDevice.getModelName();<br>
     * if ( deviceName == "Nexus4(IS11LG)" ) { ... }
     *
     * @return {String} The English-language product name of the mobile device.
     */
    public String getModelName() {
        return android.os.Build.MODEL;
    }

    /**
     * Gets information about the device's hardware and software status.<br>
     *
     * <br>
     * uuid : a unique ID for the device<br>
     *
     * <br>
     * // Example<br><br>
     * var uuid = OZTotoDevice.getUUID();
     *
     * @return {String} The unique identifier of the device.
     */
    public String getUUID() {
        // Needs the runtime to have a web view attached to an activity. The ANDROID_ID value is
        // looked up again on every call rather than cached.
        return android.provider.Settings.Secure.getString(__runtime__().getWebView().getActivity().getContentResolver(),
                                                android.provider.Settings.Secure.ANDROID_ID);
    }



    /**
     * Returns English language description of the current device (may depend on operator).<br>
     * Eg. DOCOMO Nexus4 (IS11LG)
     *
     * <br>
     * // Example<br><br>
     * var deviceName = OZTotoDevice.getDeviceName();<br>
     * if ( deviceName == "Nexus S" ) { ... }
     *
     * @return {String} the name of the device.
     */
    public String getDeviceName() {
        // Reads the same Build.MODEL field as getModelName, so the two methods always return the
        // same string.
        return android.os.Build.MODEL;
    }
    /**
     * Returns devices manufacturer.<br>
     * Eg. samsung
     *
     * <br>
     * // Example<br><br>
     * var manufacturer = OZTotoDevice.getManufacturer();
     *
     * @return {String} the manufacturer of the device.
     */
    public String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }
    /**
     * Returns Manufacturer's Model Name "Brand" for tablet and smart phone<br>
     * Eg. google
     *
     * <br>
     * // Example<br><br>
     * var brand = OZTotoDevice.getBrand();
     *
     * @return {String} Brand name of a product, as used by the end user.
     */
    public String getBrand() {
        return android.os.Build.BRAND;
    }
}
