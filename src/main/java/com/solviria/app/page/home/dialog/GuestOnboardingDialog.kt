/*
 * Runs a full-screen guest onboarding dialog that steps through four fixed guide pages in a
 * banner, then shows a card asking where the user heard of the app and posts the answer to the
 * parent fragment manager. Both next buttons call handleNextClick, which checks which card is
 * visible. On the guide card it scrolls the banner one page and records the target in
 * pendingPosition, so onScrollSettled can announce that page once the scroll stops. From the last
 * page it switches to the source card and posts "guest_onboarding_source_shown". The
 * showSourceCard flag can be set before the views exist through showSourceCardIfReady, and
 * initViews honours it.
 */
package com.solviria.app.page.home.dialog

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.binding3.BannerBaseBinding
import com.solviria.app.R
import com.solviria.app.core.extensions.debounceClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.core.utils.VibrationHelper
import com.youth.banner.listener.OnPageChangeListener
import app.gesture.GestureDismissData
import locale.AppLanguageProvider
import app.home.adapter.ReasonSelectAdapter

class GuestOnboardingDialog : BaseBindingDialog<BannerBaseBinding>() {

    companion object {
        /**
         * The flag is kept in the fragment arguments, and initViews reads it back from there.
         */
        fun newInstance(showSourceCard: Boolean): GuestOnboardingDialog {
            return GuestOnboardingDialog().apply {
                arguments = Bundle().apply {
                    putBoolean("arg_show_source_card", showSourceCard)
                }
            }
        }
    }

    private val guideAdapter = PageBannerAdapter()
    /**
     * This is lazy because requireContext needs an attached fragment. Any app language other than
     * "zh" counts as overseas.
     */
    private val overseasLocale by lazy {
        AppLanguageProvider.getAppLanguage(requireContext()) != "zh"
    }
    /**
     * This is lazy because it depends on overseasLocale. updateSourceNextButton is passed in so
     * the adapter can refresh the source button's state.
     */
    private val sourceAdapter by lazy {
        ReasonSelectAdapter(overseasLocale, ::updateSourceNextButton)
    }

    /**
     * The list order is the page order. Its lastIndex (3) is where a next click stops scrolling
     * and switches to the source card.
     */
    private val guideSteps = listOf(
        GuestOnboardingPage(
            imageRes = R.drawable.ic_home_guest_onboarding_welcome,
            eyebrowRes = com.solviria.app.resource.R.string.str_guest_onboarding_welcome,
            titleRes = com.solviria.app.resource.R.string.str_guest_onboarding_ralravex_ai,
            descriptionRes = com.solviria.app.resource.R.string.str_guest_onboarding_welcome_description
        ),
        GuestOnboardingPage(
            imageRes = R.drawable.ic_home_guest_onboarding_upload,
            eyebrowRes = com.solviria.app.resource.R.string.str_guest_onboarding_basic,
            titleRes = com.solviria.app.resource.R.string.str_guest_onboarding_upload_listen,
            descriptionRes = com.solviria.app.resource.R.string.str_guest_onboarding_upload_description
        ),
        GuestOnboardingPage(
            imageRes = R.drawable.ic_home_guest_onboarding_voice,
            eyebrowRes = com.solviria.app.resource.R.string.str_guest_onboarding_magic,
            titleRes = com.solviria.app.resource.R.string.str_guest_onboarding_clone_voices,
            descriptionRes = com.solviria.app.resource.R.string.str_guest_onboarding_clone_description
        ),
        GuestOnboardingPage(
            imageRes = R.drawable.ic_home_guest_onboarding_multi_voice,
            eyebrowRes = com.solviria.app.resource.R.string.str_guest_onboarding_immersive,
            titleRes = com.solviria.app.resource.R.string.str_guest_onboarding_multi_voice,
            descriptionRes = com.solviria.app.resource.R.string.str_guest_onboarding_multi_voice_description
        )
    )

    /**
     * onPageSelected updates this and showGuideCard resets it. handleNextClick compares it with
     * lastIndex.
     */
    private var currentPosition = 0
    /**
     * handleNextClick sets the page a next click scrolls to. It is cleared once that page is
     * announced or when the guide card is reset.
     */
    private var pendingPosition: Int? = null
    private var showSourceCard = false

    override fun getGestureDismissData(): GestureDismissData {
        return GestureDismissData()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_home_guest_onboarding
    }

    override fun onDialogAttached() {
        super.onDialogAttached()
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogTheme)
    }

    override fun initWindow() {
        // Back presses and outside touches do not close the dialog. In this class, dismiss is only
        // called after a source has been submitted.
        isCancelable = false
        dialog?.window?.let { window ->
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.navigationBarColor = ContextCompat.getColor(requireContext(), R.color.core_color_universal_white)
        }
    }

    override fun setupSizeAndGravity() {
        dialog?.window?.let { window ->
            window.attributes = dialog?.window?.attributes?.apply { dimAmount = 0.3f }
        }
    }

    /**
     * Always returns true, whatever the dialog's state.
     */
    fun shouldKeepDialogOpen(): Boolean = true

    override fun initViews() {
        binding.lifecycleOwner = viewLifecycleOwner
        // A missing argument reads as false; a flag already set by showSourceCardIfReady is kept.
        showSourceCard = showSourceCard || arguments?.getBoolean("arg_show_source_card") == true
        // The banner and list are set up before setupAccessibility, because it reads the banner's
        // current page and configures the list's delegate.
        setupGuideBanner()
        setupSourceList()
        setupAccessibility()
        if (showSourceCard) {
            showSourceCard()
        } else {
            showGuideCard()
        }
        // Both buttons share one handler, which branches on whether the source card is visible.
        binding.nextBtn.debounceClick {
            handleNextClick()
        }
        binding.sourceNextBtn.debounceClick {
            handleNextClick()
        }
    }

    private fun setupGuideBanner() {
        guideAdapter.setDatas(guideSteps)
        binding.guideBanner
            .addBannerLifecycleObserver(viewLifecycleOwner)
            .setIndicator(binding.indicator, false)
            .setUserInputEnabled(false)
            .addOnPageChangeListener(object : OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    // Only the idle state is checked, so the announcement waits until the
                    // animation has finished.
                    if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        onScrollSettled()
                    }
                }

                override fun onPageSelected(position: Int) {
                    currentPosition = position
                    // The continue hint is left out here. It is only added to the spoken
                    // announcement in announcePage.
                    binding.guideBanner.contentDescription = getPageDescription(position, includeContinueHint = false)
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) = Unit
            })
            .setAdapter(guideAdapter)
        // Starts on the first page without animation, which matches currentPosition's initial
        // value of 0.
        binding.guideBanner.setCurrentItem(0, false)
    }

    private fun setupSourceList() {
        // Each item carries a baseReason from 1 to 7, which handleNextClick sends as the result.
        // Only the last item is marked isOther.
        sourceAdapter.submitList(
            listOf(
                ReasonSelectAdapter.Item(
                    R.drawable.ic_onboarding_source_search,
                    com.solviria.app.resource.R.string.str_guest_onboarding_source_search,
                    1
                ),
                ReasonSelectAdapter.Item(
                    R.drawable.ic_onboarding_source_friend,
                    com.solviria.app.resource.R.string.str_guest_onboarding_source_friend,
                    2
                ),
                ReasonSelectAdapter.Item(
                    R.drawable.ic_onboarding_source_app_store,
                    com.solviria.app.resource.R.string.str_guest_onboarding_source_app_store,
                    3
                ),
                ReasonSelectAdapter.Item(
                    R.drawable.ic_onboarding_source_tiktok,
                    com.solviria.app.resource.R.string.str_guest_onboarding_source_tiktok,
                    4
                ),
                ReasonSelectAdapter.Item(
                    R.drawable.ic_onboarding_source_xiaohongshu,
                    com.solviria.app.resource.R.string.str_guest_onboarding_source_xiaohongshu,
                    5
                ),
                ReasonSelectAdapter.Item(
                    R.drawable.ic_onboarding_source_official_account,
                    com.solviria.app.resource.R.string.str_guest_onboarding_source_official_account,
                    6
                ),
                ReasonSelectAdapter.Item(
                    iconRes = R.drawable.ic_onboarding_source_social,
                    titleRes = com.solviria.app.resource.R.string.str_guest_onboarding_source_social,
                    baseReason = 7,
                    isOther = true
                )
            )
        )
        binding.sourceRecyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = sourceAdapter
            // Turns off item animations for this list.
            itemAnimator = null
        }
        // Sets the button's initial enabled state and colours before any selection is made.
        updateSourceNextButton()
    }

    private fun handleNextClick() {
        VibrationHelper.vibrate(requireContext())
        // With nothing selected, the click only vibrates and returns. The dialog stays open and no
        // result is sent.
        if (binding.sourceCard.isVisible) {
            val sourceBaseReason = sourceAdapter.getSelectedId() ?: return
            val result = Bundle().apply {
                putInt("extra_source_base_reason", sourceBaseReason)
                putString("extra_source_remark", sourceAdapter.getOtherInputText())
            }
            // The parent receives the selected base reason and the remark typed for the other
            // option, under this request key.
            parentFragmentManager.setFragmentResult(
                "guest_onboarding_source_selected",
                result
            )
            dismiss()
            return
        }
        // Example: on page 2, pendingPosition becomes 3 and the banner scrolls there. On page 3,
        // which is lastIndex, the source card is shown instead.
        if (currentPosition < guideSteps.lastIndex) {
            pendingPosition = currentPosition + 1
            binding.guideBanner.setCurrentItem(pendingPosition!!, true)
        } else {
            showSourceCard()
        }
    }

    private fun showGuideCard() {
        // Resets both positions so no earlier scroll can trigger an announcement.
        currentPosition = 0
        pendingPosition = null
        binding.guideCard.isVisible = true
        binding.sourceCard.isVisible = false
    }

    private fun showSourceCard() {
        binding.guideCard.isVisible = false
        binding.sourceCard.isVisible = true
        // Posts an empty result each time this runs, telling the parent that the source card is
        // now visible.
        parentFragmentManager.setFragmentResult("guest_onboarding_source_shown", Bundle.EMPTY)
    }

    private fun setupAccessibility() {
        ViewCompat.setImportantForAccessibility(
            binding.guideBanner,
            ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES
        )
        ViewCompat.setScreenReaderFocusable(binding.guideBanner, true)
        // Gives the banner a spoken description of its starting page before any page-change
        // callback has run.
        binding.guideBanner.contentDescription = getPageDescription(currentPosition, includeContinueHint = false)
        applyNoCollectionDelegate(binding.guideBanner)
        // The inner ViewPager2 and its pages are hidden from screen readers, so the banner speaks
        // only through its own content description.
        binding.guideBanner.getViewPager2().let { viewPager2 ->
            ViewCompat.setImportantForAccessibility(
                viewPager2,
                ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            )
            applyNoCollectionDelegate(viewPager2)
        }
        // The list gets its own delegate because it needs RecyclerView's delegate type rather than
        // ViewGroupClassNameDelegate.
        binding.sourceRecyclerView.let { recyclerView ->
            setupRecyclerAccessibility(recyclerView)
        }
    }

    // Announces the new page only once the scroll started by the next button has settled on it.
    private fun onScrollSettled() {
        val position = pendingPosition ?: return
        // If idle arrives before onPageSelected has moved currentPosition to the target (pending
        // 2, current still 1), pendingPosition is kept and a later idle state retries.
        if (position != currentPosition) {
            return
        }
        pendingPosition = null
        // Posting delays the announcement until the current message has been handled.
        binding.nextBtn.post {
            announcePage(position)
        }
    }

    private fun announcePage(position: Int) {
        binding.nextBtn.announceForAccessibility(
            getPageDescription(position, includeContinueHint = true)
        )
    }

    private fun setupRecyclerAccessibility(recyclerView: RecyclerView) {
        // This marks only the list view itself as unimportant. Its item views stay reachable by
        // screen readers.
        ViewCompat.setImportantForAccessibility(
            recyclerView,
            ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
        )
        ViewCompat.setAccessibilityDelegate(recyclerView, RecyclerAccessibilityDelegate(recyclerView))
    }

    private fun updateSourceNextButton() {
        // Both conditions are needed: an item must be selected, and the adapter must report its
        // other-option input as valid.
        val enabled = sourceAdapter.getSelectedId() != null && sourceAdapter.isOtherInputValid()
        val backgroundColor = if (enabled) {
            com.solviria.app.core.R.color.core_color_guide_btn_bg
        } else {
            com.solviria.app.core.R.color.core_color_guide_btn_bg_disable
        }
        val textColor = if (enabled) {
            com.solviria.app.core.R.color.core_color_guide_btn_text
        } else {
            com.solviria.app.core.R.color.core_color_guide_btn_text_disable
        }
        binding.sourceNextBtn.apply {
            isEnabled = enabled
            // The background tint and text colour follow the enabled flag, so a disabled button
            // also looks disabled.
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), backgroundColor)
            )
            setTextColor(ContextCompat.getColor(requireContext(), textColor))
        }
    }

    private fun getPageDescription(position: Int, includeContinueHint: Boolean): String {
        // position must be between 0 and 3, or guideSteps throws an index error.
        val guide = guideSteps[position]
        // The parts are read in this order: title, description, eyebrow, then the optional hint.
        // They are joined with newlines.
        val descriptions = buildList {
            add(getString(guide.titleRes))
            add(getString(guide.descriptionRes))
            add(getString(guide.eyebrowRes))
            if (includeContinueHint) {
                add(getString(com.solviria.app.resource.R.string.str_guest_onboarding_continue_hint))
            }
        }
        return descriptions.joinToString("\n")
    }

    private fun applyNoCollectionDelegate(view: View) {
        // Each call installs a new delegate instance on the given view.
        ViewCompat.setAccessibilityDelegate(view, ViewGroupClassNameDelegate())
    }

    fun showSourceCardIfReady() {
        // Sets the flag first, so if the views are not built yet initViews still opens on the
        // source card.
        showSourceCard = true
        // While mBinding is null, only the flag changes. Otherwise the card is switched right
        // away.
        if (mBinding != null) {
            showSourceCard()
        }
    }
}
