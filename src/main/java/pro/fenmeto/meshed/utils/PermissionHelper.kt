/*
 * Checks and enforces one fixed Bluetooth permission set chosen by API level.
 * getRequiredPermissions builds that set, and hasAllPermissions, checkPermissions and the private
 * getMissingPermissions all test against it, so editing the array changes all three.
 * checkPermissions is the throwing entry point and builds its message from the missing list.
 */
package pro.fenmeto.meshed.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Helper for checking required Bluetooth permissions.
 */
object PermissionHelper {

    /**
     * Returns array of required Bluetooth permissions based on Android version.
     */
    fun getRequiredPermissions(): Array<String> {
        // On API 31 and up the three runtime Bluetooth permissions take the place of BLUETOOTH and
        // BLUETOOTH_ADMIN; ACCESS_FINE_LOCATION is in both branches, as PermissionChecker requires.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * Checks if all required permissions are granted.
     *
     * @param context Application or Activity context
     * @return true if all permissions are granted, false otherwise
     */
    fun hasAllPermissions(context: Context): Boolean {
        // all stops at the first permission that is not granted.
        return getRequiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(
                context,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Throws SecurityException if permissions are not granted.
     *
     * Use this at the start of operations that require Bluetooth permissions.
     *
     * @param context Application or Activity context
     * @throws SecurityException if permissions are missing
     */
    fun checkPermissions(context: Context) {
        if (!hasAllPermissions(context)) {
            // The missing list is queried again after the failed check. joinToString separates
            // entries with a comma and a space, for example "android.permission.BLUETOOTH_SCAN,
            // android.permission.BLUETOOTH_CONNECT".
            val missing = getMissingPermissions(context)
            throw SecurityException(
                "Missing required Bluetooth permissions: ${missing.joinToString()}"
            )
        }
    }

    /**
     * Returns list of missing permissions.
     */
    private fun getMissingPermissions(context: Context): List<String> {
        // filter keeps the array order, so missing permissions are listed in the order
        // getRequiredPermissions declares them.
        return getRequiredPermissions().filter { permission ->
            ContextCompat.checkSelfPermission(
                context,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        }
    }
}
