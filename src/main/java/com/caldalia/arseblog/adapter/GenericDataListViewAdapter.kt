/*
 * Base list adapter that keeps its items in an internal list. Subclasses supply getView, and
 * update() replaces the whole list and tells the attached ListView to redraw.
 */
package com.caldalia.arseblog.adapter

import android.view.LayoutInflater
import android.widget.BaseAdapter

abstract class GenericDataListViewAdapter<T>(protected val layoutInflater: LayoutInflater) : BaseAdapter() {

    protected val data: ArrayList<T> = arrayListOf()

    override fun getItem(position: Int): T {
        return data[position];
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so ids are not stable across updates.
        return position.toLong()
    }

    /* Public */

    fun update(items : List<T>) {
        data.clear();
        data.addAll(items)
        notifyDataSetChanged()
    }

}
