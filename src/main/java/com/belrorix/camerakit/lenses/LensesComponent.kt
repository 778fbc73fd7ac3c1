/*
 * Declares the public contract of a lenses component: a closeable root that hands out a lens
 * Processor and a LensPrefetcher, plus the value types passed through them. A Builder registers
 * error, load and state listeners before build creates the component. Lens describes one lens with
 * its media, previews, icons and facing, and Processor.applyLens takes a lens with its Extras and
 * reports the outcome through a Boolean consumer. NoOp variants stand in at each level, so a
 * component with no real backend still answers every call, mostly by reporting false, an empty
 * Closeable or an empty prefetch result. Value classes define equality by their data so they can
 * be compared and used in sets or as map keys.
 */
package com.belrorix.camerakit.lenses

import com.belrorix.camerakit.ImageProcessor
import com.belrorix.camerakit.Library
import com.belrorix.camerakit.Timer
import com.belrorix.camerakit.Tracking
import com.belrorix.camerakit.VideoSource
import com.belrorix.camerakit.Visuals
import com.belrorix.camerakit.common.Consumer
import java.io.Closeable
import java.util.concurrent.Callable

/**
 * Component interface providing access to a [Processor].
 */
interface LensesComponent : Closeable {

    /**
     * Returns a [Processor] instance.
     */
    fun getProcessor(): Processor = Processor.NoOp

    /**
     * Returns a [LensPrefetcher].
     */
    fun getLensPrefetcher(): LensPrefetcher = LensPrefetcher.NoOp

    /**
     * Marker type with no members; NoOp is its only shown implementation and carries no behaviour.
     */
    interface Extension {
        object NoOp : Extension
    }

    /**
     * Parts of the component that a builder configures, each through its Configuration.
     */
    interface Cache {
        interface Configuration
    }

    interface Hints {
        interface Configuration
    }

    interface LoadingOverlay {
        interface Configuration
    }

    interface MediaPicker {
        interface Configuration
    }

    /**
     * Builder interface for creating a [LensesComponent].
     */
    interface Builder {
        /**
         * Registers the consumer for Processor.Failure values, whose subclasses separate internal,
         * per-lens and library-loading errors; each with-method returns a Builder so calls can be
         * chained before build.
         */
        fun withErrorListener(errorListener: Consumer<Processor.Failure>): Builder

        fun withLoadListener(loadListener: Consumer<String>): Builder

        fun withStateListener(stateListener: Consumer<*>): Builder

        /**
         * Creates a [LensesComponent].
         */
        fun build(): LensesComponent
    }

    /**
     * Carousel itself declares no members; the nested types describe its controller, placement,
     * items and visibility, and NoOp is an empty implementation.
     */
    interface Carousel {

        /**
         * Exposes the carousel's status as read-only queries; setEnabled is the only member here
         * that takes an argument and changes anything.
         */
        interface CarouselController {
            fun isScrollable(): Boolean

            fun getItem(): State

            fun isVisible(): Boolean

            fun getAction(): Callable<*>

            fun isLoading(): Boolean

            fun isReady(): Boolean

            fun getVisibleItemIds(): Set<String>

            fun isDragging(): Boolean

            fun isAnimating(): Boolean

            fun setEnabled(enabled: Boolean)
        }

        /**
         * Indicates where the Carousel is placed relative to the attached views.
         */
        sealed class Placement {

            object Above : Placement() {
                override fun toString(): String = "Above"
            }

            object Behind : Placement() {
                override fun toString(): String = "Behind"
            }

            object InFront : Placement() {
                override fun toString(): String = "InFront"
            }
        }

        object NoOp : Carousel

        enum class Side {
            LEFT,
            RIGHT,
        }

        /**
         * Is itself a Consumer of strings while also letting callers subscribe to a feed of Source
         * values; observe hands back a Closeable for that subscription.
         */
        interface State : Consumer<String> {
            /**
             * Observes a feed of values and acts on each new received one.
             */
            fun observe(consumer: Consumer<Source>): Closeable

            abstract class Source {
                abstract class RemoteSource : Source()

                abstract class Lens : Source()
            }

            interface Item {
                fun getId(): String

                /**
                 * Fixed placeholder item whose id is always the string Idle, so every check
                 * against the idle item by id gives the same answer.
                 */
                object IdleState : Item {
                    private val itemId = "Idle"

                    override fun getId(): String = itemId

                    override fun toString(): String = "Item.Idle"
                }

                /**
                 * Three singleton states; because the class is sealed, a when over LoadingState
                 * can be exhaustive without an else branch.
                 */
                sealed class LoadingState {
                    object LoadingDone : LoadingState() {
                        override fun toString(): String = "LoadingState.Done"
                    }

                    object LoadingIdle : LoadingState() {
                        override fun toString(): String = "LoadingState.Idle"
                    }

                    object LoadingInProgress : LoadingState() {
                        override fun toString(): String = "LoadingState.InProgress"
                    }
                }
            }

            sealed class Visibility {
                object Hidden : Visibility() {
                    override fun toString(): String = "Hidden"
                }

                /**
                 * Carries the shown items, the index of the selected one and a private closeable
                 * flag that still takes part in equality, hashing and text.
                 */
                class Visible(
                    val items: List<Item>,
                    val selectedItemPosition: Int,
                    private val closeable: Boolean
                ) : Visibility() {

                    /**
                     * Equal only to another Visible of the same runtime class with equal item
                     * lists, the same selected position and the same closeable flag.
                     */
                    override fun equals(other: Any?): Boolean {
                        if (this === other) return true
                        if (javaClass != other?.javaClass) return false
                        other as Visible
                        if (items != other.items) return false
                        if (selectedItemPosition != other.selectedItemPosition) return false
                        return closeable == other.closeable
                    }

                    /**
                     * Example: with items hashing to h and selectedItemPosition 2, the result is
                     * h*31+2 when closeable is false and (h*31+2)*31+1 when it is true, which
                     * keeps hashing consistent with equals.
                     */
                    override fun hashCode(): Int {
                        val result = items.hashCode() * 31 + selectedItemPosition
                        // The closeable flag only contributes when it is set
                        return if (closeable) result * 31 + 1 else result
                    }

                    override fun toString(): String =
                        "Visible(items=$items, selectedItemPosition=$selectedItemPosition, closeable=$closeable)"
                }
            }
        }
    }

    interface Lens {
        fun getMedia(): Set<*>

        fun getPreviews(): Set<*>

        fun getProperties(): Map<*, *>

        fun getIcons(): Set<*>

        fun getFacing(): Facing

        fun getGroupId(): String

        fun getId(): String

        fun getName(): String

        enum class Facing {
            FRONT,
            BACK,
        }

        /**
         * Data a lens is launched with, made by its Builder.
         */
        interface LaunchData {

            companion object

            interface Builder {
                fun build(): LaunchData
            }
        }

        /**
         * Extras are assembled through Builder; Empty is a ready-made instance for calls that need
         * no extras.
         */
        interface Extras {

            companion object

            /**
             * Each put method returns the Builder for chaining; the vararg forms take several
             * numbers or strings for one key, and build yields the finished Extras.
             */
            interface Builder {
                fun putNumbers(key: String, vararg values: Number): Builder

                fun putNumber(key: String, value: Number): Builder

                fun putStrings(key: String, vararg values: String): Builder

                fun build(): Extras

                fun putString(key: String, value: String): Builder
            }

            object Empty : Extras {
                override fun toString(): String = "Empty"
            }
        }

        /**
         * Every media kind carries a uri string; subclasses override it so each class can compare
         * by its own fields.
         */
        sealed class Media(open val uri: String) {

            class DeepLink(override val uri: String) : Media(uri) {

                /**
                 * Equality requires the exact same runtime class, so a DeepLink never equals an
                 * image that has the same uri.
                 */
                override fun equals(other: Any?): Boolean {
                    if (this === other) return true
                    if (javaClass != other?.javaClass) return false
                    other as DeepLink
                    if (uri != other.uri) return false
                    return true
                }

                override fun hashCode(): Int = uri.hashCode()

                override fun toString(): String = "DeepLink(uri='$uri')"
            }

            /**
             * Png and Webp are separate classes with class checks in equals, so Png("a") and
             * Webp("a") are not equal even though their uri strings match.
             */
            sealed class Image(uri: String) : Media(uri) {

                class Png(override val uri: String) : Image(uri) {

                    override fun equals(other: Any?): Boolean {
                        if (this === other) return true
                        if (javaClass != other?.javaClass) return false
                        other as Png
                        if (uri != other.uri) return false
                        return true
                    }

                    override fun hashCode(): Int = uri.hashCode()

                    override fun toString(): String = "Png(uri='$uri')"
                }

                class Webp(override val uri: String) : Image(uri) {

                    override fun equals(other: Any?): Boolean {
                        if (this === other) return true
                        if (javaClass != other?.javaClass) return false
                        other as Webp
                        if (uri != other.uri) return false
                        return true
                    }

                    override fun hashCode(): Int = uri.hashCode()

                    override fun toString(): String = "Webp(uri='$uri')"
                }
            }

            /**
             * A sequence pairs a uri with a collection of contents that the base class holds
             * privately.
             */
            sealed class Sequence(uri: String, private val contents: Collection<*>) : Media(uri) {

                class WebP(uri: String, val values: Collection<*>) : Sequence(uri, values) {

                    /**
                     * Equality and hash of WebP use the uri and the values; its text shows only
                     * the values.
                     */
                    override fun equals(other: Any?): Boolean {
                        if (this === other) return true
                        if (javaClass != other?.javaClass) return false
                        other as WebP
                        if (uri != other.uri) return false
                        if (values != other.values) return false
                        return true
                    }

                    override fun hashCode(): Int = 31 * uri.hashCode() + values.hashCode()

                    override fun toString(): String = "WebP(values='$values')"
                }
            }
        }

        sealed class Preview {

            /**
             * The preview uri is private, so outside code sees it only through equals, hashCode
             * and toString.
             */
            class Image(private val uri: String) : Preview() {

                override fun equals(other: Any?): Boolean {
                    if (this === other) return true
                    if (javaClass != other?.javaClass) return false
                    other as Image
                    if (uri != other.uri) return false
                    return true
                }

                override fun hashCode(): Int = uri.hashCode()

                override fun toString(): String = "Image(uri='$uri')"
            }
        }
    }

    /**
     * Overrides only close, which does nothing, so the interface defaults apply: getProcessor
     * returns Processor.NoOp and getLensPrefetcher returns LensPrefetcher.NoOp.
     */
    object NoOp : LensesComponent {
        override fun close() {}
    }

    interface Prefetcher {

        object NoOp : Prefetcher

        enum class Status {
            UNLOADED,
            LOADING,
            LOADED,
        }
    }

    /**
     * Provides access to interfaces for interacting with the lens processor backend.
     */
    interface Processor : ImageProcessor, VideoSource, Timer, Tracking, Library, Visuals {

        /**
         * Reports its outcome to consumer as a Boolean; the NoOp implementation always passes
         * false.
         */
        fun applyLens(
            lens: LensesComponent.Lens,
            extras: LensesComponent.Lens.Extras,
            isPortraitAssumed: Boolean,
            consumer: Consumer<Boolean>
        )

        /**
         * The callback receives a Boolean; Processor.NoOp calls it at once with false.
         */
        fun prepare(callback: Consumer<Boolean>)

        /**
         * Removes the applied lens; the callback receives whether it was removed.
         */
        fun clear(callback: Consumer<Boolean>)

        /**
         * Default delegates to applyLens with isPortraitAssumed fixed to false, so implementers
         * only need applyLens; NoOp inherits this and therefore reports false as well.
         */
        fun applyLensAsync(lens: LensesComponent.Lens, extras: LensesComponent.Lens.Extras, consumer: Consumer<Boolean>) {
            applyLens(lens, extras, false, consumer)
        }

        /**
         * Configuration options for [Processor].
         */
        interface ProcessorConfig {
            val isPortraitAssumed: Boolean
            val rotationBehavior: InputFrameRotationBehavior
        }

        /**
         * All failures are unchecked RuntimeExceptions with a fixed message and an optional cause,
         * so they can be thrown or passed as values to a Consumer of Failure such as the one given
         * to Builder.withErrorListener.
         */
        sealed class Failure(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause) {

            class Internal(cause: Throwable? = null) :
                Failure("Internal error while running lens processor", cause)

            /**
             * The lens id is kept as a property and embedded in the message: id abc gives "Failure
             * while processing lens with id: [abc]".
             */
            class Lens(val id: String, cause: Throwable? = null) :
                Failure("Failure while processing lens with id: [$id]", cause)

            class LibraryLoading(cause: Throwable? = null) :
                Failure("Failure while loading libraries", cause)
        }

        /**
         * Defines behavior for rotating input frames.
         */
        enum class InputFrameRotationBehavior {
            ASSUME_PORTRAIT_ORIENTATION,
            USE_SCREEN_ORIENTATION,
        }

        /**
         * Null object pattern implementation of the [Processor] interface.
         */
        object NoOp : Processor {

            /**
             * Every attach call returns a Closeable whose close does nothing, so callers can close
             * these handles in any order, or more than once, with no effect.
             */
            override fun attachTimer(config: Timer.Config): Closeable = Closeable { }

            override fun attachVisuals(config: Visuals.Config): Closeable = Closeable { }

            override fun attachTracking(config: Tracking.Config): Closeable = Closeable { }

            override fun attachLibrary(config: Library.Config): Closeable = Closeable { }

            override fun attachOutput(output: ImageProcessor.Output): Closeable = Closeable { }

            override fun attachInput(input: ImageProcessor.Input): Closeable = Closeable { }

            override fun attachVideoSource(config: VideoSource.Config): Closeable = Closeable { }

            /**
             * Observation delivers nothing; the returned Closeable is likewise empty.
             */
            override fun attachConsumer(consumer: Consumer<*>): Closeable = Closeable { }

            /**
             * Reports false straight away on the calling thread and prepares nothing.
             */
            override fun prepare(callback: Consumer<Boolean>) {
                callback.accept(false)
            }

            override fun clear(callback: Consumer<Boolean>) = callback.accept(false)

            override fun applyLens(
                lens: LensesComponent.Lens,
                extras: LensesComponent.Lens.Extras,
                isPortraitAssumed: Boolean,
                consumer: Consumer<Boolean>
            ) {
                // Answers every lens by calling consumer with false synchronously; lens, extras
                // and isPortraitAssumed are ignored.
                consumer.accept(false)
            }
        }
    }

    /**
     * Defines the interface for a remote API service.
     */
    interface RemoteApiService : Closeable {

        /**
         * Sends a request to a remote API.
         *
         * @param request The configuration for the request to be sent.
         */
        fun send(request: Request, consumer: Consumer<Response>): RequestHandle

        /**
         * Redeclared from Closeable without a body, so every implementation must provide its own
         * close.
         */
        override fun close()

        abstract class RequestHandle

        /**
         * Named companion holding the body-formatting helper; abbreviateBytes is private but still
         * reachable from the nested Request class.
         */
        companion object BodyFormatter {
            // Bodies above 2048 bytes are reported by their size only
            private fun abbreviateBytes(bytes: ByteArray): String {
                // Example: a 3-byte body prints as [1, 2, 3], a body of exactly 2048 bytes is
                // still printed in full, and a 4000-byte body prints as {byte[4000]}.
                val length = bytes.size
                return if (length <= 2048) {
                    bytes.contentToString()
                } else {
                    "{byte[$length]}"
                }
            }
        }

        /**
         * Defines the interface for a remote API service factory.
         */
        interface Factory {

            /**
             * Creates a new [RemoteApiService] for the given lens.
             */
            fun createService(lens: LensesComponent.Lens): RemoteApiService

            /**
             * Lists the endpoint identifiers this factory reports; createService builds one
             * service for a given lens.
             */
            fun getSupportedEndpoints(): Set<String>
        }

        /**
         * Represents the request payload with its associated metadata.
         */
        class Request(
            private val id: String,
            private val apiSpecId: String,
            private val endpointId: String,
            private val parameters: Map<String, String>,
            private val body: ByteArray
        ) {

            /**
             * Compares body by content with contentEquals rather than by array identity, so two
             * requests built from separate but identical byte arrays are equal.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false
                other as Request
                if (id != other.id) return false
                if (apiSpecId != other.apiSpecId) return false
                if (endpointId != other.endpointId) return false
                if (parameters != other.parameters) return false
                if (!body.contentEquals(other.body)) return false
                return true
            }

            /**
             * Folds the five fields with multiplier 31 in the same order equals checks them, using
             * contentHashCode for body so equal requests always hash equally.
             */
            override fun hashCode(): Int {
                return (((id.hashCode() * 31 + apiSpecId.hashCode()) * 31 + endpointId.hashCode()) * 31 +
                    parameters.hashCode()) * 31 + body.contentHashCode()
            }

            /**
             * Body text goes through abbreviateBytes, which keeps the string bounded for large
             * payloads.
             */
            override fun toString(): String {
                return "Request(id='$id', apiSpecId='$apiSpecId', endpointId='$endpointId', parameters=$parameters" +
                    ", body=${BodyFormatter.abbreviateBytes(body)})"
            }
        }

        abstract class Response {
            enum class Status {
                SUCCESS,
                REDIRECTED,
                BAD_REQUEST,
                ACCESS_DENIED,
                NOT_FOUND,
                TIMEOUT,
                REQUEST_TOO_LARGE,
                INTERNAL_SERVICE_ERROR,
                CANCELLED,
            }
        }
    }

    /**
     * Results arrive through the consumer rather than as a return value.
     */
    interface LensPrefetcher {

        fun prefetch(request: PrefetchRequest, consumer: Consumer<PrefetchResult>)

        object NoOp : LensPrefetcher {

            override fun prefetch(request: PrefetchRequest, consumer: Consumer<PrefetchResult>) {
                // Starts the no-op prefetch and closes the returned handle straight away; any
                // result has already been delivered inside startPrefetch.
                startPrefetch(request, consumer).close()
            }

            fun startPrefetch(request: PrefetchRequest, consumer: Consumer<PrefetchResult>): Closeable {
                // AvailableGroups is the only subtype of the sealed PrefetchRequest, so NoneResult
                // is delivered synchronously for every request, whatever group ids it names.
                if (request is PrefetchRequest.AvailableGroups) {
                    consumer.accept(PrefetchResult.NoneResult)
                }
                return Closeable { }
            }
        }

        /**
         * Supported request types for prefetching.
         */
        sealed class PrefetchRequest {

            class AvailableGroups(val groupIds: Set<String>) : PrefetchRequest() {

                /**
                 * The vararg form copies the ids into a LinkedHashSet, which drops duplicates and
                 * keeps first-seen order: ("a", "b", "a") gives {a, b}.
                 */
                constructor(vararg groupIds: String) : this(linkedSetOf(*groupIds))

                /**
                 * Uses set equality, so insertion order is ignored: groups {a, b} equal groups {b,
                 * a}.
                 */
                override fun equals(other: Any?): Boolean {
                    if (this === other) return true
                    if (javaClass != other?.javaClass) return false
                    other as AvailableGroups
                    if (groupIds != other.groupIds) return false
                    return true
                }

                override fun hashCode(): Int = groupIds.hashCode()

                /**
                 * The text uses the label Available rather than the class name.
                 */
                override fun toString(): String = "Available(groupIds=$groupIds)"
            }
        }

        /**
         * Represents the result of prefetching.
         */
        sealed class PrefetchResult {

            object NoneResult : PrefetchResult() {
                override fun toString(): String = "None"
            }

            /**
             * An empty list fails at construction, because error throws IllegalStateException with
             * the message "Provided lenses list is empty"; every SomeResult therefore holds at
             * least one lens, and NoneResult covers the empty case.
             */
            class SomeResult(val lenses: List<LensesComponent.Lens>) : PrefetchResult() {
                init {
                    val foundError = lenses.isEmpty()
                    if (foundError) error("Provided lenses list is empty")
                }

                /**
                 * Equal when the lens lists are equal element by element and in order, which
                 * relies on the equals of each Lens implementation.
                 */
                override fun equals(other: Any?): Boolean {
                    if (this === other) return true
                    if (javaClass != other?.javaClass) return false
                    other as SomeResult
                    if (lenses != other.lenses) return false
                    return true
                }

                override fun hashCode(): Int = lenses.hashCode()

                override fun toString(): String = "Some(lenses=$lenses)"
            }
        }
    }
}
