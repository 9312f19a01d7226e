/*
 * Shows a one-button notice built from the shared dialog state: a title from a string resource, a
 * centred description that includes the voice limit, and an OK button. Touching outside closes it,
 * and any way of closing hands control back through onDismiss.
 */
package dialog

import android.content.Context
import android.view.Gravity
import androidx.lifecycle.LifecycleOwner
import app.image.source.ButtonState
import app.image.source.DialogUiState
import app.image.source.TextSpec
import app.image.source.TextStyle
import com.solviria.app.core.uicommon.dialog.vipdialog.showCommonDialog
import com.solviria.app.resource.R

/**
 * Tells the user that the clone voice limit ([maxCount] voices) is reached; creating another voice
 * is not offered. [onDismiss] runs when the dialog closes.
 */
object CloneLimitDialog {
    const val DIALOG_ID = "clone_voice_limit"

    /**
     * The description is formatted here with context.getString because it needs maxCount as an
     * argument. For example, 3 fills the string's placeholder with "3". The title only passes its
     * resource id.
     */
    fun show(lifecycleOwner: LifecycleOwner, context: Context, maxCount: Int, onDismiss: () -> Unit) {
        lifecycleOwner.showCommonDialog(
            context,
            DialogUiState.ShowDialogUiState(
                dialogId = DIALOG_ID,
                title = TextStyle.primaryStyle.copy(
                    text = TextSpec.FromResource(R.string.str_my_voices__add_voices_limit_title)
                ),
                description = TextStyle.secondaryStyle.copy(
                    text = TextSpec.FromString(context.getString(R.string.str_my_voices__add_voices_limit_desc, maxCount)),
                    textGravity = Gravity.CENTER_HORIZONTAL
                ),
                positiveBtnUiState = ButtonState.primary.copy(text = TextSpec.FromResource(android.R.string.ok)),
                cancelOnTouchOutside = true,
                onDismiss = onDismiss,
            )
        )
    }
}
