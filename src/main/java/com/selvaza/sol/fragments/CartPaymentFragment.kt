/*
 * Runs the payment step of checkout. It reads the cart from Room when attached, asks the server
 * for an invoice, and shows the totals. The user can then pick a payment method, apply a coupon
 * and place the order. onAttach starts the cart read, and loadInvoice waits for that job before it
 * sends creationModel. paymentModel exists only once the invoice succeeds, so the store credit,
 * coupon and pay handlers return early until then. Coupon results change both models in place. Pay
 * sends creationModel, and on success it clears the cart, logs the checkout and opens HomeActivity
 * with the new order ID.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.selvaza.sol.R
import com.selvaza.sol.activities.HomeActivity
import com.selvaza.sol.database.RoomSingleton
import com.selvaza.sol.models.database.CartItemDAO
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.enums.PaymentMethod
import com.selvaza.sol.models.request.OrderCreationModel
import com.selvaza.sol.models.response.OrderPaymentModel
import com.selvaza.sol.models.response.OrderTimeSlot
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.OrderRepository
import com.selvaza.sol.utilities.FirebaseWrapper
import com.selvaza.sol.utilities.argument
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.showNoConnectionPopup

import org.joda.time.DateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CartPaymentFragment() : Fragment() {

    /**
     * Delivery slot picked before this screen. Its start gives the delivery day shown, and its own
     * text gives the delivery time shown.
     */
    var selectedTime: OrderTimeSlot by argument()

    /**
     * Runs the no-argument constructor first, then stores the chosen slot through the argument
     * delegate rather than a plain field.
     */
    constructor(selectedTime: OrderTimeSlot) : this() {
        this.selectedTime = selectedTime
    }

    private lateinit var mContext: Context
    /**
     * Order request built from the cart rows. The click handlers write the payment method and
     * coupon code into it, and both the invoice and create requests send it.
     */
    private lateinit var creationModel: OrderCreationModel
    /**
     * Invoice returned by the server. loadInvoice assigns it only on success, and a successful
     * coupon changes its discount, tax and total in place.
     */
    private lateinit var paymentModel: OrderPaymentModel
    private lateinit var cartDao: CartItemDAO
    /**
     * Handle to the cart read started in onAttach; loadInvoice joins it before creationModel is
     * read.
     */
    private lateinit var cartRead: Job

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for the toasts, the no-connection popup and the action bar cast, all of which use
        // this context.
        mContext = context
        cartDao = RoomSingleton.getCartItemDAO(context)

        // The cart is read on the IO dispatcher because Room refuses queries on the main thread by
        // default. The invoice request waits for this read.
        cartRead = CoroutineScope(Dispatchers.IO).launch {
            creationModel = OrderCreationModel(cartDao.getAll())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (mContext as AppCompatActivity)
                .setActionBar(getString(R.string.payment), true)
        return inflater.inflate(R.layout.fragment_cart_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The invoice request starts before the listeners are set. Handlers that need paymentModel
        // ignore taps until it arrives.
        loadInvoice()

        view.findViewById<TextView>(R.id.cashOnDeliveryPayment).setOnClickListener {
            // Cash on delivery has no credit condition, so it is selected without looking at the
            // invoice.
            creationModel.paymentMethod = PaymentMethod.CashOnDelivery
            handlePaymentMethodChange()
        }

        view.findViewById<TextView>(R.id.storeCreditPayment).setOnClickListener {
            // Store credit, the coupon and pay all wait for the invoice.
            if (!this::paymentModel.isInitialized) return@setOnClickListener
            // Store credit is accepted only if it covers the whole total. For example, credit 50
            // against a total of 49.99 selects it, while 40 against 49.99 shows the toast. A
            // coupon lowers totalPrice first, so a coupon can make the credit enough.
            if (paymentModel.credit >= paymentModel.totalPrice) {
                creationModel.paymentMethod = PaymentMethod.StoreCredit
                handlePaymentMethodChange()
            } else {
                Toast.makeText(
                    mContext,
                    getString(R.string.NotEnoughStoreCredit),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        view.findViewById<Button>(R.id.applyCoupon).setOnClickListener {
            if (!this::paymentModel.isInitialized) return@setOnClickListener
            // A request is only sent for a non-blank code. The order takes the code only once it
            // gives a discount, so the order and the totals shown keep the same coupon.
            val couponCode = view.findViewById<EditText>(R.id.couponField).text.toString()

            if (couponCode.isNotBlank())
                applyCoupon(couponCode)
        }

        view.findViewById<Button>(R.id.pay).setOnClickListener {
            if (!this::paymentModel.isInitialized) return@setOnClickListener
            // The button is disabled before the request so a second tap cannot send a second order
            // while the first is pending.
            view.findViewById<Button>(R.id.pay).isEnabled = false

            // This scope is not tied to the view lifecycle, so the order request and the cart
            // clearing go on even if the view is destroyed meanwhile.
            CoroutineScope(Dispatchers.IO).launch {
                val response =
                    if (!isInternetConnected()) ResponseModel<Int>(ErrorCode.NoInternetConnection)
                    else OrderRepository().create(creationModel)

                // The cart is emptied on the IO thread, and only after the server accepted the
                // order. A failed order leaves the cart as it was.
                if (response.errorCode == ErrorCode.NoError) {
                    cartDao.clear() //Empty the cart
                }

                withContext(Dispatchers.Main) {
                    // A failed order can be paid again.
                    if (response.errorCode != ErrorCode.NoError) view.findViewById<Button>(R.id.pay).isEnabled = true
                    when (response.errorCode) {
                        ErrorCode.NoError -> {
                            FirebaseWrapper.checkout(creationModel, paymentModel)

                            val intent = Intent(this@CartPaymentFragment.activity, HomeActivity::class.java)
                            // On success, response.data holds the new order's ID, passed to
                            // HomeActivity under the key orderID.
                            intent.putExtra("orderID", response.data!!)
                            startActivity(intent)
                            // Finishing the host activity closes the checkout screens once
                            // HomeActivity has been started.
                            this@CartPaymentFragment.activity?.finish()
                        }
                        ErrorCode.NoInternetConnection -> {
                            showNoConnectionPopup(mContext, this@CartPaymentFragment)
                        }
                        else -> {
                            Toast.makeText(
                                mContext,
                                mContext.getErrorString(response.errorCode),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes the price as the format argument of the number_2dp string resource.
     */
    private fun getFormattedPrice(price: Float) = getString(R.string.number_2dp, price)

    private fun loadInvoice() {
        // Bound to the view lifecycle, so the request is cancelled if the view is destroyed. The
        // UI updates switch to Main.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Waits for the cart read, so creationModel holds the cart rows before the invoice
            // request sends it.
            cartRead.join()
            val response =
                if (!isInternetConnected()) ResponseModel<OrderPaymentModel>(ErrorCode.NoInternetConnection)
                else OrderRepository().orderPayment(creationModel)

            withContext(Dispatchers.Main) {
                when (response.errorCode) {
                    ErrorCode.NoError -> {
                        //Process the response
                        paymentModel = response.data!!

                        //Apply and show data
                        this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.storeCreditAmount).text =
                            getFormattedPrice(paymentModel.credit)
                        this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.itemsTotal).text =
                            getFormattedPrice(paymentModel.itemsPrice)
                        this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.shippingCost).text =
                            getFormattedPrice(paymentModel.deliveryPrice)
                        this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.valueAddedTax).text =
                            getFormattedPrice(paymentModel.valueAddedTax)
                        this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.discount).text =
                            getFormattedPrice(paymentModel.customerDiscount)
                        this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.totalPrice).text =
                            getFormattedPrice(paymentModel.totalPrice)
                        // Joda formats the slot start as the full weekday name followed by day and
                        // month in parentheses.
                        this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.deliveryDay).text =
                            DateTime(selectedTime.start).toString("EEEE (dd/MM)")
                        this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.deliveryTime).text =
                            selectedTime.toString()

                        //Hide discount elements if none found
                        if (paymentModel.customerDiscount == 0f) {
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.discountTitle).visibility =
                                View.GONE
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.discount).visibility =
                                View.GONE
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.discountCurrency).visibility =
                                View.GONE
                        }
                    }
                    ErrorCode.NoInternetConnection -> {
                        showNoConnectionPopup(mContext, this@CartPaymentFragment)
                    }
                    else -> {
                        Toast.makeText(
                            mContext,
                            mContext.getErrorString(response.errorCode),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Hides all three check marks, then shows the one matching creationModel.paymentMethod, so
     * only one mark is visible at a time. It reads the fragment's view with !!, so it must run
     * while the view exists.
     */
    private fun handlePaymentMethodChange() {
        val view = this@CartPaymentFragment.view!!

        //Hide all check marks
        view.findViewById<ImageView>(R.id.cashOnDeliverySelected).visibility = View.GONE
        view.findViewById<ImageView>(R.id.storeCreditPaymentSelected).visibility = View.GONE
        view.findViewById<ImageView>(R.id.creditCardPaymentSelected).visibility = View.GONE

        //Show the appropriate one
        when (creationModel.paymentMethod) {
            PaymentMethod.CashOnDelivery -> view.findViewById<ImageView>(R.id.cashOnDeliverySelected).visibility = View.VISIBLE
            PaymentMethod.StoreCredit -> view.findViewById<ImageView>(R.id.storeCreditPaymentSelected).visibility = View.VISIBLE
            PaymentMethod.OnlinePayment -> view.findViewById<ImageView>(R.id.creditCardPaymentSelected).visibility = View.VISIBLE
        }
    }

    /**
     * Recomputes tax and total from the invoice parts after a coupon. Both discounts come off
     * before tax, and the tax percentage is used as a fraction. Example: items 100 plus delivery
     * 10, minus coupon 15 and customer discount 5, gives a subtotal of 90. With a percentage of
     * 0.15, tax is 13.5 and the total is 103.5.
     */
    private fun recalculateAfterCoupon() {
        //Set the subtotal
        var subTotal: Float = paymentModel.itemsPrice + paymentModel.deliveryPrice

        subTotal -= paymentModel.couponDiscount
        subTotal -= paymentModel.customerDiscount

        //Apply the VAT
        paymentModel.valueAddedTax = paymentModel.valueAddedTaxPercentage * subTotal

        //Set the total price
        paymentModel.totalPrice = subTotal + paymentModel.valueAddedTax
    }

    /**
     * Sends the code with the items price, and the server returns the coupon's discount amount. A
     * later coupon replaces couponDiscount rather than adding to it, because
     * recalculateAfterCoupon starts again from itemsPrice and deliveryPrice each time.
     */
    private fun applyCoupon(couponCode: String) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val response =
                if (!isInternetConnected()) ResponseModel<Float>(ErrorCode.NoInternetConnection)
                else OrderRepository().applyCoupon(couponCode, paymentModel.itemsPrice)


            withContext(Dispatchers.Main) {
                when (response.errorCode) {
                    ErrorCode.NoError -> {
                        // A zero discount leaves the order's coupon, the screen and the totals
                        // unchanged.
                        if (response.data!! > 0) {
                            //Save it
                            paymentModel.couponDiscount = response.data!!
                            // The code is stored in the order only here, after a positive
                            // discount. The order sent by pay therefore carries the coupon whose
                            // discount is shown.
                            creationModel.couponCode = couponCode

                            //Recalculate
                            recalculateAfterCoupon()

                            //Show it
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.valueAddedTax).text =
                                getFormattedPrice(paymentModel.valueAddedTax)
                            // The discount row shows both discounts added, so a customer discount
                            // of 5 and a coupon of 15 show 20. The coupon row below shows the 15
                            // alone.
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.discount).text =
                                getFormattedPrice(paymentModel.customerDiscount + paymentModel.couponDiscount)
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.totalPrice).text =
                                getFormattedPrice(paymentModel.totalPrice)
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.couponDiscount).text =
                                getFormattedPrice(paymentModel.couponDiscount)
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.appliedCoupon).text =
                                getString(R.string.coupon_code, creationModel.couponCode)

                            // Shows the applied code and all discount rows, including those
                            // loadInvoice hid when the customer discount was zero.
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.appliedCoupon).visibility = View.VISIBLE
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.discountTitle).visibility = View.VISIBLE
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.discount).visibility = View.VISIBLE
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.discountCurrency).visibility = View.VISIBLE
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.couponDiscount).visibility = View.VISIBLE
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.couponDiscountCurrency).visibility = View.VISIBLE
                            this@CartPaymentFragment.view!!.findViewById<TextView>(R.id.couponDiscountTitle).visibility = View.VISIBLE
                        }
                    }
                    ErrorCode.NoInternetConnection -> {
                        showNoConnectionPopup(mContext, this@CartPaymentFragment)
                    }
                    else -> {
                        // Any other error code is shown as the text mapped to it by
                        // getErrorString. The invoice, the order's coupon and the shown totals
                        // stay unchanged.
                        Toast.makeText(
                            mContext,
                            mContext.getErrorString(response.errorCode),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

}
