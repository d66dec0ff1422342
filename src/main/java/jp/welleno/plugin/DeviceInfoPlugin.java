/*
 * Answers two Cordova actions from the web layer, taking the package manager from MainActivity's
 * instance. "getDeviceApplication" lists the label of every installed application under "all" and
 * sets three numbered boolean flags when a label equals one of three fixed strings. "getVersion"
 * reads the version name of one fixed package. Both actions return their result through the
 * callback context's success call.
 */
package jp.welleno.plugin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.valmenix.radio.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin answering "getDeviceApplication" with a JSON summary of installed apps and
 * "getVersion" with the version name of the "jp.valmenix.radio" package.
 */
public class DeviceInfoPlugin extends CordovaPlugin {
    private final String ACTION_GET_DEVICEAPPLICATION = "getDeviceApplication";
    private final String ACTION_GET_VERSION = "getVersion";


    /**
     * 端末からのアクション要求に対応
     *
     * @param action リクエストされたアクション
     * @param args   入力データ
     * @param cbc    コールバックを呼び出す対象
     * @return 常に true
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cbc) throws JSONException {
        PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);
        if (ACTION_GET_DEVICEAPPLICATION.equals(action)) {
            PackageManager pm = MainActivity.getInstance().getPackageManager();
            List<ApplicationInfo> listAppcations = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            JSONObject dto = new JSONObject();
            List<String> list = new ArrayList<>();
            // The flags start false and only ever flip to true, so a key reads true when at least
            // one installed app carries the matching label; labels that match none of the three
            // are still listed.
            dto.put("1", false);
            dto.put("2", false);
            dto.put("3", false);

            for (ApplicationInfo appInfo : listAppcations) {
                if (null != appInfo.loadLabel(pm).toString()) {

                    Log.d("getDeviceApplication", appInfo.loadLabel(pm).toString());
                    list.add(appInfo.loadLabel(pm).toString());

                    if ("Facebook".equals(appInfo.loadLabel(pm).toString())) {
                        dto.put("1", true);
                    } else if ("Twitter".equals(appInfo.loadLabel(pm).toString())) {
                        dto.put("2", true);
                    } else if ("Google+".equals(appInfo.loadLabel(pm).toString())) {
                        dto.put("3", true);
                    }
                }
            }

            // "all" keeps labels in the order the package manager returned them, including
            // duplicates when two apps share a label.
            dto.put("all", new JSONArray(list));

            cbc.success(dto);
        } else if (ACTION_GET_VERSION.equals(action)) {
            PackageInfo packageInfo = null;
            try {
                // The package name is a literal here; neither action reads anything from args.
                packageInfo = MainActivity.getInstance().getPackageManager().getPackageInfo(
                        "jp.valmenix.radio", PackageManager.GET_META_DATA);
                Log.d("DeviceInfoPlugin", String.valueOf(packageInfo.versionName));
                Log.d("DeviceInfoPlugin", packageInfo.packageName);
            } catch (Exception e) {
                Log.e("DeviceInfoPlugin", e.getMessage());
            }
            cbc.success(String.valueOf(packageInfo.versionName));
        }
        return true;
    }
}
