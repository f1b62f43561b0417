/*
 * Backs a FragmentPagerAdapter with a list of fragment–title pairs: position i returns the i-th
 * fragment as the page and its string as the page title.
 */
package ru.obbevan.geoplaner.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import kotlin.Pair

class MoskvFragmentInfoAdapter(
        fm: FragmentManager,
        val fragments: List<Pair<Fragment, String>>
) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment = fragments[position].first

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int): CharSequence = fragments[position].second
}
