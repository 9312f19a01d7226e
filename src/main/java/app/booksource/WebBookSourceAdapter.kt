/*
 * Binds web book source states into shimmer cards and loads each card's icon by trying the item's
 * candidate URLs in order until one succeeds. bindItem sets compact or regular spacing. When the
 * preview is ready it starts the shimmer and the icon chain; otherwise it resets the icon and
 * stops the shimmer. The icon view's tag holds a SourceIconRequest, and every asynchronous
 * callback compares its token through isBoundTo before it paints or moves on. URLs whose path ends
 * in .ico are downloaded as files and decoded with IcoDecoder, and other URLs go to the general
 * image loader.
 */
package app.booksource

import android.graphics.Bitmap
import android.net.Uri
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import app.binding2.BindingListAdapter
import app.binding3.ShimmerCardBinding
import app.image.source.ImageResource
import app.webbook.detail.WebBookSourceUiState
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.solviria.app.R
import com.solviria.app.core.utils.GlideImageLoader
import image.ico.IcoDecoder
import java.io.File

/**
 * WebBookSource列表适配器
 */
class WebBookSourceAdapter : BindingListAdapter<WebBookSourceUiState, ShimmerCardBinding>(
    R.layout.item_web_book_source
) {
    /**
     * Tag kept on the icon view. It holds the token of the item now bound and, while an .ico
     * download runs, its target so that clearIcon can cancel it.
     */
    private data class SourceIconRequest(
        val bindToken: String,
        val downloadTarget: CustomTarget<File>? = null
    )

    private companion object {}

    override fun bindItem(
        binding: ShimmerCardBinding,
        item: WebBookSourceUiState,
        position: Int,
    ) {
        binding.state = item
        // Compact cards show a ready preview with hidden content; they get dp_7 instead of dp_15
        // top padding and a dp_1 instead of dp_7 card margin.
        val isCompact = item.previewReady && !item.showPreviewContent
        val resources = binding.root.resources
        binding.root.setPadding(
            binding.root.paddingLeft,
            resources.getDimensionPixelSize(
                if (isCompact) R.dimen.dp_7 else R.dimen.dp_15
            ),
            binding.root.paddingRight,
            binding.root.paddingBottom
        )
        binding.outerCard.updateLayoutParams<ConstraintLayout.LayoutParams> {
            topMargin = resources.getDimensionPixelSize(
                if (isCompact) R.dimen.dp_1 else R.dimen.dp_7
            )
        }
        if (item.previewReady) {
            binding.shimmerLayout.startShimmerAnimation()
            bindWebBookSource(binding, item)
        } else {
            // Resetting here cancels any pending icon load, so a recycled view does not keep the
            // previous item's icon.
            clearIcon(binding)
            binding.shimmerLayout.stopShimmerAnimation()
        }
    }

    private fun bindWebBookSource(binding: ShimmerCardBinding, item: WebBookSourceUiState) {
        val iconView = binding.iconView

        // storeId + 候选 url 列表的哈希构成请求令牌，防止列表复用后旧回调误写当前 item。
        val bindToken = "${item.storeId}:${item.sourceIconUrls.hashCode()}"
        // Clearing first cancels the old requests and drops the old tag, so their late callbacks
        // fail the isBoundTo check.
        clearIcon(binding)
        // The tag must be set before loadCandidate, which returns at once unless the view is bound
        // to this token.
        iconView.tag = SourceIconRequest(bindToken = bindToken)
        loadCandidate(
            binding = binding,
            candidates = item.sourceIconUrls,
            bindToken = bindToken,
            index = 0
        )
    }

    /**
     * Cancels both the .ico download target and any Glide request on the view, then removes the
     * tag and shows the default icon.
     */
    private fun clearIcon(binding: ShimmerCardBinding) {
        val iconView = binding.iconView
        val oldRequest = iconView.tag as? SourceIconRequest
        oldRequest?.downloadTarget?.let { target ->
            Glide.with(iconView).clear(target)
        }
        Glide.with(iconView).clear(iconView)
        iconView.tag = null
        iconView.setImageResource(R.drawable.ic_web_book_source)
    }

    /**
     * True only when the tag is a SourceIconRequest with the same token; a null tag or a tag of
     * another type gives false.
     */
    private fun isBoundTo(binding: ShimmerCardBinding, bindToken: String): Boolean {
        val request = binding.iconView.tag as? SourceIconRequest
        return request?.bindToken == bindToken
    }

    private fun isIconUrl(url: String): Boolean {
        return Uri.parse(url).path?.endsWith(".ico", ignoreCase = true) == true
    }

    private fun loadIconFile(
        binding: ShimmerCardBinding,
        candidates: List<String>,
        url: String,
        bindToken: String,
        index: Int,
    ) {
        val iconView = binding.iconView
        val target = object : com.bumptech.glide.request.target.CustomTarget<java.io.File>() {
            override fun onResourceReady(
                resource: java.io.File,
                transition: com.bumptech.glide.request.transition.Transition<in java.io.File>?
            ) {
                // A download that finishes after the view was rebound is dropped without painting.
                if (!isBoundTo(binding, bindToken)) return
                // runCatching turns any read or decode exception into null, so those errors take
                // the fallback branch instead of leaving the callback.
                val icon = runCatching {
                    // ICO 文件不大，先完整读入再交给解码器；超过 1MB 的文件不读取。
                    resource.takeIf { it.length() <= 1024 * 1024 }
                        ?.readBytes()
                        ?.let { IcoDecoder.decodeIco(it) }
                }.getOrNull()
                if (icon == null) {
                    // 读取或解码失败时改用通用图片加载器加载同一地址。
                    loadImage(binding, candidates, url, bindToken, index)
                } else {
                    // createBitmap reads the decoded pixels as ARGB ints and needs at least width
                    // × height of them.
                    val bitmap = Bitmap.createBitmap(
                        icon.pixels,
                        icon.width,
                        icon.height,
                        Bitmap.Config.ARGB_8888
                    )
                    Glide.with(iconView)
                        .load(bitmap)
                        .into(iconView)
                }
            }

            override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {}

            override fun onLoadFailed(errorDrawable: android.graphics.drawable.Drawable?) {
                // A failed download moves on to the next candidate only while the view still
                // belongs to this token.
                if (isBoundTo(binding, bindToken)) {
                    loadCandidate(binding, candidates, bindToken, index + 1)
                }
            }
        }
        // The target is stored before the download starts, so a rebind in the meantime can cancel
        // it.
        iconView.tag = SourceIconRequest(
            bindToken = bindToken,
            downloadTarget = target
        )
        // downloadOnly fetches the raw file instead of decoding it, because the .ico bytes are
        // decoded in onResourceReady.
        Glide.with(iconView)
            .downloadOnly()
            .load(url)
            .into(target)
    }

    /**
     * Tries the candidate at index; failure callbacks call back in with index + 1. With three URLs
     * that all fail, the calls go 0, 1, 2, then 3, which returns and leaves the placeholder shown.
     */
    private fun loadCandidate(
        binding: ShimmerCardBinding,
        candidates: List<String>,
        bindToken: String,
        index: Int,
    ) {
        if (index >= candidates.size || !isBoundTo(binding, bindToken)) {
            return
        }
        val url = candidates[index]
        if (isIconUrl(url)) {
            loadIconFile(binding, candidates, url, bindToken, index)
        } else {
            loadImage(binding, candidates, url, bindToken, index)
        }
    }

    private fun loadImage(
        binding: ShimmerCardBinding,
        candidates: List<String>,
        candidate: String,
        bindToken: String,
        index: Int,
    ) {
        // The default drawable serves as both placeholder and error image, so a failing candidate
        // shows it while the next one loads.
        val placeholder = ImageResource.ColorSource(R.drawable.ic_web_book_source)
        GlideImageLoader.loadImage(
            context = binding.iconView.context,
            imageResource = ImageResource.DrawablePath(candidate),
            imageView = binding.iconView,
            placeholder = placeholder,
            error = placeholder,
            onLoadFailed = {
                // favicon 下载失败是常态，每个网站图标都不一定存在所以此处不需要报错日志，直接尝试下一个候选地址。
                if (isBoundTo(binding, bindToken)) {
                    loadCandidate(binding, candidates, bindToken, index + 1)
                }
            }
        )
    }
}
