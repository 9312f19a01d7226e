package tabs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The pager adapter TabBinder builds: pages and their fragments come from the factory.
 */
class TabPagerAdapter(
    activity: FragmentActivity,
    private val factory: FragmentFactory,
) : FragmentStateAdapter(activity) {

    interface FragmentFactory {
        fun getFragmentCount(): Int

        fun onNeedCreateFragment(index: Int): Fragment
    }

    override fun getItemCount(): Int = factory.getFragmentCount()

    override fun createFragment(position: Int): Fragment = factory.onNeedCreateFragment(position)
}
