// Stand-in for Easemob's com.hyphenate (not served): a sign-in and calling service is not rebuilt.
package com.hyphenate

interface EMCallBack {
    fun onSuccess()

    fun onProgress(progress: Int, status: String?)

    fun onError(code: Int, error: String?)
}
