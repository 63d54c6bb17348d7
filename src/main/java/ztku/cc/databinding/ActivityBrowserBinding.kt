/*
 * Inflates activity_browser without a parent and hands out its root, linear container and toolbar.
 * The root must be a LinearLayout, and a missing id throws NullPointerException during inflate.
 */
package ztku.cc.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.mao.cat.R

/** What view binding generates for layout/activity_browser.xml. */
class ActivityBrowserBinding private constructor(val root: LinearLayout, val linear: LinearLayout, val toolbar: Toolbar) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityBrowserBinding {
            val root = inflater.inflate(R.layout.activity_browser, null, false) as LinearLayout
            return ActivityBrowserBinding(root, root.findViewById(R.id.linear)!!, root.findViewById(R.id.toolbar)!!)
        }
    }
}
