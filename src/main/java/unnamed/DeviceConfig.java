/*
 * Reads and writes device identity and settings as key-value pairs through SharedPreferenceHelper,
 * one key per property, with each getter passing a default: empty text for strings and 1 for
 * product type.
 */
package unnamed;

import android.content.Context;

import net.zenretia.communication.library.utils.SharedPreferenceHelper;

public class DeviceConfig {
    private Context context;
    private SharedPreferenceHelper prefs;

    public DeviceConfig(Context context) {
        this.context = context;
        prefs = new SharedPreferenceHelper(context);
    }

    public String getDeviceName() {
        // getProductKey and getDeviceName feed the ProductKey and DeviceName fields that
        // MessagePublisher.publish adds to every message it sends.
        return prefs.getString("device_name", "");
    }

    public void setDeviceName(String deviceName) {
        prefs.saveString("device_name", deviceName);
    }

    public String getProductKey() {
        return prefs.getString("product_key", "");
    }

    public void setProductKey(String productKey) {
        prefs.saveString("product_key", productKey);
    }

    public int getProductType() {
        // Unlike the string getters, passes 1 rather than an empty value as the default.
        return prefs.getInt("product_type", 1);
    }

    public void setProductType(int productType) {
        prefs.saveInt("product_type", productType);
    }

    public String getBusinessId(){ return prefs.getString("business_id", "");}

    public void setBusinessId(String businessId) {
        prefs.saveString("business_id", businessId);
    }

    public String getDeviceSecret() { return prefs.getString("device_secret", "");}

    public void setDeviceSecret(String deviceSecret) {
        prefs.saveString("device_secret", deviceSecret);
    }

    public String getCellCodes(){ return prefs.getString("cell_codes", "");}

    public void setCellCodes(String cellCodes) { prefs.saveString("cell_codes", cellCodes);}
}
