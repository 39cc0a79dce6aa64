/*
 * Wraps a set of account and push-token endpoints of one backend behind suspend functions that
 * return typed outcomes. Each request is built as a JsonObject by a callback primitive near the
 * end of the class. It is then handed, with its path and an ApiResponseListener, to the injected
 * send function, the only shared dependency. The suspend wrappers either bridge the listener into
 * a cancellable coroutine themselves, parsing the body with Gson and resuming once, or delegate
 * the bridging to apiCall and reshape its ApiResult. Several endpoints have more than one wrapper
 * that classify the same response differently, so callers pick the wrapper whose outcome type they
 * need.
 */
package com.galvetor.android.feature.auth.data

import com.google.gson.JsonObject
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.data.ApiResponse
import com.galvetor.android.data.ApiResponseListener
import com.galvetor.android.data.apiCall
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Auth backend calls; wraps the callback API in suspend functions.
 */
class AuthRepository(private val send: (String, JsonObject, ApiResponseListener) -> Unit) {

    /** account/login mapped to [LoginOutcome]. */
    suspend fun login(
        loginOrEmail: String,
        password: String,
        fcmToken: String?,
        platform: String?,
        deviceVendor: String?,
        deviceModel: String?,
        appVersion: String?,
    ): LoginOutcome = suspendCancellableCoroutine { cont ->
        accountLogin(
            login = loginOrEmail,
            password = password,
            listener = object : ApiResponseListener {
                // Parsing happens inside the callback, and the coroutine is resumed once with the
                // finished LoginOutcome.
                override fun onSuccess(response: ApiResponse) {
                    // Gson throws when a field holds the wrong JSON type: "data" as a string makes
                    // getAsJsonObject throw ClassCastException, and "message": null makes asString
                    // throw. The catch turns any such shape into ProcessingError instead of
                    // letting the callback fail.
                    val outcome = try {
                        val body = response.body
                        val status = body.get("status")?.asString
                        val message = body.get("message")?.asString
                        // Both checks are needed: status must be exactly "success" and a data key
                        // must exist. A body of {"status":"success"} without data falls to Failed
                        // with the server message.
                        if (status == "success" && body.has("data")) {
                            val data = body.getAsJsonObject("data")
                            // Success needs both login and auth_token, while account_status and
                            // role stay optional and may be null in the outcome.
                            val loginVal = data?.get("login")?.asString
                            val token = data?.get("auth_token")?.asString
                            // For example, data {"login":"a","auth_token":"t"} with no role yields
                            // Success with role null. Data lacking auth_token yields Failed with
                            // the top-level message.
                            if (loginVal != null && token != null) {
                                LoginOutcome.Success(
                                    login = loginVal,
                                    authToken = token,
                                    accountStatus = data.get("account_status")?.asString,
                                    role = data.get("role")?.asString,
                                )
                            } else {
                                // The message may be null when the body has none; Failed carries
                                // it unchanged.
                                LoginOutcome.Failed(message)
                            }
                        } else {
                            LoginOutcome.Failed(message)
                        }
                    } catch (_: Exception) {
                        LoginOutcome.ProcessingError
                    }
                    // isActive is false once the awaiting coroutine is cancelled or already
                    // resumed. The guard keeps a late callback from resuming a finished
                    // continuation, since a second resume would throw IllegalStateException.
                    if (cont.isActive) cont.resume(outcome)
                }

                override fun onError(response: ApiResponse) {
                    // The error path does not read the body; only formattedErrorMessage is passed
                    // on.
                    if (cont.isActive) cont.resume(LoginOutcome.NetworkError(response.formattedErrorMessage))
                }
            },
            fcmToken = fcmToken,
            platform = platform,
            deviceVendor = deviceVendor,
            deviceModel = deviceModel,
            appVersion = appVersion,
        )
    }

    /**
     * Session check: valid only with both account_status and role; a server
     * error (5xx) asks for a retry, anything else rejects.
     */
    suspend fun checkSession(login: String, authToken: String): SessionCheckOutcome =
        suspendCancellableCoroutine { cont ->
            accountStatus(login, authToken, object : ApiResponseListener {
                // Uses the same success rule as login, but both account_status and role are
                // required. Either field missing, a non-success status or a malformed body all
                // collapse to Reject.
                override fun onSuccess(response: ApiResponse) {
                    val outcome = try {
                        val body = response.body
                        val status = body.get("status")?.asString
                        if (status == "success" && body.has("data")) {
                            val data = body.getAsJsonObject("data")
                            val accStatus = data?.get("account_status")?.asString
                            val role = data?.get("role")?.asString
                            // For example, data {"account_status":"active"} without role gives
                            // Reject, not Valid.
                            if (accStatus != null && role != null) {
                                SessionCheckOutcome.Valid(accStatus, role)
                            } else SessionCheckOutcome.Reject
                        } else SessionCheckOutcome.Reject
                    } catch (_: Exception) {
                        SessionCheckOutcome.Reject
                    }
                    if (cont.isActive) cont.resume(outcome)
                }

                // Only the status code decides here: 503 gives Retry, while 401, 404 or any code
                // outside 500..599 gives Reject.
                override fun onError(response: ApiResponse) {
                    val outcome = when (response.statusCode) {
                        in 500..599 -> SessionCheckOutcome.Retry
                        else -> SessionCheckOutcome.Reject
                    }
                    if (cont.isActive) cont.resume(outcome)
                }
            })
        }

    /** account/status classified as Valid, Unauthorized or Unknown. */
    suspend fun accountStatusOutcome(login: String, authToken: String): AccountStatusOutcome =
        suspendCancellableCoroutine { cont ->
            accountStatus(login, authToken, object : ApiResponseListener {
                // Unlike checkSession, Valid here does not require the fields, so data {} still
                // yields Valid with both values null.
                override fun onSuccess(response: ApiResponse) {
                    val outcome = try {
                        val body = response.body
                        val status = body.get("status")?.asString
                        if (status == "success" && body.has("data")) {
                            val data = body.getAsJsonObject("data")
                            AccountStatusOutcome.Valid(
                                accountStatus = data?.get("account_status")?.asString,
                                role = data?.get("role")?.asString,
                            )
                        } else if (status == "unauthorized") {
                            // Reached only when status is exactly "unauthorized"; any other
                            // non-success status, such as "error", falls through to Unknown.
                            AccountStatusOutcome.Unauthorized
                        } else {
                            AccountStatusOutcome.Unknown
                        }
                    } catch (_: Exception) {
                        AccountStatusOutcome.Unknown
                    }
                    if (cont.isActive) cont.resume(outcome)
                }

                // The error body is inspected too, so an "unauthorized" status on an error
                // response is reported the same way as on the success callback. A body that cannot
                // be read yields Unknown.
                override fun onError(response: ApiResponse) {
                    val outcome = try {
                        val status = response.body.get("status")?.asString
                        if (status == "unauthorized") AccountStatusOutcome.Unauthorized
                        else AccountStatusOutcome.Unknown
                    } catch (_: Exception) {
                        AccountStatusOutcome.Unknown
                    }
                    if (cont.isActive) cont.resume(outcome)
                }
            })
        }

    /** account/logout; returns the server's message, if any. */
    suspend fun logout(login: String, authToken: String): ApiResult<String?> {
        // apiCall hands the lambda the listener to pass on and returns an ApiResult holding the
        // response JSON; this wrapper only reshapes that result.
        val result: ApiResult<JsonObject> = apiCall {
            accountLogout(login, authToken, it)
        }
        return when (result) {
            is ApiResult.Success -> {
                val body = result.data
                ApiResult.Success(
                    if (body.has("message") && !body.get("message").isJsonNull) {
                        body.get("message").asString
                    } else {
                        null
                    },
                )
            }
            is ApiResult.Error -> result
        }
    }

    /** account/changelogin; returns the login echoed by the server, or the requested one. */
    suspend fun changeLogin(login: String, authToken: String, newLogin: String): ApiResult<String> {
        val result: ApiResult<JsonObject> = apiCall {
            accountChangeLogin(login, authToken, newLogin, it)
        }
        return when (result) {
            is ApiResult.Success -> {
                val body = result.data
                // Missing new_login falls back to the requested login.
                val data = if (body.has("data")) body.getAsJsonObject("data") else null
                // For example, data {"new_login":"bob"} gives Success("bob"), while a body with no
                // data or no new_login gives back the requested newLogin.
                val echoed = data
                    ?.takeIf { it.has("new_login") }
                    ?.get("new_login")?.asString
                ApiResult.Success(echoed ?: newLogin)
            }
            is ApiResult.Error -> result
        }
    }

    /** account/checklogin; true only when status is "available". */
    suspend fun checkLoginAvailable(newLogin: String): ApiResult<Boolean> {
        val result: ApiResult<JsonObject> = apiCall {
            accountCheckLogin(newLogin, it)
        }
        return when (result) {
            is ApiResult.Success -> {
                // textOrNull yields null for a missing or non-primitive status, so only the exact
                // text "available" gives true. "taken" or a missing key gives Success(false).
                val status = result.data
                    .takeIf { it.has("status") }
                    ?.textOrNull("status")
                ApiResult.Success(status == "available")
            }
            is ApiResult.Error -> result
        }
    }

    /** Available only when status is "available"; otherwise carries the server message. */
    suspend fun checkLoginAvailability(newLogin: String): AvailabilityResult =
        suspendCancellableCoroutine { cont ->
            accountCheckLogin(newLogin, object : ApiResponseListener {
                // textOrNull keeps only primitives, whose asString does not throw, so no try block
                // is needed here, unlike in the parsers above.
                override fun onSuccess(response: ApiResponse) {
                    val status = response.body.textOrNull("status")
                    // For example, {"status":"taken","message":"Login in use"} gives
                    // AvailabilityResult(false, "Login in use"). {"status":"available"} gives
                    // (true, null) and ignores any message.
                    val result = if (status == "available") AvailabilityResult(true, null)
                    else AvailabilityResult(false, response.body.textOrNull("message"))
                    if (cont.isActive) {
                        cont.resume(result)
                    }
                }

                // An error response also resolves to not available, carrying the error body's
                // message if present, so callers handle one result type for both paths.
                override fun onError(response: ApiResponse) {
                    if (cont.isActive) {
                        cont.resume(AvailabilityResult(false, response.body.textOrNull("message")))
                    }
                }
            })
        }

    /** Same contract as [checkLoginAvailability], for e-mail addresses. */
    suspend fun checkEmailAvailability(email: String): AvailabilityResult =
        suspendCancellableCoroutine { cont ->
            accountCheckEmail(email, object : ApiResponseListener {
                // Mirrors checkLoginAvailability step for step, with account/checkemail as the
                // endpoint.
                override fun onSuccess(response: ApiResponse) {
                    val status = response.body.textOrNull("status")
                    val result = if (status == "available") AvailabilityResult(true, null)
                    else AvailabilityResult(false, response.body.textOrNull("message"))
                    if (cont.isActive) {
                        cont.resume(result)
                    }
                }

                override fun onError(response: ApiResponse) {
                    if (cont.isActive) {
                        cont.resume(AvailabilityResult(false, response.body.textOrNull("message")))
                    }
                }
            })
        }

    /** The value at [key] as text; null when it is missing, JSON null, an object or an array. */
    private fun JsonObject.textOrNull(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /** account/login with the full parsed response. */
    suspend fun accountLoginFull(
        loginOrEmail: String,
        password: String,
        fcmToken: String?,
        platform: String?,
        deviceVendor: String?,
        deviceModel: String?,
        appVersion: String?,
    ): AccountLoginResponse = suspendCancellableCoroutine { cont ->
        accountLogin(
            login = loginOrEmail,
            password = password,
            listener = object : ApiResponseListener {
                // No status check happens here; every field is copied raw. A failed login still
                // yields Parsed with status and message filled and the data fields null, and the
                // caller decides what that means.
                override fun onSuccess(response: ApiResponse) {
                    val outcome = try {
                        val body = response.body
                        // Data that is present but not a JSON object makes getAsJsonObject throw,
                        // which the catch turns into ParseError.
                        val data = if (body.has("data")) body.getAsJsonObject("data") else null
                        AccountLoginResponse.Parsed(
                            body.get("status")?.asString,
                            body.get("message")?.asString,
                            data?.get("login")?.asString,
                            data?.get("auth_token")?.asString,
                            data?.get("account_status")?.asString,
                            data?.get("role")?.asString,
                        )
                    } catch (_: Exception) {
                        AccountLoginResponse.ParseError
                    }
                    if (cont.isActive) cont.resume(outcome)
                }

                override fun onError(response: ApiResponse) {
                    if (cont.isActive) {
                        cont.resume(AccountLoginResponse.NetworkError(response.formattedErrorMessage))
                    }
                }
            },
            fcmToken = fcmToken,
            platform = platform,
            deviceVendor = deviceVendor,
            deviceModel = deviceModel,
            appVersion = appVersion,
        )
    }

    /** account/new with the full parsed response. */
    suspend fun accountRegisterFull(
        login: String,
        email: String,
        password: String,
        fcmToken: String?,
        platform: String?,
        deviceVendor: String?,
        deviceModel: String?,
        appVersion: String?,
    ): AccountRegisterResponse = suspendCancellableCoroutine { cont ->
        accountRegister(
            login = login,
            email = email,
            password = password,
            listener = object : ApiResponseListener {
                // Follows the same raw-copy rule as accountLoginFull, but login is not read back
                // from data; only auth_token, account_status and role are.
                override fun onSuccess(response: ApiResponse) {
                    val outcome = try {
                        val body = response.body
                        val data = if (body.has("data")) body.getAsJsonObject("data") else null
                        AccountRegisterResponse.Parsed(
                            status = body.get("status")?.asString,
                            message = body.get("message")?.asString,
                            authToken = data?.get("auth_token")?.asString,
                            accountStatus = data?.get("account_status")?.asString,
                            role = data?.get("role")?.asString,
                        )
                    } catch (_: Exception) {
                        AccountRegisterResponse.ParseError
                    }
                    if (cont.isActive) cont.resume(outcome)
                }

                override fun onError(response: ApiResponse) {
                    if (cont.isActive) {
                        cont.resume(AccountRegisterResponse.NetworkError(response.formattedErrorMessage))
                    }
                }
            },
            fcmToken = fcmToken,
            platform = platform,
            deviceVendor = deviceVendor,
            deviceModel = deviceModel,
            appVersion = appVersion,
        )
    }

    /**
     * account/status mapped to [StatusCheckResult]; Ok only with both
     * account_status and role.
     */
    suspend fun accountStatusDetailed(login: String, authToken: String): StatusCheckResult =
        suspendCancellableCoroutine { cont ->
            accountStatus(login, authToken, object : ApiResponseListener {
                // The top-level status is not read. A body whose data holds both account_status
                // and role is Ok whatever status says, and a body without data gives BadData
                // because getAsJsonObject returns null.
                override fun onSuccess(response: ApiResponse) {
                    val result = try {
                        val data = response.body.getAsJsonObject("data")
                        val status = data?.get("account_status")?.asString
                        val role = data?.get("role")?.asString
                        if (status != null && role != null) StatusCheckResult.Ok(status, role)
                        else StatusCheckResult.BadData
                    } catch (_: Exception) {
                        StatusCheckResult.BadData
                    }
                    if (cont.isActive) cont.resume(result)
                }

                // Keeps both the formatted message and the status code, so callers can tell, for
                // example, 500 apart from 401 themselves.
                override fun onError(response: ApiResponse) {
                    if (cont.isActive) {
                        cont.resume(
                            StatusCheckResult.Error(response.formattedErrorMessage, response.statusCode)
                        )
                    }
                }
            })
        }

    /** Password reset: any successful response counts as success. */
    suspend fun requestPasswordReset(login: String): ApiResult<Unit> {
        // The response body is discarded; only success versus error is passed on.
        val result: ApiResult<JsonObject> = apiCall { accountRequestPasswordResetLink(login, it) }
        return when (result) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> result
        }
    }

    /** push/token — registers the push token; errors are reported without details. */
    suspend fun updatePushToken(
        login: String,
        authToken: String,
        fcmToken: String,
        platform: String,
        deviceVendor: String?,
        deviceModel: String?,
        appVersion: String?,
    ): ApiResult<Unit> =
        when (apiCall<JsonObject> {
            // pushTokenUpdate declares its listener after the defaulted device parameters, so here
            // every device field is given explicitly and the listener goes positionally in last
            // place.
            pushTokenUpdate(login, authToken, fcmToken, platform, deviceVendor, deviceModel, appVersion, it)
        }) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.Error -> ApiResult.Error("", null)
        }

    /** Callback primitives; device fields are sent only when non-null. */
    fun accountLogin(
        login: String,
        password: String,
        listener: ApiResponseListener,
        fcmToken: String? = null,
        platform: String? = null,
        deviceVendor: String? = null,
        deviceModel: String? = null,
        appVersion: String? = null
    ) {
        // A fresh JsonObject is built per request, so no payload is shared between calls.
        val data = JsonObject()
        data.addProperty("login_or_email", login)
        data.addProperty("password", password)
        // Gson's addProperty would store a null String as JSON null. The let keeps the key absent
        // instead, so fcm_token is sent only when a token exists.
        fcmToken?.let { data.addProperty("fcm_token", it) }
        platform?.let { data.addProperty("platform", it) }
        deviceVendor?.let { data.addProperty("device_vendor", it) }
        deviceModel?.let { data.addProperty("device_model", it) }
        appVersion?.let { data.addProperty("app_version", it) }
        // Each primitive ends in send with a relative endpoint path. The listener passes through
        // untouched, so responses reach the caller's callbacks directly.
        send("account/login", data, listener)
    }

    /**
     * Shared by checkSession, accountStatusOutcome and accountStatusDetailed, which differ only in
     * how they read this same response.
     */
    fun accountStatus(login: String, authToken: String, listener: ApiResponseListener) {
        val data = JsonObject()
        data.addProperty("login", login)
        data.addProperty("auth_token", authToken)
        send("account/status", data, listener)
    }

    /**
     * Applies the same optional device-field rule as accountLogin, but login and email go under
     * separate keys instead of login_or_email.
     */
    fun accountRegister(
        login: String,
        email: String,
        password: String,
        listener: ApiResponseListener,
        fcmToken: String? = null,
        platform: String? = null,
        deviceVendor: String? = null,
        deviceModel: String? = null,
        appVersion: String? = null
    ) {
        val data = JsonObject()
        data.addProperty("login", login)
        data.addProperty("email", email)
        data.addProperty("password", password)
        fcmToken?.let { data.addProperty("fcm_token", it) }
        platform?.let { data.addProperty("platform", it) }
        deviceVendor?.let { data.addProperty("device_vendor", it) }
        deviceModel?.let { data.addProperty("device_model", it) }
        appVersion?.let { data.addProperty("app_version", it) }
        send("account/new", data, listener)
    }

    /**
     * fcmToken and platform are required here, unlike in accountLogin, so both keys are present in
     * every push/token request.
     */
    fun pushTokenUpdate(
        login: String,
        authToken: String,
        fcmToken: String,
        platform: String,
        deviceVendor: String? = null,
        deviceModel: String? = null,
        appVersion: String? = null,
        listener: ApiResponseListener
    ) {
        val data = JsonObject()
        data.addProperty("login", login)
        data.addProperty("auth_token", authToken)
        data.addProperty("fcm_token", fcmToken)
        data.addProperty("platform", platform)
        deviceVendor?.let { data.addProperty("device_vendor", it) }
        deviceModel?.let { data.addProperty("device_model", it) }
        appVersion?.let { data.addProperty("app_version", it) }
        send("push/token", data, listener)
    }

    fun accountLogout(login: String, authToken: String, listener: ApiResponseListener) {
        val data = JsonObject()
        data.addProperty("login", login)
        data.addProperty("auth_token", authToken)
        send("account/logout", data, listener)
    }

    /**
     * Sends only the login; requestPasswordReset does not parse the response.
     */
    fun accountRequestPasswordResetLink(login: String, listener: ApiResponseListener) {
        val data = JsonObject()
        data.addProperty("login", login)
        send("account/requestpasswordresetlink", data, listener)
    }

    /**
     * The JSON key is "login" even though the parameter is newLogin; both checkLoginAvailable and
     * checkLoginAvailability send through here.
     */
    fun accountCheckLogin(newLogin: String, listener: ApiResponseListener) {
        val data = JsonObject()
        data.addProperty("login", newLogin)
        send("account/checklogin", data, listener)
    }

    /**
     * Called only by checkEmailAvailability.
     */
    fun accountCheckEmail(email: String, listener: ApiResponseListener) {
        val data = JsonObject()
        data.addProperty("email", email)
        send("account/checkemail", data, listener)
    }


    /**
     * Sends the current login and token alongside new_login; changeLogin falls back to newLogin
     * when the server does not echo it.
     */
    fun accountChangeLogin(
        login: String,
        authToken: String,
        newLogin: String,
        listener: ApiResponseListener
    ) {
        val data = JsonObject()
        data.addProperty("login", login)
        data.addProperty("auth_token", authToken)
        data.addProperty("new_login", newLogin)
        send("account/changelogin", data, listener)
    }

}
