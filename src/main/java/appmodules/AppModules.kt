/*
 * The app's Koin module: what the app's code asks Koin for.
 */
package appmodules

import org.koin.core.module.Module
import org.koin.dsl.module

object AppModules {
  fun appModule(): Module = module {
  }
}
