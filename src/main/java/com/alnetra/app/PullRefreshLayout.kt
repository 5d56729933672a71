/*
 * Reports the child as still able to scroll up, which keeps the pull from starting a refresh. This
 * happens while MainActivity flags an active item swipe, or while the inbox list can still scroll
 * up.
 */
package com.alnetra.app

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** Pull-to-refresh around the inbox list; a pull starts no refresh while a row is being swiped. */
class PullRefreshLayout(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {

    override fun canChildScrollUp(): Boolean =
        (context as? MainActivity)?.itemSwipeActive == true ||
            findViewById<View>(R.id.recyclerInbox)?.canScrollVertically(-1) == true
}
