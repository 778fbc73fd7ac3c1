/*
 * Server settings whose data-class equality is used for change detection in setServer.
 */
package com.melritor.padlet.appsupport

data class Server(
  val rootHostName: String,
  val tenantedDomainSuffix: String,
  val apiClientInjectedHeaders: Map<String, String>?
)
