/*
 * Gives any Router an asAsync extension that wraps it in AsyncRouterAdapter.
 */
@file:JvmName("AsyncRouterAdapterKt")

package pro.fenmeto.meshed.routing

fun Router.asAsync() = AsyncRouterAdapter(this)
