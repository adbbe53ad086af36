// Stand-in for Google Play Billing's BillingClient, its listeners and BillingResult: no billing service, so it connects OK, sells nothing and unlocks nothing.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class BillingResult internal constructor(val responseCode: Int)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * Builds without a listener or an enablePendingPurchases call, where the real builder
         * throws when either is missing.
         */
        fun build() = BillingClient(listener).also { synchronized(clients) { clients.add(it) } }
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Reports OK on the main looper every time, with no service behind it; the real client
        // binds to Google Play and can fail or later call onBillingServiceDisconnected.
        onMain { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Log.i("BillingClient", "No billing service in this build: nothing is bought")
        // Shows nothing and returns BILLING_UNAVAILABLE, where the real call opens Google Play's
        // purchase screen.
        return BillingResult(BillingResponseCode.BILLING_UNAVAILABLE)
    }

    companion object {
        private val clients = Collections.newSetFromMap(WeakHashMap<BillingClient, Boolean>())
        internal val history = CopyOnWriteArrayList<PurchaseHistoryRecord>()
        internal val purchases = ConcurrentHashMap<String, Purchase>()

        fun newBuilder(context: Context) = Builder()

        private fun onMain(r: Runnable) {
            Handler(Looper.getMainLooper()).post(r)
        }

        /**
         * FOR TESTS ONLY; nothing in the app or this stand-in calls it. Records a purchase of
         * [productId] in the purchase history and, on the main looper, hands an unacknowledged
         * PURCHASED Purchase for it (responseCode OK) to the PurchasesUpdatedListener of every
         * client built so far.
         */
        @JvmStatic
        fun recordPurchaseForTest(productId: String) {
            val time = System.currentTimeMillis()
            val token = "test-token-$productId-${purchases.size}"
            val json = JSONObject().put("productId", productId).put("purchaseTime", time)
                .put("purchaseToken", token).toString()
            history.add(PurchaseHistoryRecord(listOf(productId), time, json))
            val purchase = Purchase(listOf(productId), token).also { purchases[token] = it }
            val targets = synchronized(clients) { clients.mapNotNull { it.listener } }
            onMain {
                targets.forEach { it.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase)) }
            }
        }
    }
}
