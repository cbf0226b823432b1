/*
 * A list widget that adds nothing to RecyclerView: each of its three constructors passes its
 * arguments unchanged to the matching RecyclerView constructor.
 */
package com.alvavex.designd.library.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

public class LibraryView : RecyclerView {

    /**
     * The !! on context throws NullPointerException when the context is null, in this and both
     * other constructors.
     */
    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!,
        attrs,
        defStyleAttr
    )

}
