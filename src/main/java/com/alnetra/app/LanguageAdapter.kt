/*
 * Lists language pairs and writes each pair's second value into the given text view, replacing the
 * pair's toString text that ArrayAdapter sets.
 */
package com.alnetra.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** Rows of the language dialog: each shows its pair's name (a null tag is the system language). */
class LanguageAdapter(
    context: Context,
    items: List<Pair<String?, String>>,
    layoutRes: Int,
    private val textViewId: Int,
) : ArrayAdapter<Pair<String?, String>>(context, layoutRes, textViewId, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // super creates or reuses the row and fills in its text first; the next line overwrites
        // that text.
        val view = super.getView(position, convertView, parent)
        view.findViewById<TextView>(textViewId).text = getItem(position)?.second
        return view
    }
}
