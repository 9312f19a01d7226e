/*
 * Binds one fixed drawable and content description into an image-type title-bar action and hands
 * each handleClick straight to the subclass's onClick.
 */
package actionbutton

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import app.titlebar.ActionBtnBinder
import com.solviria.app.core.R
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionBtnType

/**
 * Title-bar action shown as an icon (layout core_title_bar_img_action_btn); a tap on it reaches
 * onClick.
 */
abstract class ActionButton(
    context: Context,
    @DrawableRes private val iconRes: Int,
    private val contentDescription: String? = null,
) : ActionBtnBinder(context) {

    abstract fun onClick(view: View)

    override fun getType(): ActionBtnType = ActionBtnType.IMAGE

    override fun onBindView(view: View) {
        // Accepts either the ImageView itself or a container holding actionBtnIv; when neither is
        // found, nothing is bound.
        val icon = view as? ImageView ?: view.findViewById(R.id.actionBtnIv) ?: return
        icon.setImageResource(iconRes)
        icon.contentDescription = contentDescription
    }

    override fun handleClick(view: View) = onClick(view)
}
