// Stand-in for the app store's billing client, which needs the store app on a device. It answers
// unpaid: connecting succeeds, no product is owned and every purchase fails with a message.
package store.billing

class StoreBillingClient {
  fun connect(onResult: (Boolean) -> Unit) = onResult(true)

  fun isOwned(productId: String, onResult: (Boolean) -> Unit) = onResult(false)

  fun purchase(productId: String, onResult: (Boolean, String) -> Unit) =
    onResult(false, "$productId can't be bought without the store app")
}
