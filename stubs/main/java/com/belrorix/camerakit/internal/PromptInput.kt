/*
 * Stand-in for the camera kit engine's legal prompt record (the kit's `internal` implementation is
 * not in this repository): one prompt's id, message and title, equal when all three are.
 */
package com.belrorix.camerakit.internal

data class PromptInput(val id: String, val message: String, val title: String)
