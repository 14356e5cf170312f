// Stand-in for com.walker.anke.framework (Anke), which no registry serves: the members that the app calls.
package com.walker.anke.framework

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(layoutRes: Int): View = LayoutInflater.from(context).inflate(layoutRes, this, false)

fun View.visiable() {
    visibility = View.VISIBLE
}

fun View.invisiable() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

object ViewUtils {
    fun visiable(view: View) = view.visiable()

    fun gone(view: View) = view.gone()
}
