/*
 * The Koin module of the app's features: what the feature code asks Koin for.
 */
package featuremodules

import com.melritor.padlet.uploader.Notifier
import com.melritor.padlet.uploader.UploaderAPI
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

object FeatureModules {
  fun featureModule(): Module = module {
    single { OkHttpClient() }
    single { Notifier(androidContext()) }
    single { UploaderAPI(androidContext(), get(), get()) }
  }
}
