/*
 * Shows one step of the setup flow in an inflated layout and stores the user's answer in
 * preferences. bind fills the title and summary and, by the step's numeric type, shows a
 * single-choice list of the step's entries (0), a fixed use/don't-use list (1), a text field (2)
 * or no input (3). selectedIndex carries the chosen row from a tap, which also tells SetupActivity
 * to advance, to saveSetting, which writes the value for the same type under the step's preference
 * key.
 */
package com.draritia.garrinix

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.draritia.garrinix.ui.setup.SetupActivity
import com.draritia.garrinix.ui.setup.SetupStep

class StartItemView constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), AdapterView.OnItemClickListener {

    lateinit var setupStep: SetupStep
    /**
     * Position of the chosen list row; saveSetting reads it for types 0 and 1.
     */
    private var selectedIndex = 0
    /**
     * The context must be a SetupActivity; any other context makes this cast throw.
     */
    var activity: SetupActivity = context as SetupActivity

    init {
        inflate(context, R.layout.item_start, this)
    }

    fun bind(setupStep: SetupStep) {
        this.setupStep = setupStep
        // Reset so a reused view does not carry over the previous step's choice.
        selectedIndex = 0
        findViewById<ListView>(R.id.list_view).setItemsCanFocus(false)
        findViewById<ListView>(R.id.list_view).choiceMode = ListView.CHOICE_MODE_SINGLE
        findViewById<ListView>(R.id.list_view).onItemClickListener = this

        findViewById<TextView>(R.id.text_title).text = setupStep.title
        // An empty summary is shown as no text.
        findViewById<TextView>(R.id.text_summary).text = if (StringUtils.isEmpty(setupStep.summary)) null else setupStep.summary

        when (setupStep.type) {
            // choice from the step's entries
            0 -> {
                // Entries must be non-null and non-empty, since the log line reads the first one.
                val entries = setupStep.entries!!
                Logger2.debug("StartItemView", "Length: " + entries.size + ", Entries: " + entries[0])
                findViewById<ListView>(R.id.list_view).visibility = View.VISIBLE
                findViewById<ListView>(R.id.list_view).adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_single_choice, entries)
                findViewById<EditText>(R.id.edit_text).visibility = View.GONE

                selectedIndex = setupStep.defaultPosition
                findViewById<ListView>(R.id.list_view).setItemChecked(selectedIndex, true)
                // Scrolls so the checked row sits two rows below the top where possible: a default
                // of 5 scrolls to row 3.
                if (selectedIndex >= 2) {
                    findViewById<ListView>(R.id.list_view).setSelection(selectedIndex - 2)
                } else {
                    findViewById<ListView>(R.id.list_view).setSelection(selectedIndex)
                }
            }

            // use / don't use choice
            1 -> {
                findViewById<ListView>(R.id.list_view).visibility = View.VISIBLE
                findViewById<EditText>(R.id.edit_text).visibility = View.GONE
                // Row 0 of this fixed list is saved as true and any other row as false.
                findViewById<ListView>(R.id.list_view).adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_single_choice, resources.getStringArray(R.array.use_or_not))

                selectedIndex = setupStep.defaultPosition
                findViewById<ListView>(R.id.list_view).setItemChecked(selectedIndex, true)
                findViewById<ListView>(R.id.list_view).setSelection(selectedIndex)
            }

            // free text
            2 -> {
                findViewById<EditText>(R.id.edit_text).visibility = View.VISIBLE
                findViewById<EditText>(R.id.edit_text).setText(setupStep.defaultText)
                findViewById<ListView>(R.id.list_view).visibility = View.GONE
            }

            // no input
            3 -> {
                findViewById<ListView>(R.id.list_view).visibility = View.GONE
                findViewById<EditText>(R.id.edit_text).visibility = View.GONE
            }
        }
    }

    /**
     * bind must have run first, because setupStep is lateinit and unset access throws.
     */
    fun saveSetting() {
        when (setupStep.type) {
            0 -> {
                val entryValues = setupStep.entryValues!!
                // entryValues is read by the same index as the displayed entries, so the two lists
                // must line up.
                val prefValue = entryValues[selectedIndex]
                PrefKeys.getPreferences().edit().putString(setupStep.preferenceKey, prefValue).apply()
            }

            1 -> {
                val prefValue = selectedIndex == 0
                PrefKeys.getPreferences().edit().putBoolean(setupStep.preferenceKey, prefValue).apply()
            }

            2 -> if (findViewById<EditText>(R.id.edit_text) != null && findViewById<EditText>(R.id.edit_text).text != null) {
                val prefValue = findViewById<EditText>(R.id.edit_text).text.toString()
                PrefKeys.getPreferences().edit().putString(setupStep.preferenceKey, prefValue).apply()
            }

            // A step with no input always stores false.
            3 -> PrefKeys.getPreferences().edit().putBoolean(setupStep.preferenceKey, false).apply()
        }
    }

    /**
     * A tap records the row and moves the setup activity straight on to its next step.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        selectedIndex = position
        activity.advanceCurrentStep()
    }

    companion object {

        /**
         * Builds the view without attributes and binds it at once, so setupStep is set before
         * saveSetting is called.
         */
        fun create(context: Context, setupStep: SetupStep): StartItemView {
            val itemView = StartItemView(context, null)
            itemView.bind(setupStep)
            return itemView
        }
    }
}
