/*
 * The Koin module of the app's features: what the feature code asks Koin for.
 */
package featuremodules

import org.koin.core.module.Module
import org.koin.dsl.module

object FeatureModules {
  fun featureModule(): Module = module {
  }
}
