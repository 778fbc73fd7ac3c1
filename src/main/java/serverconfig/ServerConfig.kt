/*
 * The server the app talks to, as JavaScript sets it (PadletAppSupport.setServer): read through a
 * flow by the code that builds URLs, written by whoever learns of a change.
 */
package serverconfig

import kotlinx.coroutines.flow.StateFlow

data class ServerConfig(
    val host: String,
    val tenantedDomainSuffix: String,
    val headers: Map<String, String>?,
)

interface ServerConfigReader {
    fun getConfigFlow(): StateFlow<ServerConfig?>
}

interface ServerConfigRepository {
    suspend fun updateServerConfig(config: ServerConfig)
}
