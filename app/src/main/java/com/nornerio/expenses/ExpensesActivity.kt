/*
 * Shows the stored transactions in a list, keeps a running total in a chosen currency, and lets
 * the user add, edit and delete entries. The activity observes `ExpenseViewModel.transactions()`,
 * and each emission both refills the adapter and recomputes the total. `updateData` also refreshes
 * `mCurrency`, the symbol that every row reads when it binds. `NewTransactionDialog` reads and
 * writes rows through the DAO on the IO dispatcher. The activity never reloads the list after a
 * save or delete and relies on the observed list to show the change.
 */
package com.nornerio.expenses

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.nornerio.R
import com.nornerio.core.BaseActivity
import com.nornerio.db.AppDatabase
import com.nornerio.db.Transaction
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExpensesActivity : BaseActivity() {
    lateinit var viewModel: ExpenseViewModel
    private lateinit var mListAdapter: InventoryAdapter
    private var mCurrency: String? = null
    private var mPrefs: SharedPreferences? = null

    init {
        containerId = R.id.frameLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.inventory_book)
        title = resources.getString(R.string.expenses)
        // Private preferences file named after this class; its int "currency" is the index into
        // the currencies array and is shared by `updateData` and the currency menu.
        mPrefs = getSharedPreferences(ExpensesActivity::class.java.name, Context.MODE_PRIVATE)
        mListAdapter = InventoryAdapter()
        val table = findViewById<RecyclerView>(R.id.table)
        table.adapter = mListAdapter
        // The cast requires the layout to give the RecyclerView a `LinearLayoutManager`; the
        // divider follows its orientation.
        val orientation = (table.layoutManager as LinearLayoutManager).orientation
        val dividerItemDecoration = DividerItemDecoration(this, orientation)
        table.addItemDecoration(dividerItemDecoration)

        viewModel =
            ViewModelProvider(this).get(ExpenseViewModel::class.java)
        // `submitList` diffs against the current list with `DiffCallback`; the total is recomputed
        // from the same emitted list.
        viewModel.transactions().observe(this, Observer { list ->
            mListAdapter.submitList(list)
            updateData(list)
        })

        findViewById<View>(R.id.add).setOnClickListener { NewTransactionDialog(this).show() }
    }

    /**
     * Sums signed amounts: a null or unparseable amount counts as 0, a type containing "Cr" adds
     * and any other type, null included, subtracts. Example: a Credit of "50.0" and a Debit of
     * "20.5" give 29.5.
     */
    private fun updateData(list: List<Transaction>?) {
        var sum = 0f
        list?.forEach { transaction ->
            val type = transaction.type
            val amount = transaction.amount?.let {
                try {
                    it.toFloatOrNull() ?: 0f
                } catch (e: Exception) {
                    e.printStackTrace()
                    0f
                }
            } ?: 0f
            sum += if (type != null && type.contains("Cr")) amount else -amount
        }
        val accountTotal: TextView = findViewById(R.id.account_total)
        // Re-reads the index on every call so a change made in the menu shows up; with no stored
        // value the first currency entry is used.
        mPrefs?.let { mCurrency = resources.getStringArray(R.array.currencies)[it.getInt("currency", 0)] }
        // keep only the symbol written between the parentheses
        mCurrency?.let { mCurrency = mCurrency?.substring(mCurrency!!.indexOf("(") + 1, mCurrency!!.indexOf(")")) }
        // The sum prints through `Float.toString`, so 29.5 shows as the symbol followed by "29.5".
        accountTotal.text = "$mCurrency$sum"

        val msg: MaterialTextView = findViewById(R.id.msg)
        // The empty message shows only for a non-null list of size zero; a null list hides it.
        msg.visibility = if (list?.size == 0) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.inventory_menus, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.add) {
            NewTransactionDialog(this).show()
        } else if (item.itemId == R.id.currency) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.currency_title)
            // Preselects the stored index so the dialog opens on the current choice.
            val id = mPrefs?.getInt("currency", 0) ?: 0
            builder.setSingleChoiceItems(R.array.currencies, id) { dialog, i ->
                val editor = mPrefs!!.edit()
                editor.putInt("currency", i)
                editor.apply()
                // Recomputes `mCurrency` first so that rows rebound by `notifyDataSetChanged` pick
                // up the new symbol.
                updateData(mListAdapter.currentList)
                mListAdapter.notifyDataSetChanged()
                dialog.dismiss()
            }
            builder.show()
        }
        // Handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Inner so that binding can read the activity's `mCurrency` and the delete button can reach
     * `viewModel`.
     */
    inner class InventoryAdapter : ListAdapter<Transaction, InventoryAdapter.InventoryHolder>(
        DiffCallback
    ) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InventoryHolder {
            val view: View = layoutInflater.inflate(R.layout.inventory_item, parent, false)
            return InventoryHolder(view)
        }

        override fun onBindViewHolder(holder: InventoryHolder, position: Int) {
            val transaction = getItem(position)
            holder.det.text = transaction.data
            val type = transaction.type
            // Amounts are reparsed as floats, so a stored "7" shows as "7.0" and an unparseable
            // one as "0.0".
            val amount = transaction.amount?.let { it.toFloatOrNull() ?: 0f } ?: 0f
            holder.amt.text = "$mCurrency$amount"
            holder.date.text = transaction.trTime
            // Here the icon choice tests the prefix "Cr", while the total tests whether the type
            // contains it.
            if (type != null && type.startsWith("Cr")) {
                holder.typeIcon.setImageResource(R.drawable.ic_credit)
            } else {
                holder.typeIcon.setImageResource(R.drawable.ic_debit)
            }
        }

        /**
         * Looks up the item by `adapterPosition` at click time rather than at bind time, then
         * opens the dialog in edit mode for that row's `_id`.
         */
        inner class ItemClickListener(private val holder: InventoryHolder, private val view: View) : View.OnClickListener {
            override fun onClick(v: View?) {
                NewTransactionDialog(view.context, getItem(holder.adapterPosition)._id).show()
            }
        }

        inner class InventoryHolder(v: View) : RecyclerView.ViewHolder(v) {
            val typeIcon: ImageView = v.findViewById(R.id.col1)
            val det: TextView = v.findViewById(R.id.col2)
            val amt: TextView = v.findViewById(R.id.col4)
            val date: TextView = v.findViewById(R.id.col5)
            val delete: View = v.findViewById(R.id.delete)

            init {
                v.setOnClickListener(ItemClickListener(this, v))

                delete.setOnClickListener {
                    val builder = AlertDialog.Builder(v.context)
                    builder.setPositiveButton(R.string.ok_str) { _, _ ->
                        val ids = intArrayOf(getItem(adapterPosition)._id)
                        CoroutineScope(Dispatchers.IO).launch {
                            viewModel.delete(ids)
                        }
                    }
                    builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    builder.setMessage(R.string.msg_confirm_delete)
                    builder.show()
                }
            }
        }
    }

    /**
     * Rows count as the same item when their `_id` matches, and as unchanged when
     * `Transaction.equals` holds.
     */
    companion object DiffCallback : DiffUtil.ItemCallback<Transaction>() {
        override fun areItemsTheSame(oldItem: Transaction, newItem: Transaction): Boolean {
            return oldItem._id == newItem._id
        }

        override fun areContentsTheSame(oldItem: Transaction, newItem: Transaction): Boolean {
            return oldItem == newItem
        }
    }

    class NewTransactionDialog : Dialog {
        /**
         * -1 marks a new transaction; any other value is the `_id` of the row being edited.
         */
        internal var transId = -1

        constructor(context: Context) : super(context)

        constructor(context: Context, aTransId: Int) : this(context) {
            transId = aTransId
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            setContentView(R.layout.new_transaction)
            setTitle("Transaction")

            val detailsText = findViewById<EditText>(R.id.details)
            val amountText: TextInputEditText = findViewById(R.id.amount)
            val type1Btn: Button = findViewById(R.id.type1)
            val type2Btn: Button = findViewById(R.id.type2)
            val dateBtn: TextView = findViewById(R.id.date)
            val timeBtn: TextView = findViewById(R.id.time)
            val toggleGrp: MaterialButtonToggleGroup = findViewById(R.id.row2)
            val types = context.resources.getStringArray(R.array.types)
            type1Btn.text = types[0]
            type2Btn.text = types[1]

            val cal = Calendar.getInstance()
            // Both fields start at the current moment; the time text comes from passing the whole
            // Calendar to the time_format string.
            timeBtn.text = String.format(Locale.US, context.getString(R.string.time_format), cal)
            // `Calendar.MONTH` is zero-based, hence +1; arguments go in day, month, year order.
            dateBtn.text = String.format(
                Locale.US, context.getString(R.string.date_format),
                cal[Calendar.DAY_OF_MONTH],
                cal[Calendar.MONTH] + 1,
                cal[Calendar.YEAR]
            )
            // In edit mode the row is loaded off the main thread and the views are filled on Main;
            // if no row is found, the defaults stay.
            if (transId != -1) {
                CoroutineScope(Dispatchers.IO).launch {
                    val transaction: Transaction? = AppDatabase.getInstance(context)
                        .transactionDao().select(transId)
                    withContext(Dispatchers.Main) {
                        if (transaction == null) return@withContext
                        amountText.setText(transaction.amount)
                        detailsText.setText(transaction.data)
                        val type = transaction.type
                        if (type != null && type.contains("Cr")) {
                            // Only credit needs an explicit check; otherwise the group keeps its
                            // initial selection.
                            toggleGrp.check(R.id.type2)
                        }
                        // stored as "<date> <time>"
                        val split = transaction.trTime?.split("\\s".toRegex())
                        // The first token is the date and the second the time, matching the single
                        // space `saveTransaction` joins them with.
                        dateBtn.text = split?.get(0)
                        timeBtn.text = split?.get(1)
                    }
                }
            }

            dateBtn.setOnClickListener {
                val now = Calendar.getInstance()
                val listener =
                    DatePickerDialog.OnDateSetListener { view, year, month, day ->
                        dateBtn.text =
                            String.format(
                                Locale.US,
                                context.getString(R.string.date_format),
                                day,
                                month + 1,
                                year
                            )
                    }
                // The picker always opens on today, not on the date currently shown.
                DatePickerDialog(
                    context, listener,
                    now[Calendar.YEAR],
                    now[Calendar.MONTH], now[Calendar.DAY_OF_MONTH]
                ).show()
            }

            timeBtn.setOnClickListener {
                val now = Calendar.getInstance()
                val listener =
                    TimePickerDialog.OnTimeSetListener { timePicker, hour, minute ->
                        val c = Calendar.getInstance(Locale.US)
                        c[Calendar.HOUR_OF_DAY] = hour
                        c[Calendar.MINUTE] = minute
                        timeBtn.text = String.format(Locale.US, context.getString(R.string.time_format), c)
                    }
                TimePickerDialog(
                    context,
                    listener,
                    now[Calendar.HOUR_OF_DAY],
                    now[Calendar.MINUTE],
                    false
                ).show()
            }

            val btn: Button = findViewById(R.id.submit)
            btn.setOnClickListener {
                val details: String = detailsText.text.toString()
                val amt: String = amountText.text.toString()

                // Empty text fails, and so does any text `toFloatOrNull` rejects, because it
                // becomes 0. For example, "abc" and "-3" fail and "2.50" passes.
                if (isAmountInvalid(amt)) {
                    amountText.error = "Invalid Amount"
                    return@setOnClickListener
                }
                amountText.error = null
                // Stores the float's canonical text: "2.50" becomes "2.5" and "7" becomes "7.0".
                val normalisedAmount = amt.toFloat().toString()
                // The group always keeps one button checked: type1 is "Debit", type2 "Credit".
                val type = if (toggleGrp.checkedButtonId == R.id.type1)
                    "Debit" else "Credit"

                val date = dateBtn.text.toString()
                val time = timeBtn.text.toString()
                // The dialog stays open until the save finishes and `dismiss` runs.
                saveTransaction(details, normalisedAmount, type, date, time)
            }
        }

        private fun saveTransaction(
            theDetails: String,
            theAmt: String,
            theType: String,
            theDate: String,
            theTime: String
        ) {
            // `transId` chooses between insert and update; date and time are joined as "<date>
            // <time>", the form that edit mode splits back apart.
            CoroutineScope(Dispatchers.IO).launch {
                val dao = AppDatabase.getInstance(context).transactionDao()
                if (transId == -1) {
                    dao.insert(theDetails, theAmt, theType, "$theDate $theTime")
                } else {
                    dao.update(theDetails, theAmt, theType, "$theDate $theTime", transId)
                }
                // Dismissal is switched back to Main because it touches the dialog's window.
                withContext(Dispatchers.Main) { dismiss() }
            }
        }

        /**
         * Returns true for an empty amount or one whose parsed value is zero or below, an
         * unparseable string included.
         */
        private fun isAmountInvalid(theAmt: String): Boolean {
            return theAmt.isEmpty() || (theAmt.toFloatOrNull() ?: 0f) <= 0
        }
    }
}
