/*
 * Supplies a pager with one TutorialPage fragment per tutorial item. Each page is created by class
 * name and then filled with the item's image, text and title through init.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import ru.obbevan.geoplaner.activity.TutorialActivity
import ru.obbevan.geoplaner.fragment.TutorialPage

class TutorialItemAdapter(
        val tutorials: List<TutorialActivity.TutorialItem>,
        fm: FragmentManager,
        val context: Context
): FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // The cast holds because instantiate builds the named TutorialPage class with no
        // arguments.
        val page = Fragment.instantiate(context, TutorialPage::class.java.name) as TutorialPage
        page.init(tutorials[position].imageResource, tutorials[position].text, tutorials[position].title)
        return page
    }

    override fun getCount() = tutorials.size
}
