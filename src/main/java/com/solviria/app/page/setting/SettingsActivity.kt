/*
 * Runs the account settings screen. The view model emits avatar-click, account-toggle and
 * name-click events, and each collector turns its event into a bottom sheet or dialog that
 * VipDialogHelper shows under a string tag. Choices made in those dialogs go back to the view
 * model: a picked image URI goes to onPickUserAvatar, a valid nickname goes to editUserName, and
 * bind, unbind or navigate calls run after the account sheet has closed. The image picker is built
 * in initVMData, and the avatar sheet depends on it, while shownDialog is the shared guard that
 * stops a second account sheet from opening.
 */
package com.solviria.app.page.setting

import android.net.Uri
import android.view.Gravity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.solviria.app.R as AppR
import com.solviria.app.core.R as CoreR
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.collectFlow
import com.solviria.app.core.extensions.debounceClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.core.utils.EmojiUtils
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.resource.R
import app.gesture.GestureDismissData
import app.binding3.ItemDetailBinding
import app.binding3.SettingsProfileBinding
import com.solviria.app.widget.ImagePickerHelper
import app.log.ReaderLogger
import app.image.source.NavigationUiState
import app.reader.databinding.EditTextDialogBinding
import valnetro.databinding.BaseDraggableCardBinding

// 设置主页面：负责头像、昵称和账号绑定入口。
class SettingsActivity :
    BaseVMActivity<SettingsProfileBinding, SettingsViewModel>(AppR.layout.activity_settings) {
    /**
     * Assigned in initVMData. The avatar sheet's gallery and camera actions read it, so it must be
     * set before that sheet can be shown.
     */
    private lateinit var imagePickerHelper: ImagePickerHelper
    /**
     * Holds the account sheet while it is open. When it is non-null, showAccountDialog returns
     * without showing anything, and the dismiss listener clears it only if it still refers to that
     * same dialog.
     */
    private var shownDialog: VipDialog? = null

    companion object {
        /** 创建设置页的路由配置。 */
        fun createRouteConfig(): NavigationUiState =
            NavigationUiState(SettingsActivity::class.java)
    }

    override fun getBindingVariableId(): Int = 64

    override fun initViews() {
        titleBar.setBackgroundColor(resources.getColor(CoreR.color.core_color_page_bg2))
        titleBar.setTitleText(R.string.str_account)
    }

    override fun initVMData() {
        // Picked images are limited to 256 by 256 pixels at quality 80. The resulting URI goes to
        // the view model, and picker errors are only logged.
        imagePickerHelper = ImagePickerHelper(
            activity = this,
            lifecycleOwner = this,
            callback = object : ImagePickerHelper.Callback {
                override fun onSuccess(uri: Uri) {
                    ReaderLogger.debug(logTag, "ImagePickerHelper onSuccess: uri=$uri")
                    viewModel.onPickUserAvatar(uri)
                }

                override fun onError(message: String) {
                    ReaderLogger.debug(logTag, "ImagePickerHelper onError: message=$message")
                }
            },
            options = ImagePickerHelper.Options(outputMaxWidth = 256, outputMaxHeight = 256, outputQuality = 80)
        )
        // A true flag opens the avatar source sheet. A false flag only dismisses any sheet tagged
        // pic_select_method_dialog and opens nothing.
        collectFlow(viewModel.avatarClickEvents) { isGuest ->
            if (isGuest) {
                showPicSelectDialog()
            } else {
                showPicSelectMethodDialog()
            }
        }
        // Each event is split into the account method string and whether that method is currently
        // bound.
        collectFlow(viewModel.accountToggleEvents) { (method, isBound) ->
            showAccountDialog(method, isBound)
        }
        // Only a true flag opens the nickname dialog, and a false flag does nothing.
        collectFlow(viewModel.userNameClickEvents) { isGuest ->
            if (isGuest) {
                showUserNameDialog()
            }
        }
    }

    override fun getStatusBarColor(): Int {
        return resources.getColor(CoreR.color.core_color_page_bg2)
    }

    // 校验用户输入的昵称是否可提交。
    private fun validateNickname(binding: EditTextDialogBinding, name: String): Boolean {
        // The checks run in order and the first failure sets the tip. An empty name reports
        // emptiness, and a 25-character name reports the limit of 20 even if it also contains
        // emoji. Only a name of 1 to 20 UTF-16 chars with no emoji hides the tip and returns true.
        return when {
            name.isEmpty() -> {
                binding.tvTips.isVisible = true
                binding.tvTips.text = getString(R.string.str_nick_empty)
                false
            }
            name.length > 20 -> {
                binding.tvTips.isVisible = true
                binding.tvTips.text = getString(R.string.str_nick_maximum, 20)
                false
            }
            EmojiUtils.containsEmoji(name) -> {
                binding.tvTips.isVisible = true
                binding.tvTips.text = getString(R.string.str_nick_emoji)
                false
            }
            else -> {
                binding.tvTips.isVisible = false
                true
            }
        }
    }

    // 关闭头像选择弹窗。
    private fun showPicSelectMethodDialog() {
        // Dismisses the sheet tagged pic_select_method_dialog, and every avatar sheet button calls
        // it before doing anything else.
        VipDialogHelper.dismissVipDialog(this, "pic_select_method_dialog")
    }

    // 关闭昵称编辑弹窗。
    private fun showEditUsernameDialog() {
        // Dismisses the nickname dialog by its tag, both on cancel and after a successful edit
        // event.
        VipDialogHelper.dismissVipDialog(this, "edit_username_dialog")
    }

    // 展示账号绑定管理或解绑确认弹窗。
    private fun showAccountDialog(method: String, isBound: Boolean) {
        // Returns early while a tracked sheet exists or the activity can no longer commit
        // fragments. This way repeated toggle events do not stack sheets or show one after state
        // is saved.
        if (shownDialog != null || isFinishing || isDestroyed || supportFragmentManager.isStateSaved) {
            return
        }
        // A bound method gets the unbind confirmation tag, and an unbound method gets the
        // management tag.
        val dialogType = if (isBound) {
            "account_unbind_confirmation"
        } else {
            "account_binding_management"
        }
        val isPhone = method == "PHONE"
        val activity = this
        // Both are captured by the click handlers and the dismiss listener. dismissed lets only
        // the first button press count, and pendingAction holds that press's work until the dialog
        // has closed.
        var dismissed = false
        var pendingAction: (() -> Unit)? = null
        val dialog = VipDialogHelper.showVipDialog(this, dialogType) {
            setLayoutRes(AppR.layout.dialog_account_binding)
            setGestureDismissData(GestureDismissData(enabled = true, gestureRootViewResId = AppR.id.sheetRoot))
            onBindView<ItemDetailBinding> { b -> with(b) {
                // The bound confirmation hides the handle and centres the texts, while management
                // mode keeps them start-aligned.
                handle.isVisible = !isBound
                footerText.gravity = if (isBound) Gravity.CENTER else Gravity.START
                titleText.gravity = if (isBound) Gravity.CENTER else Gravity.START
                footerText.setText(
                    if (isBound) {
                        when (method) {
                            "WECHAT" -> R.string.str_account_unbind_wechat
                            "GOOGLE" -> R.string.str_account_unbind_google
                            else -> R.string.str_account_unbind_title
                        }
                    } else if (isPhone) {
                        R.string.str_account_manage_phone
                    } else {
                        R.string.str_account_manage_email
                    }
                )
                // Example: a bound EMAIL shows the email unbind message, while an unbound PHONE
                // shows the current-binding text with the masked value. That value is an empty
                // string when getAccountBinding returns null.
                titleText.text = if (isBound) {
                    getString(
                        when {
                            method == "PHONE" -> R.string.str_account_unbind_phone_message
                            method == "EMAIL" -> R.string.str_account_unbind_email_message
                            else -> R.string.str_account_unbind_oauth_message
                        }
                    )
                } else {
                    val account = viewModel.getAccountBinding(method)
                    val maskedValue = account?.maskedValue
                    getString(R.string.str_account_current_binding, maskedValue.orEmpty())
                }
                negative.setText(if (isBound) 2131821462 else R.string.str_account_unbind)
                positive.setText(
                    if (isBound) {
                        R.string.str_account_confirm_unbind
                    } else if (isPhone) {
                        R.string.str_account_change_phone
                    } else {
                        R.string.str_account_change_email
                    }
                )
                // Only management mode restyles the negative button, whose press there queues
                // onClickBindAccount for the method.
                if (!isBound) {
                    negative.setBackgroundResource(AppR.drawable.bg_account_button_danger)
                    negative.setTextColor(
                        ContextCompat.getColor(activity, AppR.color.account_unbind_text)
                    )
                }
                // 只处理第一次点击，关闭弹窗后再执行对应操作。
                fun dismissWithAction(action: (() -> Unit)? = null) {
                    // The flag and the disabled buttons together stop a fast second tap on either
                    // button from replacing the stored action.
                    if (dismissed) {
                        return
                    }
                    dismissed = true
                    pendingAction = action
                    negative.isEnabled = false
                    positive.isEnabled = false
                    dismiss()
                }
                // In bound mode the negative button only closes the sheet, with no action queued.
                negative.debounceClick {
                    if (isBound) {
                        dismissWithAction()
                    } else {
                        dismissWithAction {
                            activity.viewModel.onClickBindAccount(method)
                        }
                    }
                }
                // The positive button queues unbindAccount when bound, or navigateToBind with this
                // activity when not bound.
                positive.debounceClick {
                    dismissWithAction {
                        if (isBound) {
                            activity.viewModel.unbindAccount(method)
                        } else {
                            activity.viewModel.navigateToBind(method, activity)
                        }
                    }
                }
                SystemBarsUtils.setSystemBarsPadding(sheetRoot)
            } }
            doOnInit {
                // Once the dialog is initialised, its window is anchored to the bottom with the
                // bottom-sheet animation.
                this.dialog?.window?.apply {
                    setGravity(Gravity.BOTTOM)
                    setWindowAnimations(CoreR.style.BottomSheetDialogAnimation)
                }
            }
        }
        // Set immediately after showing so that a second toggle event finds the guard already in
        // place.
        shownDialog = dialog
        dialog.doOnDismiss {
            // The identity check stops an older sheet's dismissal from clearing the reference to a
            // newer sheet.
            if (this@SettingsActivity.shownDialog === dialog) {
                this@SettingsActivity.shownDialog = null
            }
            // The action is read and cleared before it runs, so it fires at most once. It is
            // dropped if the activity is finishing, destroyed, changing configuration or has saved
            // its state.
            val action = pendingAction
            pendingAction = null
            if (!isFinishing && !isDestroyed && !isChangingConfigurations &&
                !supportFragmentManager.isStateSaved && action != null
            ) {
                action.invoke()
            }
        }
    }

    // 展示头像选择底部面板。
    private fun showPicSelectDialog() {
        // The divider and content frame only dismiss the sheet, the title dismisses it and opens
        // the gallery, and the notice text dismisses it and opens the camera.
        val activity = this
        val dialog = VipDialogHelper.showVipDialog(this, "pic_select_method_dialog") {
            setLayoutRes(com.solviria.feature.valnetro.impl.R.layout.dialog_pic_select_method)
            setGestureDismissData(GestureDismissData(enabled = true, gestureRootViewResId = AppR.id.gestureRootView))
            onBindView<BaseDraggableCardBinding> { b -> with(b) {
                divider.debounceClick {
                    activity.showPicSelectMethodDialog()
                }
                contentFrame.debounceClick {
                    activity.showPicSelectMethodDialog()
                }
                titleText.debounceClick {
                    activity.showPicSelectMethodDialog()
                    activity.imagePickerHelper.pickFromGallery()
                }
                noticeText.debounceClick {
                    activity.showPicSelectMethodDialog()
                    activity.imagePickerHelper.takePhoto()
                }
                root.setBackgroundColor(ColorUtils.getColor(CoreR.color.core_color_white))
            } }
            doOnInit {
                this.dialog?.window?.apply {
                    setGravity(Gravity.BOTTOM)
                    setWindowAnimations(CoreR.style.BottomSheetDialogAnimation)
                }
            }
        }
        // Dismissal is only logged here, and no state is tracked for this sheet.
        dialog.doOnDismiss {
            ReaderLogger.debug(logTag, "PicSelect onDismiss")
        }
    }

    // 展示昵称编辑弹窗并执行保存。
    private fun showUserNameDialog() {
        val activity = this
        val dialog = VipDialogHelper.showVipDialog(this, "edit_username_dialog") {
            setLayoutRes(com.solviria.app.reader.R.layout.dialog_edit_username)
            onBindView<EditTextDialogBinding> { b -> with(b) {
                btnCancel.debounceClick {
                    activity.showEditUsernameDialog()
                }
                // Save sends the name only when validation passes. The dialog stays open until
                // nameEditEvents reports the result.
                btnSave.debounceClick {
                    val nickName = etUsername.text.toString()
                    if (activity.validateNickname(this, nickName)) {
                        activity.viewModel.editUserName(nickName)
                    }
                }
                // Prefilled with the name currently shown on the screen's binding.
                etUsername.setText(activity.binding.nameText.text.toString())
                // After a 500 ms delay the soft keyboard is requested and the cursor is moved to
                // the end of the prefilled text.
                etUsername.postDelayed({
                    KeyboardUtils.showSoftInput(etUsername)
                    etUsername.setSelection(etUsername.text.toString().length)
                }, 500L)
                // A false result shows an error tip and leaves the dialog open for another try,
                // and a true result dismisses it.
                collectFlow(activity.viewModel.nameEditEvents) {
                    if (!it) {
                        tvTips.isVisible = true
                        tvTips.text = getString(2131822100)
                    } else {
                        activity.showEditUsernameDialog()
                    }
                }
            } }
            doOnInit {
                this.dialog?.window?.apply {
                    // Unlike the two bottom sheets, no gravity is set here; only the dialog
                    // animation is applied.
                    setWindowAnimations(CoreR.style.DialogIOSAnimation)
                }
            }
        }
        dialog.doOnDismiss {
            ReaderLogger.debug(logTag, "UserName onDismiss")
        }
    }
}
