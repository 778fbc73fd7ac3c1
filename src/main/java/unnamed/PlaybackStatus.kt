/*
 * Whether a video trimming player is playing, as its status events tell JavaScript.
 */
package unnamed

import expo.modules.kotlin.types.Enumerable

enum class PlaybackStatus(val value: String) : Enumerable {
  PLAYING("playing"),
  STOPPED("stopped")
}
