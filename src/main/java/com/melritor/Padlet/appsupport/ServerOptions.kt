/*
 * Record that JavaScript passes to setServer; the headers default to null when they are omitted.
 */
package com.melritor.padlet.appsupport

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class ServerOptions(
  @Field val rootHostName: String,
  @Field val tenantedDomainSuffix: String,
  @Field val apiClientInjectedHeaders: Map<String, String>? = null
) : Record
