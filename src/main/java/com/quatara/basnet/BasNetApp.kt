/*
 * Holds a single DataStore for the app process, created from the Application context at startup.
 */
package com.quatara.basnet

import android.app.Application
import com.quatara.basnet.core.store.DataStore

class BasNetApp : Application() {
    lateinit var dataStore: DataStore
        private set

    override fun onCreate() {
        super.onCreate()
        dataStore = DataStore(this)
    }
}
