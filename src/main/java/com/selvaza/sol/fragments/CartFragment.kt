/*
 * Shows the cart screen, and on each start it launches three independent IO coroutines: cart
 * validation on the server using the locally stored cart rows, the user's addresses (only when
 * logged in), and delivery time slots. Each coroutine switches to the main thread to fill its
 * views, show the no-connection popup or show a toast. The jobs are kept in fields and cancelled
 * in onStop. The validated items feed the horizontal list and updateInformation, which wires the
 * next button. The time slots feed a date picker restricted by limitRange and RangeValidator, and
 * daySelected then fills a spinner whose choice becomes selectedTimeSlot.
 */
package com.selvaza.sol.fragments

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.selvaza.sol.R
import com.selvaza.sol.adapters.CartItemAdapter
import com.selvaza.sol.database.RoomSingleton
import com.selvaza.sol.models.database.CartItemDAO
import com.selvaza.sol.models.enums.ErrorCode
import com.selvaza.sol.models.request.CartValidationModel
import com.selvaza.sol.models.response.DetailedCartItem
import com.selvaza.sol.models.response.OrderTimeSlot
import com.selvaza.sol.models.response.ResponseModel
import com.selvaza.sol.network.repositories.AddressRepository
import com.selvaza.sol.network.repositories.ItemRepository
import com.selvaza.sol.network.repositories.OrderRepository
import com.selvaza.sol.session.UserSession
import com.selvaza.sol.utilities.FirebaseWrapper
import com.selvaza.sol.utilities.getErrorString
import com.selvaza.sol.utilities.isInternetConnected
import com.selvaza.sol.utilities.redirectToLogin
import com.selvaza.sol.utilities.setActionBar
import com.selvaza.sol.utilities.showNoConnectionPopup
import com.selvaza.sol.utilities.startFragment
import java.util.GregorianCalendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import org.joda.time.LocalDate

class CartFragment : Fragment() {
    /**
     * Set in onAttach and used by every load; onCreateView casts it to AppCompatActivity, so the
     * host must be one or a ClassCastException follows.
     */
    private lateinit var mContext: Context
    private lateinit var cartItemDAO: CartItemDAO
    /**
     * Kept so onStop can cancel them; each onStart overwrites them with new jobs.
     */
    private var cartJob: Job? = null
    private var addressesJob: Job? = null
    private var timeSlotsJob: Job? = null

    /**
     * Written only by the spinner listener in daySelected; while it is null the next button shows
     * a toast instead of starting checkout.
     */
    private var selectedTimeSlot: OrderTimeSlot? = null
    /**
     * Overwritten by the cart validation response before updateInformation wires the next button,
     * and read when the button is clicked.
     */
    var minimumOrder = 0.00

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mContext = context
        // The DAO must exist before onStart, because loadCartItems reads every cart row through
        // it.
        cartItemDAO = RoomSingleton.getCartItemDAO(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (mContext as AppCompatActivity).setActionBar(
            getString(R.string.title_cart),
            true
        )

        return inflater.inflate(R.layout.fragment_cart, container, false)
    }

    override fun onStart() {
        super.onStart()

        // The three loads run concurrently and may finish in any order; each one fills its own
        // views.
        loadCartItems()
        loadAddresses()
        loadTimeSlots()
    }

    override fun onStop() {
        super.onStop()

        // Cancellation is cooperative, so a cancelled job stops at its withContext(Main) at the
        // latest and never reaches requireView(), which would throw once the view is gone.
        cartJob?.cancel()
        addressesJob?.cancel()
        timeSlotsJob?.cancel()
    }

    private fun loadCartItems() {
        // A fresh scope is not bound to the fragment lifecycle, so the stored job is the only
        // handle for stopping it.
        cartJob = CoroutineScope(IO).launch {
            // When offline, no request is made; a NoInternetConnection response goes through the
            // same main-thread branch as a server reply.
            val responseModel = when {
                !isInternetConnected() -> {
                    ResponseModel(ErrorCode.NoInternetConnection)
                }
                else -> {
                    // All local rows are sent, and the screen is built from the server's items and
                    // minimum order rather than from the local rows.
                    ItemRepository().validateCart(
                        CartValidationModel(cartItemDAO.getAll())
                    )
                }
            }

            withContext(Main) {
                when (responseModel.errorCode) {
                    ErrorCode.NoError -> {
                        // On NoError the data is assumed present, and !! throws if it is not.
                        val items = responseModel.data!!.items
                        this@CartFragment.minimumOrder = responseModel.data!!.minimumOrder

                        FirebaseWrapper.viewCart(items)

                        updateInformation(items)

                        val layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)

                        // In right-to-left mode with three or more items, the horizontal list is
                        // laid out from its end; two items or fewer keep the default layout.
                        if (UserSession.isRTL && items.size > 2) {
                            layoutManager.stackFromEnd = true
                        }

                        requireView().findViewById<RecyclerView>(R.id.cartItemList).layoutManager = layoutManager
                        requireView().findViewById<RecyclerView>(R.id.cartItemList).adapter =
                            CartItemAdapter(items, mContext, this@CartFragment)
                        requireView().findViewById<RecyclerView>(R.id.cartItemList).scrollToPosition(0)

                        // Opens the full list with the same items, added to the back stack so Back
                        // returns to this screen.
                        requireView().findViewById<TextView>(R.id.cartItemsMore).setOnClickListener {
                            val transaction = parentFragmentManager.beginTransaction()
                            transaction.replace(
                                R.id.fragment,
                                CartItemsFragment(items)
                            )
                            transaction.addToBackStack(null)
                            transaction.commit()
                        }
                    }
                    ErrorCode.NoInternetConnection -> showNoConnectionPopup(mContext, this@CartFragment)
                    else -> Toast.makeText(mContext, mContext.getErrorString(responseModel.errorCode), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun loadAddresses() {
        // Guests get no address request, and the address views are left untouched.
        if (!UserSession.isLoggedIn) return

        addressesJob = CoroutineScope(IO).launch {
            val responseModel = when {
                !isInternetConnected() -> ResponseModel(ErrorCode.NoInternetConnection)

                else -> AddressRepository().addresses()
            }

            withContext(Main) {
                when (responseModel.errorCode) {
                    ErrorCode.NoError -> {
                        val addresses = responseModel.data!!

                        // A cartAddressID of 0 means no address has been chosen yet, so the
                        // default address is used. With no address matching, none is shown and
                        // the change link still leads to the address list.
                        val address = if (UserSession.cartAddressID == 0) {
                            addresses.firstOrNull { it.isDefault }
                        } else {
                            addresses.firstOrNull { it.id == UserSession.cartAddressID }
                        }

                        requireView().findViewById<TextView>(R.id.changeAddress).setOnClickListener {
                            // The whole list is passed along so the address screen needs no second
                            // request.
                            startFragment(CartAddressFragment(responseModel.data))
                        }

                        requireView().findViewById<TextView>(R.id.addressTitle).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.changeAddress).visibility = View.VISIBLE

                        requireView().findViewById<TextView>(R.id.addressName).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.addressDetails).visibility = View.VISIBLE

                        requireView().findViewById<TextView>(R.id.addressName).text = address?.name
                        requireView().findViewById<TextView>(R.id.addressDetails).text = address?.details

                        // Also true when no address matched, since a null details value counts as
                        // blank.
                        if (address?.details.isNullOrBlank())
                            requireView().findViewById<TextView>(R.id.addressDetails).visibility = View.GONE
                    }
                    ErrorCode.NoInternetConnection -> showNoConnectionPopup(mContext, this@CartFragment)
                    else -> Toast.makeText(mContext, responseModel.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun loadTimeSlots() {
        // Unlike addresses, time slots are loaded for guests as well.
        timeSlotsJob = CoroutineScope(IO).launch {
            val responseModel = when {
                !isInternetConnected() -> ResponseModel(ErrorCode.NoInternetConnection)

                else -> OrderRepository().timeSlots()
            }

            withContext(Main) {
                when (responseModel.errorCode) {
                    ErrorCode.NoError -> {
                        // A new picker is built on every click from the same response; the
                        // constraints come from limitRange, or are null when the response carries
                        // no data.
                        requireView().findViewById<TextView>(R.id.changeTimeSlot).setOnClickListener {
                            val datePicker =
                                MaterialDatePicker.Builder.datePicker()
                                    .setCalendarConstraints(responseModel.data?.limitRange()?.build())
                                    .build()

                            // The picker hands its selection in milliseconds to daySelected,
                            // together with the whole slot list for filtering.
                            datePicker.addOnPositiveButtonClickListener {
                                daySelected(it, responseModel)
                            }

                            datePicker.show(childFragmentManager, "DAY_PICKER")
                        }

                        requireView().findViewById<TextView>(R.id.timeSlotTitle).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.changeTimeSlot).visibility = View.VISIBLE

                        requireView().findViewById<TextView>(R.id.timeSlotDay).visibility = View.VISIBLE

                        // Stays as a prompt until daySelected replaces it with the chosen day.
                        requireView().findViewById<TextView>(R.id.timeSlotDay).text = getString(R.string.please_select_day)

                        // Only the first slot is inspected. A blank start there, or no slot at all,
                        // hides the time spinner, and a later day pick shows it again.
                        if (responseModel.data?.getOrNull(0)?.start.isNullOrBlank())
                            requireView().findViewById<Spinner>(R.id.timeSlotTime).visibility = View.GONE
                    }
                    ErrorCode.NoInternetConnection -> showNoConnectionPopup(mContext, this@CartFragment)
                    else -> Toast.makeText(mContext, responseModel.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun daySelected(dayMillis:  Long?, response: ResponseModel<ArrayList<OrderTimeSlot>>) {
        requireView().findViewById<TextView>(R.id.changeTimeSlot).text = mContext.getString(R.string.change_address)

        // For example, a 5 March selection gives "(05/03)", and the "EEEE" pattern below gives the
        // full day name in the default locale, such as "Thursday".
        val date = LocalDate(dayMillis).toString("(dd/MM)")

        var day = LocalDate(dayMillis).toString("EEEE")

        // Localized day name, if a string resource named after the day exists
        try {
            // getIdentifier returns 0 when no such resource exists, and getString(0) then throws,
            // so the catch keeps the formatted name.
            day = resources.getString(resources.getIdentifier(day, "string", mContext.packageName))
        } catch (_: Exception) {

        }

        // The result reads like "Thursday (05/03)".
        requireView().findViewById<TextView>(R.id.timeSlotDay).text = "$day $date"

        // Keeps only the slots whose start falls on the picked day. dayMillis!! throws if the
        // picker delivered no value.
        val timeSlots = response.data!!.filter { DateTime(dayMillis!!).toLocalDate() == DateTime(it.start).toLocalDate() }

        // Each slot is shown through its toString(); an empty filtered list leaves the spinner
        // with nothing to choose.
        val slotAdapter = ArrayAdapter(mContext, android.R.layout.simple_spinner_item, timeSlots)
        requireView().findViewById<Spinner>(R.id.timeSlotTime).adapter = slotAdapter

        requireView().findViewById<Spinner>(R.id.timeSlotTime).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The chosen slot is kept both here, for the next button, and in
                // UserSession.timeSlotID for later screens.
                selectedTimeSlot = parent?.getItemAtPosition(position) as OrderTimeSlot
                UserSession.timeSlotID = (parent?.getItemAtPosition(position) as OrderTimeSlot).id
            }

            override fun onNothingSelected(parent: AdapterView<*>?) =
                TODO("Not yet implemented")
        }

        // Undoes the hiding done in loadTimeSlots once a day has been picked.
        requireView().findViewById<Spinner>(R.id.timeSlotTime).visibility = View.VISIBLE
    }

    fun updateInformation(cartItems: ArrayList<DetailedCartItem>) {
        // The count chooses the plural form and also fills the placeholder, e.g. 1 gives the
        // singular string.
        requireView().findViewById<TextView>(R.id.cartItemCount).text = resources.getQuantityString(R.plurals.cart_item_count, cartItems.size, cartItems.size)
        // For example, an item at 2.50 with quantity 3 and one at 1.00 with quantity 1 give 8.50.
        val itemsTotal = cartItems.map { it.price * it.selectedQuantity }.sum()
        requireView().findViewById<TextView>(R.id.itemsTotal).text = getString(R.string.number_2dp, itemsTotal)

        if (UserSession.isLoggedIn) {
            requireView().findViewById<Button>(R.id.next).text = getString(R.string.next)
            requireView().findViewById<Button>(R.id.next).setOnClickListener {
                when {
                    // itemsTotal is fixed when this listener is set, while minimumOrder is read at
                    // click time; a total equal to the minimum, e.g. 50.00 against 50.00, passes.
                    itemsTotal >= minimumOrder -> {
                        when {
                            // The minimum is checked first, so a cart below it shows the price
                            // message even when no slot has been chosen.
                            selectedTimeSlot != null -> {
                                FirebaseWrapper.startCheckout(cartItems)
                                startFragment(CartPaymentFragment(selectedTimeSlot!!))
                            }
                            else -> Toast.makeText(mContext, getString(R.string.please_select_time_slot), Toast.LENGTH_LONG).show()
                        }
                    }
                    else -> Toast.makeText(mContext, getString(R.string.OrderItemsPriceTooLow), Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // For guests the same button becomes a login link, so neither checkout check applies.
            requireView().findViewById<Button>(R.id.next).text = getString(R.string.login)
            requireView().findViewById<Button>(R.id.next).setOnClickListener {
                redirectToLogin()
            }
        }
    }

    /**
     * Builds the picker bounds from the first slot's start and the last slot's end, and adds a
     * validator listing the start date of every slot.
     */
    fun ArrayList<OrderTimeSlot>.limitRange(): CalendarConstraints.Builder {
        val constraintsBuilderRange: CalendarConstraints.Builder = CalendarConstraints.Builder()

        val startCalendar = GregorianCalendar.getInstance()
        val endCalendar = GregorianCalendar.getInstance()

        // Duplicate dates are harmless because the validator only tests membership.
        val dateList = arrayListOf<LocalDate>()
        forEach {
            dateList += DateTime(it.start).toLocalDate()
        }

        // This assumes the slots are ordered by start, with the earliest first and the latest
        // last. With no slot both are today, and the validator then allows no day.
        val startTime = DateTime(this.firstOrNull()?.start)
        val endTime = DateTime(this.lastOrNull()?.end)

        // Joda months run from 1 and Calendar months from 0, so March is 3 in Joda and 2 here; the
        // time of day stays as it was when getInstance ran.
        startCalendar[startTime.year, startTime.monthOfYear - 1] = startTime.dayOfMonth
        endCalendar[endTime.year, endTime.monthOfYear - 1] = endTime.dayOfMonth

        constraintsBuilderRange.setStart(startCalendar.timeInMillis)
        constraintsBuilderRange.setEnd(endCalendar.timeInMillis)

        // The bounds only limit which months the picker spans; within them, the validator decides
        // which days can be picked.
        constraintsBuilderRange.setValidator(RangeValidator(dateList))

        return constraintsBuilderRange
    }

    // Only days that have at least one time slot can be picked
    internal class RangeValidator(private val allowed: List<LocalDate>) : CalendarConstraints.DateValidator {
        /**
         * The millis are turned into a date in the default time zone, and that date must equal one
         * slot's start date.
         */
        override fun isValid(date: Long): Boolean = DateTime(date).toLocalDate() in allowed

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The count is written first and then each date, the order createFromParcel reads them
            // back in; Joda LocalDate is Serializable.
            dest.writeInt(allowed.size)
            for (item in allowed)
                dest.writeSerializable(item)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<RangeValidator?> =
                object : Parcelable.Creator<RangeValidator?> {
                    override fun createFromParcel(source: Parcel): RangeValidator {
                        // Reads the count written by writeToParcel and then exactly that many
                        // dates, so a validator recreated by the picker keeps the same allowed
                        // days.
                        val length = source.readInt()
                        val allowed = ArrayList<LocalDate>(length)

                        for (i in 0 until length)
                            allowed.add(source.readSerializable() as LocalDate)

                        return RangeValidator(allowed)
                    }

                    // Required by the Parcelable.Creator contract; every element of the new array
                    // starts out null.
                    override fun newArray(size: Int): Array<RangeValidator?> = arrayOfNulls(size)
                }
        }
    }
}
