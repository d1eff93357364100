/*
 * Shows the activity_store layout supplied by getLayoutId; its onCreate hook adds no behaviour.
 */
package com.draroria.store

import com.draroria.earnmore.R
import com.draroria.earnmore.base.BaseActivity

/** The store screen, reached only while the store switch is on. */
class StoreActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_store

    override fun onCreate() {}
}
