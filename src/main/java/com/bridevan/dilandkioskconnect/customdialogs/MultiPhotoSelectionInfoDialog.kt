package com.bridevan.dilandkioskconnect.customdialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.bridevan.dilandkioskconnect.R

/**
 * Tells the user how to pick several photos. OK hands the "don't show again" box's state to the
 * hosting activity, which must implement MultiPhotoSelectionInfoDialogListener.
 */
class MultiPhotoSelectionInfoDialog : DialogFragment() {

    interface MultiPhotoSelectionInfoDialogListener {
        fun onConfirm(dontShowAgain: Boolean)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_multi_photo_selection_info, null)
        val dontShowAgain = view.findViewById<CheckBox>(R.id.chkDontShowAgain)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.multi_photo_selection_info_title)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                (requireActivity() as MultiPhotoSelectionInfoDialogListener)
                    .onConfirm(dontShowAgain.isChecked)
            }
            .create()
    }

    companion object {
        fun newInstance() = MultiPhotoSelectionInfoDialog()
    }
}
