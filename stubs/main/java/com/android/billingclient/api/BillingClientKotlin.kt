// Stand-in for Google Play Billing's Kotlin suspend extensions and their result classes: answered locally, no billing service behind them.
package com.android.billingclient.api

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class PurchaseHistoryResult(val billingResult: BillingResult, val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)

private val ok get() = BillingResult(BillingClient.BillingResponseCode.OK)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val purchase = BillingClient.purchases[params.purchaseToken]
        ?: return BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
    purchase.isAcknowledged = true
    return ok
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) = ProductDetailsResult(
    ok,
    params.productList.map {
        // Invents details for every requested product, while the real query returns only products
        // set up in the Play Console.
        ProductDetails(it.productId, it.productType, "${it.productId} (no billing service in this build)")
    }
)

suspend fun BillingClient.queryPurchaseHistory(params: QueryPurchaseHistoryParams) = PurchaseHistoryResult(
    ok,
    if (params.productType == BillingClient.ProductType.INAPP) BillingClient.history.toList() else emptyList()
)
