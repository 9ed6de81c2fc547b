/*
 * Declares the seven result hooks an SDK caller implements; each hook receives a nullable
 * ResultReturn, so every implementation must handle null.
 */
package com.miviza.okdrksdk.callbackmodule

import com.miviza.okdrksdk.enums.ResultReturn

interface OKDrkCallBack {
    fun initializeResult(result: ResultReturn?)
    fun fetchResults(result: ResultReturn?)
    fun syncResult(result: ResultReturn?)
    fun openResult(result: ResultReturn?)
    fun personalizationResult(result: ResultReturn?)
    fun fetchSubModuleResults(status : ResultReturn?)
    fun deleteDRKResult(resultReturn: ResultReturn?)
}
