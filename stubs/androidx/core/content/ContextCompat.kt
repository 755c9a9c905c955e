/*
 * Stand-in for androidx.core's ContextCompat, which no registry reachable here serves.
 * It holds only the member that Meshed calls and asks the framework's own Context.
 */
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
