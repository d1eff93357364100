/*
 * Loads and filters the data for an equity home screen. Each suspend method runs a matching base
 * call on Dispatchers.Default, then resumes in the caller's context and returns the payload only
 * when code is 0 and data is present, otherwise null or an empty list. The methods never fill the
 * public lists; callers store results there.
 */
package com.brararel.savemoney.equity

import com.brararel.savemoney.entity.GoodsTitleContentEntity
import com.brararel.savemoney.entity.SDHEquityHomeEntity
import com.brararel.savemoney.entity.SDHEquityItemEntity
import com.brararel.savemoney.entity.SDHGoodsTitleEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext

/**
 * Coroutines launched on this object run on the Main dispatcher under MainScope's SupervisorJob.
 */
class EquityViewModel : CoroutineScope by MainScope() {
    var equityHomeEntity: SDHEquityHomeEntity? = null

    // 热词
    val hotSearchList = ArrayList<String>()

    // banner
    val bannerList = ArrayList<SDHEquityItemEntity>()

    // 单行广告
    val advertisingList = ArrayList<SDHEquityItemEntity>()

    // 图标
    val iconList = ArrayList<SDHEquityItemEntity>()

    val extendBannerList = ArrayList<Any>()

    // 商品标题
    val goodsTitleList = ArrayList<SDHGoodsTitleEntity>()

    // 商品标题和内容
    val goodsTitleContentList = ArrayList<GoodsTitleContentEntity>()

    /**
     * Returns null both on a nonzero code and on a missing payload, so callers cannot tell the two
     * apart.
     */
    suspend fun getPrivilegeHome(): SDHEquityHomeEntity? {
        val sdhEntity = withContext(Dispatchers.Default) {
            getPrivilegeHomeBase()
        }

        if (sdhEntity.code == 0 && sdhEntity.data != null) {
            return sdhEntity.data
        }

        return null
    }

    suspend fun getPrivilegeClassify(): List<SDHGoodsTitleEntity> {
        val sdhEntity = withContext(Dispatchers.Default) {
            getPrivilegeClassifyBase()
        }
        if (sdhEntity.code == 0 && !sdhEntity.data.isNullOrEmpty()) {
            // The elvis fallback only satisfies typing, since data was already checked to be
            // non-empty.
            return sdhEntity.data ?: emptyList()
        }

        return emptyList()
    }

    /**
     * Titles are fetched one after another, in list order. A title whose result fails or is empty
     * is dropped, so three titles with an empty second give two entries.
     */
    suspend fun getPrivilegeProductClassify(goodsTitleList: ArrayList<SDHGoodsTitleEntity>): ArrayList<GoodsTitleContentEntity> {
        val goodsContentList = ArrayList<GoodsTitleContentEntity>()
        goodsTitleList.forEach { item ->
            val sdhEntity = withContext(Dispatchers.Default) {
                getPrivilegeProductClassifyBase(item)
            }
            if (sdhEntity.code == 0 && !sdhEntity.data.isNullOrEmpty()) {
                sdhEntity.data?.let {
                    goodsContentList.add(GoodsTitleContentEntity(item, it))
                }
            }
        }

        return goodsContentList
    }

    suspend fun getHotSearch(): List<String> {
        val sdhEntity = withContext(Dispatchers.Default) {
            getHotSearchBase()
        }
        // Same rule as the classify call: nonzero code, null or empty data all yield an empty
        // list.
        if (sdhEntity.code == 0 && !sdhEntity.data.isNullOrEmpty()) {
            return sdhEntity.data ?: emptyList()
        }

        return emptyList()
    }
}
