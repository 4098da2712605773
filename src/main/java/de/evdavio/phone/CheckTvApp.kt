/*
 * Application subclass that installs the crash reporter first, then builds the AppContainer, which
 * is publicly readable but set only here.
 */
package de.evdavio.phone

import android.app.Application
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.util.CrashReporter

/** Application root; provides the manual DI container. */
class CheckTvApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        container = AppContainer(this)
    }
}
