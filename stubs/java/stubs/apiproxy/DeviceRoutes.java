// Stand-in for the API proxy's push device registration, written for this project from the app's
// caller (EANotificationManager.registerWithSolberenServer). Devices are kept in memory for the
// life of the process.
package stubs.apiproxy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /2/device/register?platform=...&deviceId=...&appVersion=... keeps the device, with its
 * platform and app version (a device registered again gets the new ones), and answers
 * {"success": true}. A request without a deviceId is a 400.
 */
public class DeviceRoutes implements ApiProxyServer.Route {

    public static final String PATH = "/2/device/register";

    /** The registered devices by id: their platform and appVersion. */
    private final Map<String, Map<String, String>> mDevices = new ConcurrentHashMap<>();

    @Override
    public String answer(String method, String path, Map<String, String> query, String body) {
        if (!PATH.equals(path)) {
            return null;
        }
        String deviceId = query.get("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            throw new IllegalArgumentException("Send a deviceId.");
        }
        Map<String, String> device = new LinkedHashMap<>();
        device.put("platform", query.get("platform"));
        device.put("appVersion", query.get("appVersion"));
        mDevices.put(deviceId, device);
        return "{\"success\":true}";
    }

    /** The device's platform and appVersion, or null when it never registered. */
    public Map<String, String> getDevice(String deviceId) {
        return mDevices.get(deviceId);
    }
}
