/*
 * Preference dialog whose neutral button opens the Q&A web page and whose positive button starts
 * an e-mail through Reporter. Closing it stores nothing.
 */
package com.draritia.garrinix

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceDialogFragmentCompat
import com.draritia.garrinix.util.Reporter

/**
 * The Q&A preference's dialog: the questions and answers page, or an e-mail to the app's makers.
 */
class QnaPreferenceDialog : PreferenceDialogFragmentCompat() {

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        builder.setNeutralButton(R.string.faq) { _, _ ->
            startActivity(AutoIntent.createViewIntent("http://app.example/qna"))
        }
        builder.setPositiveButton(R.string.e_mail) { _, _ ->
            Reporter.viaEmail(requireContext(), null)
        }
    }

    /**
     * Left empty because neither button has a preference value to save.
     */
    override fun onDialogClosed(positiveResult: Boolean) {
    }

    companion object {
        @JvmStatic
        fun newInstance(key: String): QnaPreferenceDialog {
            val fragment = QnaPreferenceDialog()
            // The key goes under ARG_KEY, where the PreferenceDialogFragmentCompat base looks up
            // its preference.
            val bundle = Bundle(1)
            bundle.putString(ARG_KEY, key)
            fragment.arguments = bundle
            return fragment
        }
    }
}
