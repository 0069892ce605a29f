package com.drasalio.hitserdiy

import android.app.Application

/** Application class that creates the dependency container once. */
class HitsterApp : Application() {
    /**
     * Assigned in onCreate. Reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
