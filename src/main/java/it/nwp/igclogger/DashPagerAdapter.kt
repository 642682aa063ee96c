/*
 * Gives a ViewPager2 three pages, each a DashFragment built from its own layout and index; any
 * position other than 1 or 2 gets page 0.
 */
package it.nwp.igclogger

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class DashPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
  override fun getItemCount() = 3
  override fun createFragment(pos: Int): DashFragment = when (pos) {
    1 -> DashFragment.create(R.layout.activity_main_alt, 1)
    2 -> DashFragment.create(R.layout.activity_main_gl, 2)
    else -> DashFragment.create(R.layout.activity_main, 0)
  }
}
