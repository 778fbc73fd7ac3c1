/*
 * Flattens a lens into plain values, using a placeholder for a missing name and reducing each
 * media item to its URI.
 */
package com.melritor.padlet.camera

import com.belrorix.camerakit.lenses.LensesComponent

internal fun LensesComponent.Lens.toMap(): Map<String, Any?> {
  // Snapcodes form one map keyed by kind, so a later item of a kind replaces an earlier one.
  return mapOf(
    "id" to getId(),
    "groupId" to getGroupId(),
    "name" to (getName() ?: "<no name>"),
    "icons" to getIcons().filterIsInstance<LensesComponent.Lens.Media>().map { media ->
      mapOf(
        "imageUrl" to media.uri
      )
    },
    "previews" to getPreviews().filterIsInstance<LensesComponent.Lens.Media>().map { media ->
      mapOf(
        "imageUrl" to media.uri
      )
    },
    "snapcodes" to getMedia().filterIsInstance<LensesComponent.Lens.Media>().associate { media ->
      if (media is LensesComponent.Lens.Media.DeepLink) {
        "deepLink" to media.uri
      } else {
        "imageUrl" to media.uri
      }
    },
    "facingPreference" to getFacing().name,
    "vendorData" to getProperties()
  )
}
