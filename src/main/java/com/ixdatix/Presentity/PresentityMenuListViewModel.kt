/*
 * Keeps the menu list loaded for the UI. It loads menu items once the user is logged on, and
 * reloads them whenever the app menu table in the content provider changes. Menu items, active
 * calls and a loading flag are exposed as LiveData. The content observer and the logon listener
 * are registered in init and removed in onCleared, so they last as long as the view model.
 */
package com.ixdatix.Presentity

import android.app.Application
import android.database.ContentObserver
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixdatix.Presentity.adapter.AppMenuItem
import com.ixdatix.Presentity.provider.PresentityProviderMetaData
import com.ixdatix.Presentity.telephony.Call

class PresentityMenuListViewModel (appContext : Application) : AndroidViewModel(appContext) {


        private val _menuItems = PresentityMenuLiveData(this)
        private val _calls = ActiveCallsLiveData(this)
        internal val _isLoading = MutableLiveData<Boolean>()
        private val _contentObserver: ContentObserver

        init {
            val app = PresentityApplication.instance()
            // Created with no Handler; any change to the table or to URIs below it starts a fresh
            // asynchronous load.
            _contentObserver = object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) {
                    _menuItems.asyncLoadMenuItems()
                }
            }
            appContext.contentResolver.registerContentObserver(
                PresentityProviderMetaData.AppMenuItemTableMetaData.CONTENT_URI,
                true,
                _contentObserver
            )
            // When not yet logged on, loading stays true until onLogonPropertyChanged sees the
            // logon.
            if(app.isLoggedOn) {
                _isLoading.postValue(false)
                _menuItems.asyncLoadMenuItems()
            } else {
                _isLoading.postValue(true)
            }

            app.logonStateChanged.add(::onLogonPropertyChanged)
        }

        val menuItems: LiveData<List<AppMenuItem>>
            get() = _menuItems
        val calls: LiveData<List<Call>>
            get() = _calls

        fun isLoading(): LiveData<Boolean> {
            return _isLoading
        }

        /**
         * Sets loading before asking for data; within this class, loading goes back to false only
         * in init or on a logon change to true.
         */
        fun reload(){
            _isLoading.postValue(true)
            IntentUtils.basicDataGet(getApplication())
        }

        /**
         * Example: ("logonstate", true) matches case-insensitively, clears loading and loads;
         * ("LogonState", false) or a null value changes nothing.
         */
        internal fun onLogonPropertyChanged(sender: Any, propertyName: String, newValue: Boolean?){
            if(newValue != null && "LogonState"
                    .equals(propertyName,true)){
                if (newValue)  {
                    _isLoading.postValue(false)
                    _menuItems.asyncLoadMenuItems()

                }
            }
        }

        override fun onCleared() {
            val app  = getApplication<PresentityApplication>()
            app.logonStateChanged.remove(::onLogonPropertyChanged)
            app.contentResolver.unregisterContentObserver(_contentObserver)
            super.onCleared()
        }
    }
