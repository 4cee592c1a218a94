/*
 * Inflates a shared layout holding an empty-state view (ll_empty) and a list (rv_list), and lets
 * subclasses switch between the two. Both switch methods do nothing until the view exists and
 * contains both widgets.
 */
package com.cydalin.whatsdeleted.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.cydalin.whatsdeleted.R

import mt.cydalin.baselibrary.base.BasexFragment

open class BaseDeleteFragment : BasexFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val inflate = inflater.inflate(R.layout.layout_fragment_base_deleted, container, false)
        return inflate
    }

    public fun showList() {
        if (view?.findViewById<LinearLayout>(R.id.ll_empty) == null) {
            return
        }
        if (view?.findViewById<RecyclerView>(R.id.rv_list) == null) {
            return
        }
        // Acts only while the list is GONE, so repeated calls leave an already visible list
        // untouched.
        if (requireView().findViewById<RecyclerView>(R.id.rv_list).visibility == View.GONE) {
            requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_list).visibility = View.VISIBLE
        }
    }

    public fun showEmptyView(count: Int) {
        if (view?.findViewById<LinearLayout>(R.id.ll_empty) == null) {
            return
        }
        if (view?.findViewById<RecyclerView>(R.id.rv_list) == null) {
            return
        }
        // Only a count of exactly 1 shows the empty view; any other value changes nothing, so
        // callers pass 1 to mean "empty".
        if (count == 1) {
            requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_list).visibility = View.GONE
        }
    }
}
