/*
 * Flattens a lens into plain values, using a placeholder for a missing name and reducing each
 * media item to its URI.
 */
package com.melritor.padlet.camera

import com.belrorix.camerakit.lenses.LensesComponent

internal fun LensesComponent.Lens.toMap(): Map<String, Any?> {
  // Snapcodes form one map keyed by kind, so a later item of a kind replaces an earlier one.
  return mapOf(
    "id" to id,
    "groupId" to groupId,
    "name" to (name ?: "<no name>"),
    "icons" to icons.map { media ->
      mapOf(
        "imageUrl" to media.uri
      )
    },
    "previews" to previews.map { media ->
      mapOf(
        "imageUrl" to media.uri
      )
    },
    "snapcodes" to snapcodes.associate { media ->
      if (media is LensesComponent.Lens.Media.DeepLink) {
        "deepLink" to media.uri
      } else {
        "imageUrl" to media.uri
      }
    },
    "facingPreference" to facingPreference?.name,
    "vendorData" to vendorData
  )
}
