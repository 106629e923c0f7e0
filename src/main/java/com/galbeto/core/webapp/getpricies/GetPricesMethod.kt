/*
 * Reads product ids from a JSON request, asks the shared ExtendedBilling instance for their
 * prices, and answers the web page by running WebAppInterface.JS_TEMPLATE, filled with the stored
 * callbackId, through the listener. Each returned product becomes a PriceItem, and the whole list
 * is sent as JSON. If billing services are unavailable, a popup is shown and an error object is
 * sent instead. After either reply, destroy clears activity and listener, so any later reply from
 * this instance evaluates nothing.
 */
package com.galbeto.core.webapp.getpricies

import android.app.Activity
import androidx.annotation.Keep
import com.galbeto.core.ui.webview.WebViewListener
import com.galbeto.core.utils.billing.ExtendedBilling
import com.galbeto.core.utils.billing.ExtendedBilling.BillingCallback
import com.galbeto.core.webapp.WebAppInterface
import com.fsbilling.pojo.InApp
import com.fsbilling.pojo.Product
import com.fsbilling.pojo.Subscription
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.Locale

class GetPricesMethod {
    private var activity: Activity? = null
    private var listener: WebViewListener? = null
    private val callbackId: Int

    /**
     * Gson fills productsId from the "product_list" key by reflection, even though the setter is
     * private.
     */
    class GetPricesJson {
        @SerializedName("product_list")
        @Expose
        var productsId: ArrayList<String>? = null
            private set
    }

    // Field names are the keys of the JSON sent to the page
    @Keep
    private data class PriceItem(
        val price_amount_micros: Long,
        val price_currency_code: String,
        val productId: String,
        val subscriptionPeriod: String,
        val price: String
    )

    constructor(activity: Activity?, listener: WebViewListener?, callbackId: Int) {
        this.activity = activity
        this.callbackId = callbackId
        this.listener = listener
    }

    /**
     * Expects param such as {"product_list":["a","b"]}. If the key is missing, an empty list is
     * still passed to getPrices.
     */
    fun getProductDetailsList(param: String) {
        val type = object : TypeToken<GetPricesJson?>() {}.type
        val getPricesJson: GetPricesJson = Gson().fromJson(param, type)
        val listProductId = getPricesJson.productsId ?: ArrayList()
        ExtendedBilling.getInstance().getPrices(listProductId, object : BillingCallback {
            override fun call(products: List<Product>) {
                val list = ArrayList<PriceItem>()
                for (product in products) {
                    // Subscriptions take their values from preferredOffer. For an InApp whose
                    // offer is null, the fallbacks give 0 micros, an empty currency and period,
                    // and price "0". Products of any other type are left out of the reply.
                    if (product is Subscription) {
                        list.add(
                            PriceItem(
                                product.preferredOffer.priceAmountMicros,
                                product.preferredOffer.currency ?: "",
                                product.id ?: "",
                                product.preferredOffer.billingPeriod ?: "",
                                product.preferredOffer.price ?: "0",
                            )
                        )
                    } else if (product is InApp) {
                        list.add(
                            PriceItem(
                                product.offer?.priceAmountMicros ?: 0,
                                product.offer?.currency ?: "",
                                product.id ?: "",
                                product.offer?.billingPeriod ?: "",
                                product.offer?.price ?: "0"
                            )
                        )
                    }
                }
                // For example, an InApp with id "x" and no offer serializes as
                // {"price_amount_micros":0,"price_currency_code":"","productId":"x","subscriptionPeriod":"","price":"0"}.
                sendProductsDetailJs(Gson().toJson(list))
            }

            // Left empty, so this callback sends nothing to the page.
            override fun success() {

            }

            override fun onUnavailableServicesCallback(error: String) {
                ExtendedBilling.getInstance().showUnavailableBillingPopup(activity)
                sendErrorOnRequest()
            }
        })
    }

    private fun sendProductsDetailJs(json: String) {
        if (listener != null) {
            // Locale.ENGLISH keeps the formatted callbackId in ASCII digits whatever the device
            // locale.
            val callJs =
                String.format(Locale.ENGLISH, WebAppInterface.JS_TEMPLATE, callbackId, json)
            listener!!.evaluateJavascript(callJs)
        }
        destroy()
    }

    private fun sendErrorOnRequest() {
        if (listener != null) {
            val callJs = String.format(
                Locale.ENGLISH, WebAppInterface.JS_TEMPLATE, callbackId,
                "{error : {code: 101, description: 'error in request'}}"
            )
            listener!!.evaluateJavascript(callJs)
        }
        destroy()
    }

    /**
     * Dropping both references means the Activity is no longer held here once a reply has been
     * sent.
     */
    private fun destroy() {
        activity = null
        listener = null
    }
}
