/*
 * Wraps the school platform's HTTP API as RxJava Observables. Each call builds a Retrofit instance
 * for the server address read at subscription time. All of them share one OkHttpClient and
 * therefore one cookie store, so the session cookie set at login travels with every later request.
 * Replies arrive as Response objects, so callers must check both the HTTP status and errno
 * themselves.
 */
package net.caldara.visionphone.net

import io.reactivex.Observable

import java.io.File

import net.caldara.isus.preference.PreferenceManager
import net.caldara.visionphone.activity.HXVideoCallActivity
import net.caldara.visionphone.model.Ad
import net.caldara.visionphone.model.ApiResult
import net.caldara.visionphone.model.CallAvaliable
import net.caldara.visionphone.model.CallSession
import net.caldara.visionphone.model.ChildInfo
import net.caldara.visionphone.model.Contacts
import net.caldara.visionphone.model.EasemobUser
import net.caldara.visionphone.model.ListResult
import net.caldara.visionphone.model.LoginResult
import net.caldara.visionphone.model.VisionSetting

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 学校平台接口，服务器地址取自设备设置
 */
object APIService {

    /**
     * Endpoint paths have no leading slash, so they resolve under the base URL's path instead of
     * replacing it.
     */
    interface Api {
        /**
         * The card photo is sent as the raw request body, while sid and card go in the query
         * string.
         */
        @POST("api/login/otp")
        fun getLoginOTP(@Query("sid") sid: String?, @Query("card") cardNum: String, @Body photo: RequestBody): Observable<Response<ApiResult<ChildInfo>>>

        @FormUrlEncoded
        @POST("api/login")
        fun login(@Field("username") username: String, @Field("password") password: String): Observable<Response<LoginResult>>

        @GET("api/vision/setting")
        fun getVisionSetting(): Observable<Response<ApiResult<VisionSetting>>>

        @GET("api/contacts")
        fun getContacts(): Observable<Response<ListResult<Contacts>>>

        /**
         * data is declared nullable, so callers must handle a reply that carries no account
         * object.
         */
        @GET("api/easemob")
        fun getEasemobInfo(@Query("uid") uid: Long): Observable<Response<ApiResult<EasemobUser?>>>

        @GET("api/call/avaliable")
        fun callAvaliable(@Query("type") type: Int): Observable<Response<ApiResult<CallAvaliable>>>

        @FormUrlEncoded
        @POST("api/call/start")
        fun callStart(@Field("type") type: Int, @Field("target") target: String, @Field("uid") uid: Long): Observable<Response<ApiResult<CallSession>>>

        @FormUrlEncoded
        @POST("api/call/busy")
        fun callBusy(@Field("sessid") sessid: String): Observable<Response<ApiResult<Any?>>>

        @FormUrlEncoded
        @POST("api/call/end")
        fun callEnd(@Field("sessid") sessid: String, @Field("start_time") startTime: Long): Observable<Response<ApiResult<Any?>>>

        /**
         * operate carries the numeric value of an HXVideoCallActivity.Operator, which postCommLog
         * converts below.
         */
        @FormUrlEncoded
        @POST("api/commlog")
        fun postCommLog(@Field("msgid") msgid: String, @Field("msg_type") msgType: Int, @Field("msg") msg: String,
                        @Field("call_type") callType: Int, @Field("operate") operate: Int): Observable<Response<ApiResult<Any?>>>

        @POST("api/logout")
        fun logout(): Observable<Response<ApiResult<Any?>>>

        @GET("api/ad")
        fun getAd(): Observable<Response<ListResult<Ad>>>
    }

    /** 登录后的会话 cookie，之后的请求都带上 */
    private val cookies = mutableMapOf<String, Cookie>()

    /**
     * Cookies are kept by name only: a new cookie replaces any earlier one with the same name,
     * whatever its domain or path. Cookie.matches(url) then decides which stored cookies go with
     * each request.
     */
    private val client = OkHttpClient.Builder()
            .cookieJar(object : CookieJar {
                // The lambda's cookies parameter shadows the map, so the map is reached through
                // this@APIService. The lock on APIService guards the map when OkHttp calls the jar
                // from several threads.
                override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = synchronized(this@APIService) {
                    cookies.forEach { this@APIService.cookies[it.name()] = it }
                }

                override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(this@APIService) {
                    cookies.values.filter { it.matches(url) }
                }
            })
            .build()

    /** 订阅时才读取服务器地址并创建请求，地址无效时走 onError */
    private fun <T> request(server: String? = null, call: (Api) -> Observable<T>): Observable<T> =
            Observable.defer { call(api(server ?: PreferenceManager.getInstance().server)) }

    private fun api(server: String): Api = Retrofit.Builder()
            .baseUrl((if (server.contains("://")) server else "http://$server").trimEnd('/') + "/")
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api::class.java)

    /**
     * Only this call takes the server address as an argument, which overrides the stored one. A
     * null photo sends an empty image/jpeg body, and a photo file is read wholly into memory.
     */
    fun getLoginOTP(server: String, sid: String?, cardNum: String, photo: File?) =
            request(server) { it.getLoginOTP(sid, cardNum, RequestBody.create(MediaType.parse("image/jpeg"), photo?.readBytes() ?: ByteArray(0))) }

    fun login(username: String, password: String) = request { it.login(username, password) }

    fun getVisionSetting() = request { it.getVisionSetting() }

    fun getContacts() = request { it.getContacts() }

    fun getEasemobInfo(uid: Long) = request { it.getEasemobInfo(uid) }

    fun callAvaliable(type: Int) = request { it.callAvaliable(type) }

    fun callStart(type: Int, target: String, uid: Long) = request { it.callStart(type, target, uid) }

    fun callBusy(sessid: String) = request { it.callBusy(sessid) }

    fun callEnd(sessid: String, startTime: Long) = request { it.callEnd(sessid, startTime) }

    /**
     * Sends operate.value instead of the enum itself; the tests see OPERATE_ACCEPTED arrive as -3.
     */
    fun postCommLog(msgid: String, msgType: Int, msg: String, callType: Int, operate: HXVideoCallActivity.Operator) =
            request { it.postCommLog(msgid, msgType, msg, callType, operate.value) }

    /**
     * The cookie stays in the map after logout. Later calls fail because the server has closed
     * that session, as the tests check.
     */
    fun logout() = request { it.logout() }

    fun getAd() = request { it.getAd() }
}
