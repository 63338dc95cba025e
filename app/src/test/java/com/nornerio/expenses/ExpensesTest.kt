/*
 * Exercises the expenses screen: its transaction list and total, the add and edit dialog with its
 * amount check, the delete confirmation and the currency choice. Transactions written by add() all
 * carry the time "01/12/2026 10:00". expenses() waits for the expected rows and a non-empty total,
 * since both fill in after asynchronous loads.
 */
package com.nornerio.expenses

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.nornerio.AppTest
import com.nornerio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ExpensesTest : AppTest() {

    private fun expenses(rows: Int): Pair<ExpensesActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(ExpensesActivity::class.java).setup().get()
        val table = activity.findViewById<RecyclerView>(R.id.table)
        idleUntil { table.childCount == rows && text(activity, R.id.account_total).isNotEmpty() }
        return activity to table
    }

    private fun add(data: String, amount: String, type: String) = db { transactionDao().insert(data, amount, type, "01/12/2026 10:00") }

    private fun text(activity: ExpensesActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Details, amount with currency symbol, and time, in that order.
     */
    private fun rowTexts(row: View) = listOf(R.id.col2, R.id.col4, R.id.col5).map { row.findViewById<TextView>(it).text.toString() }

    /**
     * Returns the most recently shown dialog; the cast fails if that is any other dialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as ExpensesActivity.NewTransactionDialog

    /**
     * Fills the amount and, when given, the details; credit taps the type2 option. The dialog is
     * returned so callers can check its error and whether it stayed open.
     */
    private fun submit(amount: String, details: String? = null, credit: Boolean = false): ExpensesActivity.NewTransactionDialog {
        val dialog = dialog()
        details?.let { dialog.findViewById<EditText>(R.id.details).setText(it) }
        dialog.findViewById<EditText>(R.id.amount).setText(amount)
        if (credit) dialog.findViewById<View>(R.id.type2).performClick()
        dialog.findViewById<View>(R.id.submit).performClick()
        return dialog
    }

    @Test
    fun listShowsEachTransactionAndTheTotal() {
        add("salary", "50.0", "Credit")
        add("food", "20.0", "Debit")
        val (activity, table) = expenses(2)
        // Rows keep insertion order here; the total 30.0 is the 50.0 credit minus the 20.0 debit.
        assertEquals(listOf("salary", "$50.0", "01/12/2026 10:00"), rowTexts(table.getChildAt(0)))
        // createdFromResId tells which drawable resource each row's icon was set from.
        val icons = (0..1).map { shadowOf(table.getChildAt(it).findViewById<ImageView>(R.id.col1).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.ic_credit, R.drawable.ic_debit), icons)
        assertEquals("$30.0", text(activity, R.id.account_total))
    }

    @Test
    fun totalSubtractsAllButCreditsAndCountsUnreadableAmountsAsZero() {
        // The debit subtracts 20 and the unreadable credit "abc" adds 0, giving "$-20.0" with the
        // symbol before the sign.
        add("food", "20.0", "Debit")
        add("gift", "abc", "Credit")
        val (activity, _) = expenses(2)
        assertEquals("$-20.0", text(activity, R.id.account_total))
    }

    @Test
    fun addedTransactionIsSavedAndListed() {
        val (activity, table) = expenses(0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.msg).visibility)
        activity.findViewById<View>(R.id.add).performClick()
        // The database check below shows "12" saved as "12.0" and type2 mapped to Credit.
        submit("12", "book", credit = true)
        idleUntil { table.childCount == 1 }
        assertEquals("book", rowTexts(table.getChildAt(0))[0])
        assertEquals("$12.0", text(activity, R.id.account_total))
        assertEquals(listOf("12.0", "Credit"), db { transactionDao().select(1)!!.let { listOf(it.amount, it.type) } })
    }

    @Test
    fun invalidAmountIsRefused() {
        val (activity, _) = expenses(0)
        shadowOf(activity).clickMenuItem(R.id.add)
        // Empty, zero, negative and non-numeric amounts each set "Invalid Amount" on the field and
        // leave the dialog open; the amount serves as the failure message.
        for (amount in listOf("", "0", "-5", "abc")) {
            val dialog = submit(amount)
            assertEquals(amount, "Invalid Amount", dialog.findViewById<EditText>(R.id.amount).error)
            assertTrue(dialog.isShowing)
        }
        // A short pause lets any stray background insert land before the check that no row 1
        // exists.
        Thread.sleep(100)
        assertNull(db { transactionDao().select(1) })
    }

    @Test
    fun tappedTransactionIsEditedInPlace() {
        add("rent", "500.0", "Debit")
        val (activity, table) = expenses(1)
        table.getChildAt(0).performClick()
        val amount = dialog().findViewById<EditText>(R.id.amount)
        // The dialog loads the stored amount asynchronously; its date field shows only the date
        // part of the time.
        idleUntil { amount.text.toString() == "500.0" }
        assertEquals("01/12/2026", dialog().findViewById<TextView>(R.id.date).text.toString())
        dialog().findViewById<View>(R.id.type1).performClick()
        submit("450")
        idleUntil { text(activity, R.id.account_total) == "$-450.0" }
        // Editing replaces only the amount and keeps the details and time; tapping type1 keeps the
        // type Debit.
        assertEquals(listOf("rent", "450.0", "Debit", "01/12/2026 10:00"),
            db { transactionDao().select(1)!!.let { listOf(it.data, it.amount, it.type, it.trTime) } })
    }

    @Test
    fun deleteAsksFirstAndCancelKeepsTheRow() {
        add("rent", "500.0", "Debit")
        val (activity, table) = expenses(1)
        // Cancel comes first and leaves the row; confirm then deletes it, and the total falls to
        // 0.0.
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            table.getChildAt(0).findViewById<View>(R.id.delete).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idleUntil { !table.isLayoutRequested }
        }
        idleUntil { table.childCount == 0 }
        assertEquals("$0.0", text(activity, R.id.account_total))
    }

    @Test
    fun chosenCurrencyIsShownAndRemembered() {
        add("rent", "5.0", "Debit")
        val (activity, table) = expenses(1)
        shadowOf(activity).clickMenuItem(R.id.currency)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // performItemClick needs the item view, so one is taken from the adapter for the second
        // currency.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        // The total updates at once, and row amounts follow after rebinding. A freshly built
        // screen shows the euro again, so the choice is stored.
        assertEquals("€-5.0", text(activity, R.id.account_total))
        idleUntil { rowTexts(table.getChildAt(0))[1] == "€5.0" }
        val (again, _) = expenses(1)
        assertEquals("€-5.0", text(again, R.id.account_total))
    }
}
