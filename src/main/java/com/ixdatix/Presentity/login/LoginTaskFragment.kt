/*
 * Runs login and logout off the main thread with AsyncTask and reports progress and results to the
 * host activity. Each call to execute or logout creates a new task that holds a weak reference to
 * the fragment's callback relay. The relay forwards to whichever listener onAttach last stored,
 * and the fragment is retained, so results raised after a configuration change reach the new
 * activity. Login runs the API version check, then the login, push configuration and basic data
 * requests, and stops at the first of those three that does not return 200. Logout clears
 * application state and rewrites the settings without password or ticket. Both tasks take
 * PresentitySettings.LOCK around their settings work.
 */
package com.ixdatix.Presentity.login

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.ConfigurationInfo
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.http.FlexiSoapClient
import com.ixdatix.Presentity.graphics.ImageClient
import com.ixdatix.Presentity.parser.xml.ParserBase
import com.ixdatix.Presentity.parser.xml.TicketGetParser
import com.ixdatix.Presentity.processor.BasicDataGet
import com.ixdatix.Presentity.processor.ProcessorContext
import com.ixdatix.Presentity.processor.RequestResultBase

import java.lang.ref.WeakReference

/**
 * Retained fragment that runs the login and logout tasks and reports
 * their results to the attached callbacks.
 */
class LoginTaskFragment : Fragment()
{
    /**
     * The host activity implements this, and onAttach picks it up by casting the context. A
     * context that does not implement it leaves the listener null, and events are then dropped.
     */
    interface LoginTaskFragmentCallbacks {
        fun onPreExecuteLogin()
        fun onPostLogin(result: LoginResult)
        fun onPostLogoutProgressUpdated(progress: Int)
        fun onPostLogout(result: LogoutResult)
    }

    /**
     * Set in onAttach. onDetach does not clear it, so the relay keeps forwarding to the last
     * attached activity until another one attaches.
     */
    private var _eventListener: LoginTaskFragmentCallbacks? = null

    // Forwards task events to whichever listener is attached at the time of the call.
    private val _callbackRelay = object : LoginTaskFragmentCallbacks {
        override fun onPreExecuteLogin() { _eventListener?.onPreExecuteLogin() }
        override fun onPostLogin(result: LoginResult) { _eventListener?.onPostLogin(result) }
        override fun onPostLogoutProgressUpdated(progress: Int) { _eventListener?.onPostLogoutProgressUpdated(progress) }
        override fun onPostLogout(result: LogoutResult) { _eventListener?.onPostLogout(result) }
    }

    companion object {

    }

    override fun onAttach(context: Context) {
        // The as? cast yields null instead of throwing when the context is not a callbacks
        // implementation.
        _eventListener = context as? LoginTaskFragmentCallbacks
        try {
            _activity = context as? FragmentActivity
        } catch (e: ClassCastException){
            Log.e("LoginTaskFragment", Log.getStackTraceString(e))
        }
        super.onAttach(context)
    }

    /**
     * Cleared in onDetach so the retained fragment drops its reference to the departing activity.
     */
    private var _activity: FragmentActivity? = null

    override fun onDetach() {
        super.onDetach()
        _activity = null
    }

    //This will allow the persistence of the fragment even when a dynamic change occurs
    //Subscribers can still only access it in the context of an activity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    /**
     * The four values are passed by position, and doInBackground reads them back by index 0 to 3,
     * so this order must match. useSecure travels as text: true becomes "true" and parseBoolean
     * turns it back into true.
     */
    fun execute(configurationCallback: LoginConfigurationCallbacks) {
        LoginTask(_callbackRelay)
            .execute(configurationCallback.loginName,
                configurationCallback.password,
                configurationCallback.serverAddress,
                configurationCallback.useSecure.toString()
            )
    }

    fun logout() {
        // Every call starts a separate task, so calling this twice runs two independent logouts.
        LogoutTask(_callbackRelay).execute()
    }

//TODO >> review that these are actually private... is that possible in Kotlin?
    private class LogoutTask(eventListener: LoginTaskFragmentCallbacks) : AsyncTask<Any, Any, LogoutResult>()
    {
        /**
         * Weak so that a pending task does not keep the relay, and through it the fragment, alive.
         * If the relay has been collected, progress and result are silently dropped.
         */
        private val weakEventListener: WeakReference<LoginTaskFragmentCallbacks>

        init {
            weakEventListener = WeakReference(eventListener)
        }

        override fun doInBackground(vararg objects: Any): LogoutResult {
            return doLogout()
        }

        fun doLogout(): LogoutResult {
            // Progress 1 is sent before any work and 2 after the settings are saved, so the
            // listener sees 1, then 2, then onPostLogout.
            publishProgress(Integer.valueOf(1))
            try {
                // A fixed one-second pause comes before state is cleared. An interrupt is only
                // logged, and logout carries on.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                Log.e("LoginTaskFragment", Log.getStackTraceString(e))
            }

            val appContext = PresentityApplication.instance()
            appContext.clear()

            // TODO >> Only clear the api ticket? As urls will change based on userName/server this is unnecessary?
            synchronized(PresentitySettings.LOCK) {
                // Load and save happen inside one lock, so another holder of LOCK cannot change
                // the settings between the read and the write.
                val settings = PresentitySettings.load()

                // Login name (empty if null), extension and server address are kept, the password
                // slot gets an empty string, and the secure flag is copied before the ticket is
                // cleared.
                val newSettings = PresentitySettings.createNew(
                    settings.loginName ?: "",
                    settings.extension,
                    "",
                    settings.serverAddress
                )
                newSettings.useSecureConnection = settings.useSecureConnection
                newSettings.clearApiTicket()

                PresentitySettings.save(newSettings)
            }

            appContext.isLoggedOn = false
            publishProgress(Integer.valueOf(2))
            // Always error code 0, so isSuccess is true whenever the task reaches this line.
            return LogoutResult(0, "")
        }

        override fun onProgressUpdate(vararg values: Any) {
            val eventReciever = weakEventListener.get()
            // publishProgress sent boxed Integers, and the cast unboxes the first one.
            eventReciever?.onPostLogoutProgressUpdated(values[0] as Int)
        }

        override fun onPostExecute(result: LogoutResult) {
            val callback = weakEventListener.get()
            callback?.onPostLogout(result)
        }
    }

    //TODO >> review that this is actually private... is that possible in Kotlin?
    //TODO >> AsyncTasks are always created for each task - does making this private prevent this from being persisted to the back stack?
    private class LoginTask(eventListener: LoginTaskFragmentCallbacks) : AsyncTask<Any, Void, LoginResult>() {
        /**
         * Filled on the worker thread by doInBackground before doLogin reads them.
         */
        private var _loginName = ""
        private var _extension: String? = null
        private var _password = ""
        private var _address = ""
        private var _useSecure = false
        private val weakEventListener: WeakReference<LoginTaskFragmentCallbacks>

        init {
            weakEventListener = WeakReference(eventListener)
        }

        override fun onPreExecute() {
            val eventReciever = weakEventListener.get()
            eventReciever?.onPreExecuteLogin()
        }

        protected override fun doInBackground(vararg configValues: Any): LoginResult {
            _loginName = configValues[0].toString()
            _password = configValues[1].toString()
            _address = configValues[2].toString()
            _useSecure = java.lang.Boolean.parseBoolean(configValues[3].toString())
            return doLogin()
        }

        /**
         * Asks for the API version using a bare configuration that holds only the address and the
         * secure flag, before any login. When the version passes the comparison, it is stored
         * globally and isFirstApiRequest is cleared. Otherwise both keep their earlier values.
         */
        fun checkApiVersion(appContext: PresentityApplication) {
            val ci = ConfigurationInfo()
            ci.useSecureConnection = _useSecure
            ci.serverAddress = _address

            val version = FlexiSoapClient(ci).apiVersion
            if(version >= Double.MIN_VALUE) {
                API.versionInfo.versionNumber = version
                appContext.isFirstApiRequest = false
            }
        }

        //TODO: maybe move 'doLogin()' to wrapper class for execution?
        fun doLogin(): LoginResult {
            // Every return hands back this one object, and each failure branch fills only
            // errorCode, or errorCode and errorMessage. loginState is set only after basic data
            // was fetched.
            var result = LoginResult(1)
            try {
                val appContext = PresentityApplication.instance()
                // Cleared before anything else, so a failed login leaves no in-memory data from an
                // earlier session.
                appContext.clear()
                checkApiVersion(appContext)

                val ci: ConfigurationInfo
                synchronized(PresentitySettings.LOCK) {
                    // The configuration is built fresh rather than loaded, so the credentials come
                    // only from the task arguments.
                    ci = PresentitySettings.createNew(_loginName, _extension?: "", _password, _address)
                    ci.useSecureConnection = _useSecure

                    //Clear session data
                    ci.apiTicket = null
                }

                // Each later stage builds its own client from ci, and the ticket assigned to ci
                // below is already in place when the push and basic-data clients are created.
                val authResult = FlexiSoapClient(ci).doLogin()
                //Session expiration
                if (12002 == authResult.statusCode || 12001 == authResult.statusCode) {
                    // These two codes return at once with only errorCode set. Any other non-200
                    // status also copies statusMessage in the else branches further down.
                    result.errorCode = authResult.statusCode
                    return result
                }
                else if (authResult.statusCode == 200) {
                    // Authentication was successful
                    val ticketParser: ParserBase = TicketGetParser()
                    ticketParser.parseData(authResult.data)

                    val apiTicket = ticketParser.apiTicket
                    ci.apiTicket = apiTicket

                    if (ticketParser.hasErrors) {
                        // Only error code 23 is checked. No parser error, including 23, stops the
                        // login.
                        result.mustChangePassword = ticketParser.hasErrorWithCode(23)
                    }

                    val pushResult = FlexiSoapClient(ci).doConfigurePush()
                    //It is possible to have sessions expire in the middle of a multi-request operation
                    //e.g. beginning session -> ticket get -> push config
                    if (12002 == pushResult.statusCode || 12001 == pushResult.statusCode) {
                        result.errorCode = pushResult.statusCode
                        return result
                    }
                    else if (pushResult.statusCode == 200) {

                        val basicDataResult = FlexiSoapClient(ci).basicData
                        //Session expiration
                        if (12002 == basicDataResult.statusCode || 12001 == basicDataResult.statusCode) {
                            result.errorCode = basicDataResult.statusCode
                            return result
                        }
                        else if (basicDataResult.statusCode == 200) {
                            // Gather extensions
                            val intent = Intent()
                            val processor = BasicDataGet(appContext, ProcessorContext(intent))
                            // The parser's settings from this processor go back to the caller
                            // below, whether or not processing succeeded.
                            val processorResult = processor.processResponse(RequestResultBase(basicDataResult))

                            if (processorResult.success) {
                                result.loginState = 2
                                ImageClient.clearCache(appContext)

                                // If for some reason we couldn't find the extension from the server, we'll try using the login name
                                var extension = appContext.appUser.extension
                                // Example: if the server returns an empty extension for user
                                // "user1", then "user1" is saved as the extension.
                                if(extension.length == 0){
                                    extension = _loginName
                                }

                                // Settings are persisted only on this success path, with the same
                                // ticket that was placed in ci.
                                PresentitySettings.modify {
                                    it.loginName = _loginName
                                    it.extension = extension
                                    it.password = _password
                                    it.useSecureConnection = _useSecure
                                    it.serverAddress = _address
                                    it.apiTicket = apiTicket
                                }
                            } //If we are not successful, we still need to update both the settings and processor settings
                            else {
                                synchronized(PresentitySettings.LOCK) {
                                    // Only the stored password is cleared. The rest of the stored
                                    // settings stay as they were.
                                    PresentitySettings.clearPassword()
                                }

                                result.loginState = 1
                                result.errorCode = processorResult.error.code
                                result.errorMessage = processorResult.error.message
                            }

                            // Set for both processing outcomes, but not when one of the HTTP
                            // stages failed.
                            result.unsavedUsername = _loginName
                            result.unsavedSettings = processor.parser.settings
                        } else {
                            result.errorCode = basicDataResult.statusCode
                            result.errorMessage = basicDataResult.statusMessage
                        }
                    } else {
                        result.errorCode = pushResult.statusCode
                        result.errorMessage = pushResult.statusMessage
                    }
                } else {
                    result.errorCode = authResult.statusCode
                    result.errorMessage = authResult.statusMessage
                }
            } catch (ex: Exception) {
                // Replaces the partly filled result, so a thrown exception never carries values
                // such as mustChangePassword from earlier steps.
                result = LoginResult(1)
                result.setErrorMessageUsingException(ex)
            }

            return result
        }

        override fun onPostExecute(result: LoginResult) {
            val eventReciever = weakEventListener.get()
            // Runs on the main thread. If the relay has been collected, the result is discarded.
            eventReciever?.onPostLogin(result)
        }
    }
}
