// Stand-in for Easemob's com.hyphenate (not served): a sign-in and calling service is not rebuilt.
package com.hyphenate.exceptions

class EMServiceNotReadyException(val errorCode: Int, message: String) : Exception(message)
