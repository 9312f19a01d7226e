package com.solviria.app.widget

import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.solviria.app.R

/**
 * The app's review prompt (layout dialog_review_rating): the first star rating the user sets
 * closes the dialog and is handed to onRatingSelected; the close icon dismisses it without one.
 */
fun showReviewRatingDialog(activity: FragmentActivity, onRatingSelected: (Float) -> Unit) {
    val view = activity.layoutInflater.inflate(R.layout.dialog_review_rating, null)
    val dialog = AlertDialog.Builder(activity).setView(view).create()
    view.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.str_rating_title)
    view.findViewById<TextView>(R.id.tvMessage)?.setText(R.string.str_rating_text)
    view.findViewById<android.view.View>(R.id.closeIv)?.setOnClickListener { dialog.dismiss() }
    view.findViewById<RatingBar>(R.id.rbReviewRating)?.setOnRatingBarChangeListener { _, rating, fromUser ->
        if (fromUser && rating > 0f) {
            dialog.dismiss()
            onRatingSelected(rating)
        }
    }
    dialog.show()
}

/**
 * Asks for written feedback after a low rating; submit hands the trimmed text on (an empty text
 * is not submitted), close drops it.
 */
fun FragmentActivity.showFeedbackDialog(onSubmit: (String) -> Unit) {
    val input = EditText(this).apply { setHint(R.string.str_rating_feedback_input) }
    AlertDialog.Builder(this)
        .setTitle(R.string.str_rating_feedback_title)
        .setMessage(R.string.str_rating_feedback_text)
        .setView(input)
        .setPositiveButton(R.string.str_rating_feedback_submit) { _, _ ->
            val feedback = input.text?.toString()?.trim().orEmpty()
            if (feedback.isNotEmpty()) onSubmit(feedback)
        }
        .setNegativeButton(R.string.str_rating_feedback_close, null)
        .show()
}
