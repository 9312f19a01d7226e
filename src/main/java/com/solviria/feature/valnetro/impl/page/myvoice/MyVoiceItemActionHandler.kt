/*
 * Handles actions on one item of the my-voice list: a more-actions dropdown, delete confirmation,
 * and opening the clone flow to view or edit a voice. showVoiceMenu builds a Balloon anchored to
 * the item. Its edit row launches the flow at the EditCloneVoice entry, and its delete row goes
 * through confirmDeleteVoice, the same path as a direct delete. Deletion checks the repository's
 * voice filter, then posts a confirmation dialog through the hosting view model. Only the positive
 * button notifies params and runs the repository delete, with loading shown in the view model's
 * scope. The balloon field is replaced on every show and dismissed after either menu action.
 */
package com.solviria.feature.valnetro.impl.page.myvoice

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import app.image.source.ButtonState
import app.image.source.DialogUiState
import app.image.source.TextSpec
import app.image.source.TextStyle
import app.log.ReaderLogger
import app.service.locator.ServiceLocator
import app.valnetro.myvoice.MyVoiceItemActionDelegateParams
import app.valnetro.myvoice.ValneTroService
import app.valnetro.myvoice.MyVoiceItemActionDelegate
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.throttleClick
import com.solviria.feature.valnetro.api.ValneTroFlowEntry
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.impl.R
import com.solviria.app.core.R as CR
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroDataSource
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MyVoiceItemActionHandler(
    appContext: Context,
    private val params: MyVoiceItemActionDelegateParams,
    private val valneTroRepository: ValneTroDataSource,
) : MyVoiceItemActionDelegate {
    private val context = appContext
    private val viewModel: BaseViewModel = params.baseViewModel
    /**
     * Deletes are launched in viewModelScope, so they are cancelled when the hosting view model is
     * cleared.
     */
    private val scope: CoroutineScope = viewModel.viewModelScope

    companion object {
        private const val TAG = "MyVoiceItemActionHandler"
    }

    //region show menu
    /**
     * 更多操作弹窗
     */
    private var moreMenuBalloon: Balloon? = null

    /**
     * Does nothing if no menu has been built yet; the field is not cleared, so it keeps the last
     * balloon.
     */
    private fun hideMoreMenu() {
        ReaderLogger.debug(TAG, "hideMoreMenu")
        moreMenuBalloon?.dismiss()
    }

    /**
     * “更多”按钮的气泡弹窗
     */
    private fun showMoreMenu(
        anchor: View,
        lifecycleOwner: LifecycleOwner,
        cloneVoice: CloneVoice
    ) {
        ReaderLogger.debug(TAG, "showMoreMenu")

        // A new balloon is built on every call and overwrites the previous reference; the
        // lifecycle owner lets the library dismiss it with the host's lifecycle.
        moreMenuBalloon = Balloon.Builder(anchor.context).apply {
            setLayout(R.layout.view_my_voices_more_menu)
            setIsVisibleArrow(false)
            setWidth(BalloonSizeSpec.WRAP)
            setHeight(BalloonSizeSpec.WRAP)
            setPaddingLeftResource(CR.dimen.dp_6)
            setPaddingRightResource(CR.dimen.dp_6)
            setPaddingTopResource(CR.dimen.dp_6)
            setPaddingBottomResource(CR.dimen.dp_6)
            setMarginRightResource(CR.dimen.dp_12)
            setCornerRadiusResource(CR.dimen.dp_12)
            setBackgroundColorResource(CR.color.reader_common_color_dialog_bg2)
            setBalloonAnimation(BalloonAnimation.NONE)
            setDismissWhenTouchOutside(true)
            setDismissWhenShowAgain(true)
            setLifecycleOwner(lifecycleOwner)
            setOnBalloonDismissListener { }
        }.build()
        // The row handlers capture this call's cloneVoice and anchor, so each menu acts on the
        // item it was opened for.
        moreMenuBalloon?.getContentView()?.let { popupContentView ->
            popupContentView.findViewById<View>(R.id.editLayout).throttleClick {
                // Navigation starts before the dismiss; hideMoreMenu closes whichever balloon the
                // field holds at click time.
                onEditClickedInMoreMenu(anchor.context, cloneVoice)
                hideMoreMenu()
            }

            // Delete from the menu gets the same filter check and confirmation dialog as a direct
            // delete request.
            popupContentView.findViewById<View>(R.id.deleteLayout).throttleClick {
                onDeleteClickedInMoreMenu(cloneVoice)
                hideMoreMenu()
            }
        }
        // The menu is shown as a dropdown below the anchor view.
        moreMenuBalloon?.showAsDropDown(anchor)
    }

    override fun showVoiceMenu(
        anchor: View,
        lifecycleOwner: LifecycleOwner,
        cloneVoice: CloneVoice
    ) {
        ReaderLogger.debug(TAG, "onClickMoreBtn: ${cloneVoice.voiceId}")
        showMoreMenu(anchor, lifecycleOwner, cloneVoice)
    }
    //endregion

    //region delete
    /**
     * 点击删除回调
     */
    override fun confirmDeleteVoice(cloneVoice: CloneVoice) {
        ReaderLogger.debug(TAG, "onDeleteVoice: ${cloneVoice.voiceId}")
        // getVoiceFilter returns a predicate. If it is false for this voice, a toast is shown, no
        // dialog appears and nothing is deleted.
        if (!valneTroRepository.getVoiceFilter()(cloneVoice)) {
            ReaderLogger.warn(TAG, "onDeleteVoice: can't delete by canDeleteVoice")
            ToastUtils.showShort(com.solviria.app.resource.R.string.str_my_voices__cannot_delete_the_voice_currently_in_use)
            return
        }
        // The dialog is posted as UI state on the view model rather than shown here, and dialogId
        // identifies it.
        viewModel.postDialog(
            DialogUiState.ShowDialogUiState(
                dialogId = "sure_to_delete_voice",
                title = TextStyle.primaryStyle.copy(
                    text = TextSpec.FromResource(
                        com.solviria.app.resource.R.string.str_my_voices__sure_to_delete_voice_tip
                    )
                ),
                description = TextStyle.secondaryStyle.copy(
                    text = TextSpec.FromResource(
                        com.solviria.app.resource.R.string.str_my_voices__sure_to_delete_voice_desc
                    ),
                    textGravity = Gravity.CENTER_HORIZONTAL
                ),
                positiveBtnUiState = ButtonState.warning.copy(
                    text = TextSpec.FromResource(com.solviria.app.resource.R.string.str_my_voices__delete),
                    onClick = {
                        ReaderLogger.debug(TAG, "onClickDeleteBtn: delete")
                        params.onConfirmDeleteVoice(cloneVoice)
                        scope.launch {
                            // params.onConfirmDeleteVoice has already run before this coroutine
                            // starts, so that callback fires whether or not the delete later
                            // succeeds.
                            viewModel.showLoading()
                            try {
                                val result = valneTroRepository.deleteCloneVoice(cloneVoice.voiceId)
                                // The repository result is only logged.
                                ReaderLogger.debug(TAG, "onClickDeleteBtn: delete result = $result")
                            } catch (e: Exception) {
                                // Any exception is logged and swallowed, with no toast to the
                                // user.
                                ReaderLogger.error(TAG, "onClickDeleteBtn: delete failed", e)
                            } finally {
                                // In finally so the loading state is cleared on success, failure
                                // or cancellation alike.
                                viewModel.hideLoading()
                            }
                        }
                    }
                ),
                negativeBtnUiState = ButtonState.negative.copy(
                    text = TextSpec.FromResource(com.solviria.app.resource.R.string.str_my_voices__cancel),
                    onClick = {
                        ReaderLogger.debug(TAG, "onClickDeleteBtn: cancel")
                    }
                ),
            )
        )
    }

    /**
     * Delegates with no extra checks; the filter and dialog live in confirmDeleteVoice.
     */
    fun onDeleteClickedInMoreMenu(cloneVoice: CloneVoice) {
        ReaderLogger.debug(TAG, "onClickDeleteBtnInMoreMenu: ${cloneVoice.voiceId}")
        confirmDeleteVoice(cloneVoice)
    }
    //endregion

    //region show voice info
    override fun showVoiceInfo(context:Context, cloneVoice: CloneVoice) {
        // Opens the clone flow at the SaveCloneVoice entry for this voice id, passing night mode
        // from params. The service is looked up through ServiceLocator on every call.
        ReaderLogger.debug(TAG, "onGoToSaveVoice: ${cloneVoice.voiceId}")
        ServiceLocator
            .getService(ValneTroService::class.java).startValneTro(
                context,
                ValneTroParams(
                    flowEntry = ValneTroFlowEntry.SaveCloneVoice,
                    initVoiceId = cloneVoice.voiceId,
                    isNightMode = params.isNightMode
                )
            )
    }
    //endregion

    fun onEditClickedInMoreMenu(context:Context, cloneVoice: CloneVoice) {
        // Same launch as showVoiceInfo but at the EditCloneVoice entry, using the context of the
        // menu's anchor view.
        ReaderLogger.debug(TAG, "onClickEditBtnInMoreMenu: ${cloneVoice.voiceId}")
        ServiceLocator
            .getService(ValneTroService::class.java).startValneTro(
                context,
                ValneTroParams(
                    flowEntry = ValneTroFlowEntry.EditCloneVoice,
                    initVoiceId = cloneVoice.voiceId,
                    isNightMode = params.isNightMode
                )
            )
    }
}
