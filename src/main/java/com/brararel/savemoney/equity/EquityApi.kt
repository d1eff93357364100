/*
 * Wraps the equity page's GETs, each parsing its answer into BaseEntity of its own data type; the
 * anonymous TypeToken subclasses keep the full generic type, such as a list of titles, that Gson
 * needs at runtime.
 */
package com.brararel.savemoney.equity

import com.brararel.kwnet.Api
import com.brararel.kwnet.BaseEntity
import com.brararel.savemoney.entity.GridGoodItemEntity
import com.brararel.savemoney.entity.SDHEquityHomeEntity
import com.brararel.savemoney.entity.SDHGoodsTitleEntity
import com.google.gson.reflect.TypeToken

/**
 * The equity page's requests. A failed request comes back with code -1.
 */
suspend fun getPrivilegeHomeBase(): BaseEntity<SDHEquityHomeEntity> =
    Api.suspendGet("/privilege/home", type = object : TypeToken<BaseEntity<SDHEquityHomeEntity>>() {}.type)

suspend fun getPrivilegeClassifyBase(): BaseEntity<List<SDHGoodsTitleEntity>> =
    Api.suspendGet("/privilege/classify", type = object : TypeToken<BaseEntity<List<SDHGoodsTitleEntity>>>() {}.type)

/**
 * The goods of one classify, asked for by the title's exchangeClassifyId; none of the title's
 * other fields is sent.
 */
suspend fun getPrivilegeProductClassifyBase(goodsTitle: SDHGoodsTitleEntity): BaseEntity<List<GridGoodItemEntity>> =
    Api.suspendGet(
        "/privilege/product/classify", mapOf("exchangeClassifyId" to goodsTitle.exchangeClassifyId),
        object : TypeToken<BaseEntity<List<GridGoodItemEntity>>>() {}.type
    )

suspend fun getHotSearchBase(): BaseEntity<List<String>> =
    Api.suspendGet("/privilege/hotSearch", type = object : TypeToken<BaseEntity<List<String>>>() {}.type)
