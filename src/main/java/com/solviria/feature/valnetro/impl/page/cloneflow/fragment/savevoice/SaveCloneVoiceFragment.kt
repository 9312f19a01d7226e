/*
 * Shows the screen for saving a cloned voice, where the user edits its name, picks an avatar from
 * a four-column grid, previews demo recordings and taps save. initListeners builds both lists and
 * forwards text edits, item taps and the save click to the view model. initObservers creates the
 * image picker and collects the view-model flows back into the name field, both adapters, the
 * playing row's seek bar and the avatar-source dialog. The two adapters and the picker are
 * lateinit, and the collectors and dialog clicks use them, so initListeners and initObservers must
 * have run before any flow emits or a dialog button is tapped.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice

import app.binding.LayoutBindingAdapter
import app.binding.MultiBindingAdapter
import android.net.Uri
import android.view.Gravity
import androidx.core.view.isVisible
import androidx.core.widget.addTextChangedListener
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ColorUtils
import com.solviria.app.core.extensions.collectFlow
import com.solviria.app.core.extensions.dpToPxInt
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.feature.valnetro.impl.BR
import com.solviria.feature.valnetro.impl.R
import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.BaseValneTroVMFragment
import com.synerel.list.util.*
import valnetro.databinding.AbstractSaveVoiceBinding
import valnetro.databinding.BaseDraggableCardBinding
import valnetro.databinding.BasePlayerBinding
import decoration.SpacingDecoration
import com.solviria.app.widget.ImagePickerHelper
import app.log.ReaderLogger
import bririvo.DemoVoiceUIState as DemoVoiceUiState
import bririvo.DemoAudioDownloadState as DownloadState
import bririvo.PlayState
import bririvo.PlayStateData
import bririvo.VoiceAvatarItem as VoiceAvatar

internal class SaveCloneVoiceFragment :
    BaseValneTroVMFragment<AbstractSaveVoiceBinding, SaveCloneVoiceViewModel>(
        layoutId = R.layout.fragment_save_clone_voice
    ) {

    companion object {
        fun newInstance(): SaveCloneVoiceFragment {
            return SaveCloneVoiceFragment()
        }
    }

    override fun getBindingVariableId(): Int = BR.saveViewModel

    /**
     * Assigned in initListeners. The demoVoiceUiStates collector also reaches this field through
     * the adapter, so it must not emit earlier.
     */
    private lateinit var voiceAvatarAdapter: MultiBindingAdapter
    private lateinit var bririVoAdapter: LayoutBindingAdapter<DemoVoiceUiState>
    private lateinit var imagePickerHelper: ImagePickerHelper

    override fun initListeners() {
        super.initListeners()

        // Every edit is sent to updateTitle, including the setText made by the header collector.
        // That collector's equality check keeps the two from echoing each other.
        viewBinding.nameEditText.addTextChangedListener(
            afterTextChanged = { editable ->
                viewModel.updateTitle(editable?.toString().orEmpty())
            }
        )

        // Four columns with 8dp spacing. Each avatar subtype gets its own layout and binding
        // variable, and rows are matched to a layout by their runtime class.
        voiceAvatarAdapter = viewBinding.avatarList
            .grid(4)
            .addDecoration(
                SpacingDecoration(0, requireContext().dpToPxInt(8))
            )
            .setMore {
                // 注册默认、添加、自定义三种语音头像的条目布局
                addItemType<VoiceAvatar.DefaultVoiceAvatar>(
                    R.layout.item_voice_avatar_default_voice,
                    BR.defaultAvatar
                )
                addItemType<VoiceAvatar.AddVoiceAvatar>(
                    R.layout.item_voice_avatar_add,
                    BR.addAvatar
                )
                addItemType<VoiceAvatar.CustomVoiceAvatar>(
                    R.layout.item_voice_avatar_custom,
                    BR.customAvatar
                )
            }

        val context = viewBinding.demoList.context
        bririVoAdapter = LayoutBindingAdapter<DemoVoiceUiState>()
        viewBinding.demoList.layoutManager = LinearLayoutManager(context)
        // The divider is transparent and 16dp thick, so it only adds a vertical gap between demo
        // cards. hideLast leaves no gap after the final card.
        viewBinding.demoList.addColorDivider(
                color = context.resources.getColor(com.solviria.app.core.R.color.core_color_transparent),
                orientation = LinearLayoutManager.VERTICAL,
                hideLast = true,
                lineWidth = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_16),
            ).adapter = bririVoAdapter
        bririVoAdapter.apply {
                configure(R.layout.item_voice_demo, BR.bririVo)

                // Runs on every bind, so the stroke and waveform are rebuilt each time. The click
                // handlers are also reattached each time, which means they always act on the item
                // currently bound to that row.
                setOnConvert { item ->
                    val itemBinding = getBinding<BasePlayerBinding>()
                        ?: return@setOnConvert

                    // An unselected card keeps a stroke but makes it transparent, so switching the
                    // selection only changes the colour.
                    val strokeColor = if (item.selected) {
                        requireContext().getColor(R.color.save_clone_voice__voice_avatar_item_stroke_select_color)
                    } else {
                        requireContext().getColor(com.solviria.app.core.R.color.core_color_transparent)
                    }
                    itemBinding.cardView.setStrokeColor(strokeColor)
                    itemBinding.playerLayout.throttleClick {
                        item.performClickItem()
                    }

                    // The download state is applied first because it sets the visibility of
                    // playPauseIv, and the play-pause handler below reads that flag.
                    updateDownloadState(item.downloadState, itemBinding)
                    updateAmplitudes(item.amplitudesData, itemBinding)
                    updatePlayState(item.playStateData, itemBinding)

                    // While downloading, the icon is hidden and the layout is disabled. The
                    // visibility check stops play and pause requests even if a click still gets
                    // through.
                    itemBinding.playPauseLayout.throttleClick {
                        if (itemBinding.playPauseIv.isVisible) {
                            item.performClickPlayPause()
                        }
                    }
                }
            }

        viewBinding.saveButton.throttleClick {
            viewModel.onClickSaveCloneVoice()
        }
    }

    override fun initObservers() {
        super.initObservers()

        // Created here rather than in initListeners, and it is bound to this fragment's lifecycle.
        // Picked images are limited to at most 256 by 256 pixels. Errors are only logged, so a
        // failed pick leaves the avatars as they were.
        imagePickerHelper = ImagePickerHelper(
            activity = requireActivity(),
            lifecycleOwner = this@SaveCloneVoiceFragment,
            callback = object : ImagePickerHelper.Callback {
                override fun onSuccess(uri: Uri) {
                    ReaderLogger.debug(logTag, "ImagePickerHelper onSuccess: uri=$uri")

                    viewModel.onPickVoiceAvatar(
                        uri,
                    )
                }

                override fun onError(message: String) {
                    ReaderLogger.debug(logTag, "ImagePickerHelper onError: message=$message")
                }
            },
            options = ImagePickerHelper.Options(
                outputMaxWidth = 256,
                outputMaxHeight = 256,
            )
        )

        collectFlow(viewModel.headerFlow) {
            // A null header is skipped, so the name field keeps whatever it already showed.
            it ?: return@collectFlow

            viewBinding.apply {
                val title = it.title.resolve(nameEditText.context)
                // setText is called only when the text differs. This avoids firing the text
                // listener with the same title and resetting the cursor while the user types.
                if (nameEditText.text.toString() != title) {
                    nameEditText.setText(title)
                }

                nameEditText.hint = it.hint.resolve(nameEditText.context)
            }
        }

        collectFlow(viewModel.voiceAvatarUiStates) {
            // The list is copied into a mutable list of nullable ListItem, the type the multi-type
            // adapter accepts.
            voiceAvatarAdapter.setItems(it.toMutableList<com.solviria.app.ui.list.ListItem?>())
        }

        collectFlow(viewModel.demoVoiceUiStates) {
            // With three demos, the title asks the user to choose a preferred voice. With one or
            // zero demos, it says a valid voice was collected.
            val voiceTypeTextId = if (it.size > 1) {
                com.solviria.app.resource.R.string.str_save_clone_voice__choose_your_preferred_voice
            } else {
                com.solviria.app.resource.R.string.str_save_clone_voice__valid_voice_collected
            }
            viewBinding.titleText.setText(voiceTypeTextId)
            bririVoAdapter.setItems(it.toMutableList())
        }

        // Progress goes to a single row, found by updateDemoProgress, and does not rebind the
        // list.
        collectFlow(viewModel.playbackProgress) { progress ->
            bririVoAdapter.updateDemoProgress(viewBinding.demoList, progress)
        }

        collectFlow(viewModel.addVoiceAvatarEventsFlow) {
            // The view model drives the dialog: true opens it and false closes it.
            if (it) {
                showPicSelectMethodDialog()
            } else {
                dismissPicSelectMethodDialog()
            }
        }
    }

    private fun showPicSelectMethodDialog() {
        // The tag string must match the one in dismissPicSelectMethodDialog, or the dialog cannot
        // be closed by that method.
        VipDialogHelper.showVipDialog(this, "pic_select_method_dialog") {
            setLayoutRes(R.layout.dialog_pic_select_method)
            // Tapping the divider or the content frame only closes the dialog. titleText opens the
            // gallery and noticeText opens the camera, and in both cases the dialog is dismissed
            // before the picker launches.
            onBindView { binding: BaseDraggableCardBinding ->
                binding.divider.throttleClick { dismissPicSelectMethodDialog() }
                binding.contentFrame.throttleClick { dismissPicSelectMethodDialog() }
                binding.titleText.throttleClick {
                    dismissPicSelectMethodDialog()
                    imagePickerHelper.pickFromGallery()
                }

                binding.noticeText.throttleClick {
                    dismissPicSelectMethodDialog()
                    imagePickerHelper.takePhoto()
                }
            }

            doOnInit {
                // Places the window at the bottom with the bottom-sheet animation and a white
                // background. When the dialog or its window is null, these steps are skipped.
                dialog?.window?.apply {
                    // 关键：设置重力，使内容显示在底部
                    setGravity(Gravity.BOTTOM)

                    // 动画效果
                    setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
                }
                dialog?.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(ColorUtils.getColor(com.solviria.app.core.R.color.core_color_white)))
            }

        }.doOnDismiss {
            ReaderLogger.debug(logTag, "onDismiss")
        }
    }

    private fun dismissPicSelectMethodDialog() {
        VipDialogHelper.dismissVipDialog(this, "pic_select_method_dialog")
    }

    /**
     * Targets the first row whose state is not Stopped. For example, with states [Stopped, Paused,
     * Stopped] the progress goes to row 1, even though it is paused.
     */
    fun LayoutBindingAdapter<DemoVoiceUiState>.updateDemoProgress(
        recyclerView: RecyclerView,
        progress: Float
    ) {
        val selectedPosition = getItemList().indexOfFirst {
            it.playStateData.playState != PlayState.Stopped
        }
        // Returns without effect when every row is Stopped, when the target row is off screen and
        // has no view holder, or when the row has no data binding.
        if (selectedPosition < 0) {
            return
        }

        // 更新RecyclerView中项目的进度
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(selectedPosition)
            ?: return
        val binding = DataBindingUtil.getBinding<BasePlayerBinding>(viewHolder.itemView)
            ?: return
        binding.waveformSeekBar.setProgress(progress)
    }

    /**
     * Downloading hides the play icon, shows the loader and disables the control. Every other
     * download state reverses all three.
     */
    private fun updateDownloadState(downloadState: DownloadState, binding: BasePlayerBinding) {
        val isDownloading = downloadState == DownloadState.Downloading

        binding.playPauseIv.isVisible = !isDownloading
        binding.loadingView.isVisible = isDownloading

        binding.playPauseLayout.isEnabled = !isDownloading
    }

    private fun updatePlayState(playStateData: PlayStateData, binding: BasePlayerBinding) {
        // The maximum is reset from the duration on each bind, so progress values must use the
        // same unit as duration.
        binding.waveformSeekBar.setMaxProgress(playStateData.duration)
        val playState = playStateData.playState
        // Playing, Buffering and Loading get the pause label, and every other state gets the play
        // label. This matches the icons chosen below.
        binding.playPauseLayout.contentDescription = getString(
            if (playState != PlayState.Playing && playState != PlayState.Buffering && playState != PlayState.Loading) {
                R.string.str_a11y_play_voice_sample
            } else {
                R.string.str_a11y_pause_voice_sample
            }
        )
        when (playState) {
            PlayState.Stopped -> {
                binding.playPauseIv.setImageResource(R.drawable.ic_voice_sample_preview__play)
            }

            PlayState.Playing -> {
                binding.playPauseIv.setImageResource(R.drawable.ic_voice_sample_preview__pause)
            }

            is PlayState.Buffering, PlayState.Loading -> {
                binding.playPauseIv.setImageResource(R.drawable.ic_voice_sample_preview__pause)
            }

            is PlayState.Paused -> {
                binding.playPauseIv.setImageResource(R.drawable.ic_voice_sample_preview__play)
            }

            is PlayState.Ended -> {
                binding.playPauseIv.setImageResource(R.drawable.ic_voice_sample_preview__play)
            }

            is PlayState.Error -> {
                binding.playPauseIv.setImageResource(R.drawable.ic_voice_sample_preview__play)
            }

        }
    }

    private fun updateAmplitudes(amplitudesData: List<Int>, binding: BasePlayerBinding) {
        // Disabled so the waveform only shows progress and cannot be dragged to seek. The
        // amplitude list is copied into an IntArray as the sample.
        binding.waveformSeekBar.isEnabled = false
        binding.waveformSeekBar.setSample(amplitudesData.toIntArray())
    }

}
