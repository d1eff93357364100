/*
 * Wraps the fragment's icon-click callback as a function and does nothing while the callback is
 * null.
 */
package com.brararel.savemoney

import com.brararel.savemoney.entity.SMHomeIconEntity

class SMHomeIconClick(private val fragment: SaveMoneyFragment) :
    ((SMHomeIconEntity.Icon) -> Unit) {

    override fun invoke(icon: SMHomeIconEntity.Icon) {
        fragment.callback?.onSMHomeIconClick(icon)
    }
}
