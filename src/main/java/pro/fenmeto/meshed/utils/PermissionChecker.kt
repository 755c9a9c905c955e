/*
 * Reports whether the runtime permissions each mesh transport needs are granted, choosing the
 * permission set by the running API level. The per-transport has...Permissions methods chain
 * hasPermission calls with short-circuit &&, so they stop at the first denied permission.
 * getMissingPermissions repeats the same sets one check at a time so that it can list every denied
 * permission. Wi-Fi Aware reuses the Wi-Fi Direct check, so both transports always require
 * identical permissions. No state is kept, and every call queries the Context afresh.
 */
package pro.fenmeto.meshed.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Utility for checking Android permissions required by mesh networking transports.
 *
 * Provides transport-specific permission checks.
 *
 * ## Permission Requirements by Transport
 *
 * ### Bluetooth Low Energy (BLE)
 * - **Android 12+ (API 31+)**:
 *   - `BLUETOOTH_SCAN`
 *   - `BLUETOOTH_CONNECT`
 *   - `BLUETOOTH_ADVERTISE`
 *   - `ACCESS_FINE_LOCATION`
 *
 * - **Android 11 and below**:
 *   - `BLUETOOTH`
 *   - `BLUETOOTH_ADMIN`
 *   - `ACCESS_FINE_LOCATION`
 *
 * ### Wi-Fi Aware
 * - `ACCESS_FINE_LOCATION`
 * - `CHANGE_WIFI_STATE`
 * - `NEARBY_WIFI_DEVICES` - Required on Android 13+ (API 33+)
 *
 * ### Wi-Fi Direct
 * - Same permissions as Wi-Fi Aware
 *
 * ### Ultra-Wideband (UWB)
 * - **Android 12+ (API 31+)**:
 *   - `UWB_RANGING`
 *
 * - **Android 11 and below**: no permission is checked (returns true)
 */
object PermissionChecker {

    /**
     * Check if all required BLE permissions are granted.
     *
     * Required permissions depend on Android version:
     * - Android 12+ (API 31): BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, ACCESS_FINE_LOCATION
     * - Android 11 and below: BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_FINE_LOCATION
     *
     * @param context application context
     * @return true if all permissions granted, false otherwise
     */
    fun hasBlePermissions(context: Context): Boolean {
        // On API 31 and up the three runtime Bluetooth permissions take the place of BLUETOOTH and
        // BLUETOOTH_ADMIN. ACCESS_FINE_LOCATION is required in both branches.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasPermission(context, Manifest.permission.BLUETOOTH_SCAN) &&
            hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT) &&
            hasPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) &&
            hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            hasPermission(context, Manifest.permission.BLUETOOTH) &&
            hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN) &&
            hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Check if all required Wi-Fi Direct permissions are granted.
     *
     * Note: Wi-Fi Direct shares the same permissions with Wi-Fi Aware.
     *
     * Required permissions:
     * - ACCESS_FINE_LOCATION
     * - CHANGE_WIFI_STATE
     * - NEARBY_WIFI_DEVICES (Android 13+ / API 33+)
     *
     * @param context application context
     * @return true if all permissions granted, false otherwise
     */
    fun hasWifiDirectPermissions(context: Context): Boolean {
        // ACCESS_FINE_LOCATION and CHANGE_WIFI_STATE are checked on every API level, and this is
        // true only if both are granted.
        val basePermissions = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                             hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)

        // NEARBY_WIFI_DEVICES is only checked on API 33 and up; older devices pass on the base
        // pair alone.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            basePermissions && hasPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES)
        } else {
            basePermissions
        }
    }

    /**
     * Check if all required Wi-Fi Aware permissions are granted.
     *
     * Required permissions:
     * - ACCESS_FINE_LOCATION
     * - CHANGE_WIFI_STATE
     * - NEARBY_WIFI_DEVICES (Android 13+ / API 33+)
     *
     * @param context application context
     * @return true if all permissions granted, false otherwise
     */
    fun hasWifiAwarePermissions(context: Context): Boolean {
        // Wi-Fi Aware shares the same permissions with Wi-Fi Direct
        return hasWifiDirectPermissions(context)
    }

    /**
     * Check if all required UWB permissions are granted.
     *
     * For Android 11 and below, returns true.
     *
     * Required permissions (API 31+):
     * - UWB_RANGING
     *
     * @param context application context
     * @return true if all permissions granted (or below API 31), false otherwise
     */
    fun hasUwbPermissions(context: Context): Boolean {
        // The UWB permission is referenced by its string name. Below API 31 the method returns
        // true without querying the Context.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasPermission(context, "android.permission.UWB_RANGING")
        } else {
            true
        }
    }

    /**
     * Check if a specific permission is granted.
     */
    private fun hasPermission(context: Context, permission: String?): Boolean {
        // A null name returns false without calling checkSelfPermission, and any result other than
        // PERMISSION_GRANTED counts as not granted.
        return permission != null &&
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Get list of missing permissions for a specific transport.
     *
     * @param context application context
     * @param transportType transport identifier: "ble", "wifi_aware"/"wifiAware", "wifi_direct"/"wifiDirect", "uwb"
     * @return list of missing permission strings (empty if all granted or the transport is unknown)
     */
    fun getMissingPermissions(context: Context, transportType: String?): List<String> {
        // Entries are appended in the same order the has...Permissions methods check them, and
        // each permission appears at most once.
        val missing = mutableListOf<String>()

        // Matching ignores case, so "BLE" and "ble" behave alike. A null or unrecognised type
        // matches no branch, and the empty list is returned.
        when (transportType?.lowercase()) {
            "ble" -> {
                // The API-level split mirrors hasBlePermissions. Fine location is checked after
                // either branch, so when it is missing it is always the last entry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (!hasPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
                        missing.add(Manifest.permission.BLUETOOTH_SCAN)
                    }
                    if (!hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                        missing.add(Manifest.permission.BLUETOOTH_CONNECT)
                    }
                    if (!hasPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE)) {
                        missing.add(Manifest.permission.BLUETOOTH_ADVERTISE)
                    }
                } else {
                    if (!hasPermission(context, Manifest.permission.BLUETOOTH)) {
                        missing.add(Manifest.permission.BLUETOOTH)
                    }
                    if (!hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)) {
                        missing.add(Manifest.permission.BLUETOOTH_ADMIN)
                    }
                }
                if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    missing.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            }

            "wifi_aware", "wifi_direct", "wifiaware", "wifidirect" -> {
                // Wi-Fi Aware and Wi-Fi Direct share one branch, consistent with
                // hasWifiAwarePermissions delegating to hasWifiDirectPermissions.
                if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    missing.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                if (!hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)) {
                    missing.add(Manifest.permission.CHANGE_WIFI_STATE)
                }
                // Below API 33 the && stops before hasPermission is called, so NEARBY_WIFI_DEVICES
                // is never reported there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !hasPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES)) {
                    missing.add(Manifest.permission.NEARBY_WIFI_DEVICES)
                }
            }

            "uwb" -> {
                // Below API 31 nothing is checked and the list stays empty, consistent with
                // hasUwbPermissions returning true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !hasPermission(context, "android.permission.UWB_RANGING")) {
                    missing.add("android.permission.UWB_RANGING")
                }
            }
        }

        // An empty result means either that every permission for a recognised transport is granted
        // or that the transport was not recognised.
        return missing
    }
}
