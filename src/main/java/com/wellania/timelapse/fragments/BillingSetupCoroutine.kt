/*
 * Asks Play Billing for product details and then for purchase history. It stores the product list
 * on the fragment and logs each product. It then scans the history and sets a shared-preferences
 * flag when a record's first product id is "4k". Both suspend calls finish before either result is
 * checked, so a failed product query does not stop the history check. Each result is used only
 * when its response code is OK.
 */
package com.wellania.timelapse.fragments

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchaseHistory

/**
 * Must run inside a coroutine. Any response code other than OK leaves the fragment or the
 * preferences as they were for that query.
 */
internal suspend fun billingSetup(
    fragment: CameraFragment,
    builder: QueryProductDetailsParams.Builder,
    historyParams: QueryPurchaseHistoryParams
) {
    // Call google play
    val productDetailsResult = fragment.billingClient.queryProductDetails(
        builder.build()
    )
    // Call google play
    val queryPurchases = fragment.billingClient.queryPurchaseHistory(
        historyParams
    )

    // Check productDetailsResult.
    if (productDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        // codes on ok
        fragment.productDetails = productDetailsResult.productDetailsList
        // productDetails is reassigned only on OK, so after a failed query it keeps its earlier
        // value. The list may still be null on OK, which this check covers.
        if (fragment.productDetails != null) {


            if (fragment.productDetails!!.isNotEmpty()) {
                for (product in fragment.productDetails!!) {
                    Log.v("id", product.productId)
                    Log.v("desc", product.description)
                    Log.v("type", product.productType)
                }

            }
        }
    }

    // Check queryPurchases.
    if (queryPurchases.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        // codes on ok
        if (queryPurchases.purchaseHistoryRecordList != null) {
            // is not null codes on ok
            if (queryPurchases.purchaseHistoryRecordList!!.isNotEmpty()) {

                for (record in queryPurchases.purchaseHistoryRecordList!!) {

                    // Only the first product id of each record is read, so other products in a
                    // record with several products are ignored.
                    Log.v("id2", record.products[0])
                    Log.v("desc2", record.purchaseTime.toString())
                    Log.v("json2", record.originalJson)

                    // The "tem4k" flag is only ever set to true here and never cleared. apply()
                    // writes it in the background.
                    if (record.products[0].toString() == "4k") {
                        val editor = fragment.sharedPreferences.edit()
                        editor.putBoolean("tem4k", true)
                        editor.apply()

                    }

                }


            }
        }
    }
}
