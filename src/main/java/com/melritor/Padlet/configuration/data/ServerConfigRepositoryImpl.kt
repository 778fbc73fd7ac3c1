/*
 * Holds the current server configuration in a state flow that starts as null. Updates and clears
 * replace the value under a mutex, and readers see the latest value, or null when none is set,
 * through a read-only view.
 */
package com.melritor.padlet.configuration.data

import serverconfig.ServerConfig
import serverconfig.ServerConfigReader
import serverconfig.ServerConfigRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServerConfigRepositoryImpl : ServerConfigRepository, ServerConfigReader {
    
    /**
     * Null means no configuration is set, both at start and after a clear.
     */
    private val stateFlow = MutableStateFlow<ServerConfig?>(null)
    private val configFlow: StateFlow<ServerConfig?> = stateFlow.asStateFlow()
    private val mutex = Mutex()
    
    override fun getConfigFlow(): StateFlow<ServerConfig?> = configFlow
    
    override suspend fun updateServerConfig(config: ServerConfig) {
        mutex.withLock {
            stateFlow.value = config
        }
    }
    
    suspend fun clearServerConfig() {
        mutex.withLock {
            stateFlow.value = null
        }
    }
}
