/*
 * Shows TalveRelInfo entries in a RecyclerView, one item_tracker row each. The backing list is the
 * one given at construction, or an empty one. addTracker and clearTrackers change that list and
 * then redraw every row. onBindViewHolder fills a row's four labels from format strings, tints
 * them by isWebTracker, and wires the row's copy button to copyTrackerInfo. copyTrackerInfo puts a
 * plain-text summary on the clipboard and shows a toast.
 */
package talverel

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.R

class TrackerAdapter(
  private val trackers: MutableList<TalveRelInfo> = mutableListOf()
) : RecyclerView.Adapter<TrackerAdapter.ViewHolder>() {

  /**
   * Looks up the row's views once per inflated row, so later binds reuse them.
   */
  class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val typeView: TextView = view.findViewById(R.id.tvType)
    val idView: TextView = view.findViewById(R.id.tvID)
    val actionView: TextView = view.findViewById(R.id.tvAction)
    val logmapView: TextView = view.findViewById(R.id.tvLogmap)
    val copyButton: Button = view.findViewById(R.id.btnCopy)
  }

  @SuppressLint("NotifyDataSetChanged")
  fun addTracker(newTrackers: TalveRelInfo) {
    trackers.add(newTrackers)
    // Redraws all rows rather than reporting a single insert.
    notifyDataSetChanged()
  }

  @SuppressLint("NotifyDataSetChanged")
  fun clearTrackers() {
    trackers.clear()
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.item_tracker, parent, false)
    return ViewHolder(view)
  }

  @SuppressLint("SetTextI18n", "ServiceCast")
  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    // position comes from RecyclerView and stays below getItemCount, which is the list size.
    val tracker = trackers[position]
    val color =
      if (tracker.isWebTracker) Color.parseColor("#8fde14") else Color.parseColor("#f8f805")
    // 设置字体颜色
    holder.typeView.setTextColor(color)
    holder.actionView.setTextColor(color)
    holder.logmapView.setTextColor(color)
    holder.idView.setTextColor(color)

    // 文本赋值
    holder.typeView.text = holder.itemView.context.getString(
      R.string.tracker_type_format, if (tracker.isWebTracker) "网页埋点" else "客户端埋点"
    )
    holder.idView.text = holder.itemView.context.getString(
      R.string.tracker_id_format, tracker.id
    )
    holder.actionView.text = holder.itemView.context.getString(
      R.string.tracker_action_format, tracker.action
    )
    holder.logmapView.text = holder.itemView.context.getString(
      R.string.tracker_logmap_format, tracker.logmap
    )

    // 复制按钮点击事件
    holder.copyButton.setOnClickListener {
      // The listener is set again on each bind, so a recycled row copies the tracker it now shows.
      copyTrackerInfo(holder.itemView.context, tracker)
    }
  }

  override fun getItemCount(): Int = trackers.size

  private fun copyTrackerInfo(context: Context, tracker: TalveRelInfo) {
    // trimIndent drops the blank first and last lines and the shared indent, leaving four
    // unindented lines.
    val info = """
      类型：${if (tracker.isWebTracker) "网页埋点" else "客户端埋点"}
      ID：${tracker.id}
      Action：${tracker.action}
      Logmap：${tracker.logmap}
        """.trimIndent()

    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText("tracker_info", info)
    // Replaces whatever the clipboard held before.
    clipboard.setPrimaryClip(clip)

    Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show()
  }

  companion object
}
