/*
 * Call-type constants and Gson-mapped data classes for the platform's JSON replies. An errno of 0
 * marks success, as the tests check.
 */
package net.caldara.visionphone.model

import java.io.Serializable

/** 语音通话：经 VoIP 网关拨打电话 */
const val CALL_TYPE_PSTN_AUDIO = 1

/** 视频通话：环信 */
const val CALL_TYPE_HX_VIDEO = 2

data class ApiResult<T>(val errno: Int, val data: T)

data class ListResult<T>(val errno: Int, val list: List<T>)

data class LoginResult(val errno: Int, val uid: Long)

data class ChildInfo(val username: String, val password: String)

data class VisionSetting(val audioType: Int, val videoType: Int)

data class EasemobUser(val username: String, val password: String, val retry: Boolean)

data class CallAvaliable(val avaliable: Int)

data class CallSession(val sessid: String)

data class Ad(val image: String)

/**
 * Serializable so a contact can travel as an Intent extra to a call screen. available and easemob
 * are mutable and have defaults, so a contact can be built without them.
 */
data class Contacts(
        val uid: Long,
        val name: String,
        val avatar: String,
        val phone: String,
        var available: Boolean = false,
        var easemob: String = ""
) : Serializable
