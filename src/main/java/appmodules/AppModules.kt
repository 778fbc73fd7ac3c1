/*
 * The app's Koin module: what the app's code asks Koin for.
 */
package appmodules

import com.melritor.padlet.configuration.data.ServerConfigRepositoryImpl
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.dsl.module
import serverconfig.ServerConfigReader
import serverconfig.ServerConfigRepository

object AppModules {
  fun appModule(): Module = module {
    single { ServerConfigRepositoryImpl() } binds arrayOf(ServerConfigRepository::class, ServerConfigReader::class)
  }
}
