/*
 * Native module that keeps the current server settings for JavaScript. setServer builds a Server
 * from the options passed in. Only when it differs from the stored value does it save it, call
 * each listener in turn and, after startObserving, emit a SetServer event.
 */
package com.melritor.padlet.appsupport

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import serverconfig.ServerConfig
import serverconfig.ServerConfigRepository

class AppSupportModule : Module() {
  /**
   * Null until the first setServer call, so the first call always counts as a change.
   */
  private var server: Server? = null
  // The app's server setting (read by the uploader) follows each change.
  private val listeners = arrayListOf(ServerChangeListener { server ->
    val repository = GlobalContext.get().get<ServerConfigRepository>()
    // runBlocking holds setServer until the repository update finishes, so the config is stored
    // before any event is sent.
    runBlocking { repository.updateServerConfig(ServerConfig(server.rootHostName, server.tenantedDomainSuffix, server.apiClientInjectedHeaders)) }
  })
  /**
   * Changed only by startObserving and stopObserving; it gates the event, not the listeners.
   */
  private var hasListeners: Boolean = false

  override fun definition() = ModuleDefinition {
    Name("PadletAppSupport")
    Events("SetServer")
    Constants(
      "APP_SECRET" to "<APP_SECRET>",
      "CLOUDFLARE_ACCESS_CLIENT_SECRET" to "<CLOUDFLARE_ACCESS_CLIENT_SECRET>",
      "GOOGLE_OAUTH_SIGNATURE" to "<GOOGLE_OAUTH_SIGNATURE>",
      "MICROSOFT_OAUTH_SIGNATURE" to "<MICROSOFT_OAUTH_SIGNATURE>",
      "MICROSOFT_CLIENT_SECRET" to "<MICROSOFT_CLIENT_SECRET>"
    )

    AsyncFunction("startObserving") {
      hasListeners = true
    }
    
    AsyncFunction("stopObserving") {
      hasListeners = false
    }

    Function("setServer") { it: ServerOptions ->
      val newValue = Server(
        rootHostName = it.rootHostName,
        tenantedDomainSuffix = it.tenantedDomainSuffix,
        apiClientInjectedHeaders = it.apiClientInjectedHeaders,
      )
      // Data-class equality compares all three fields, header map contents included, so repeating
      // identical options does nothing.
      if (server != newValue) {
        server = newValue
        listeners.forEach { listener ->
          listener.onServerChanged(newValue)
        }
        
        if (hasListeners) {
          sendEvent("SetServer", mapOf(
            "rootHostName" to newValue.rootHostName,
            "tenantedDomainSuffix" to newValue.tenantedDomainSuffix,
            "apiClientInjectedHeaders" to newValue.apiClientInjectedHeaders
          ))
        }
      }
    }
  }
}
