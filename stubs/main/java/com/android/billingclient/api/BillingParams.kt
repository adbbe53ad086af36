// Stand-in for Google Play Billing's params builders, Purchase, ProductDetails and PurchaseHistoryRecord: plain value holders.
package com.android.billingclient.api

class Purchase internal constructor(val skus: List<String>, val purchaseToken: String) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    /**
     * Fixed at PURCHASED, so a purchase is never pending here; the real value is read from the
     * purchase's data.
     */
    val purchaseState = PurchaseState.PURCHASED

    @Volatile
    var isAcknowledged = false
        internal set
}

class PurchaseHistoryRecord internal constructor(val products: List<String>, val purchaseTime: Long, val originalJson: String)

class ProductDetails internal constructor(val productId: String, val productType: String, val description: String)

class AcknowledgePurchaseParams private constructor(internal val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor() {
    class Builder internal constructor() {
        /**
         * Ignores the list it is given, so the built params carry nothing; the real builder keeps
         * the products for the purchase screen.
         */
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = this
        fun build() = BillingFlowParams()
    }

    class ProductDetailsParams private constructor() {
        class Builder internal constructor() {
            fun setProductDetails(productDetails: ProductDetails) = this
            fun build() = ProductDetailsParams()
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(internal val productList: List<Product>) {
    class Builder internal constructor() {
        private var list = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { list = productList.toList() }
        fun build() = QueryProductDetailsParams(list)
    }

    class Product private constructor(internal val productId: String, internal val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchaseHistoryParams private constructor(internal val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchaseHistoryParams(type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
