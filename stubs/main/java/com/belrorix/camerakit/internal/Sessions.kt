/*
 * Stand-in for the camera kit's session engine (its `internal` classes are not in this repository,
 * and its renderer, camera capture and lens service are not rebuilt). The builder (ma0) keeps what
 * it is given; the session it builds attaches its sources to one processor that keeps whatever is
 * attached to it, until each handle is closed, and its lens processor keeps the lens it applied.
 * Nothing is rendered. The lens service is a catalogue that the host fills: a group id's lenses.
 * ma0's fields and the default values (i5, yb3, d70, bd1) are the ones that
 * Sessions.newBuilder fills in.
 */
package com.belrorix.camerakit.internal

import android.content.Context
import android.view.ViewStub
import androidx.lifecycle.LifecycleOwner
import com.belrorix.camerakit.AudioProcessor
import com.belrorix.camerakit.ImageProcessor
import com.belrorix.camerakit.LegalProcessor
import com.belrorix.camerakit.Library
import com.belrorix.camerakit.LocationProcessor
import com.belrorix.camerakit.MediaProcessor
import com.belrorix.camerakit.SafeRenderAreaProcessor
import com.belrorix.camerakit.Session
import com.belrorix.camerakit.Source
import com.belrorix.camerakit.Timer
import com.belrorix.camerakit.Tracking
import com.belrorix.camerakit.UserProcessor
import com.belrorix.camerakit.VideoSource
import com.belrorix.camerakit.Visuals
import com.belrorix.camerakit.common.Consumer
import com.belrorix.camerakit.extension.Extension
import com.belrorix.camerakit.lenses.LensesComponent
import java.io.Closeable
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/** The application's details that a builder starts with. */
class i5 {
    companion object {
        val p = i5()
    }
}

/** A builder's default settings. */
class yb3

object d70 {
    val a = d70
}

object bd1 {
    val d = bd1
}

/** An image processor that keeps what is attached to it; each handle detaches its own. */
abstract class KeepingProcessor : ImageProcessor {
    val attached: MutableSet<Any> = Collections.synchronizedSet(LinkedHashSet())

    fun keep(item: Any): Closeable {
        attached.add(item)
        return Closeable { attached.remove(item) }
    }

    override fun attachOutput(output: ImageProcessor.Output) = keep(output)

    override fun attachInput(input: ImageProcessor.Input) = keep(input)

    override fun attachConsumer(consumer: Consumer<*>) = keep(consumer)
}

class ma0 : Session.Builder {
    class Lifecycle {
        var a: LifecycleOwner? = null
        var l: Any? = null
    }

    var c: i5? = null
    var d: Context? = null
    val e = Lifecycle()
    var f: Context? = null
    var g: Extension.Registry? = null
    var h: i5? = null
    var i: yb3? = null
    var k: Any? = null

    var apiToken: String? = null
    var imageProcessorSource: Source = Source.Noop.INSTANCE
    var safeRenderAreaProcessorSource: Source = Source.Noop.INSTANCE
    var viewStub: ViewStub? = null
    var lensesConfiguration: Consumer<*>? = null
    var errorHandler: Consumer<*>? = null

    override fun apiToken(value: String) = apply { apiToken = value }

    override fun imageProcessorSource(value: Source) = apply { imageProcessorSource = value }

    override fun safeRenderAreaProcessorSource(value: Source) = apply { safeRenderAreaProcessorSource = value }

    override fun attachTo(value: ViewStub, lazyInflate: Boolean) = apply { viewStub = value }

    override fun configureLenses(componentConfig: Consumer<*>) = apply { lensesConfiguration = componentConfig }

    override fun handleErrorsWith(value: Consumer<*>) = apply { errorHandler = value }

    @Suppress("UNCHECKED_CAST")
    override fun build(): Session {
        val lenses = LensesBuilder().also { (lensesConfiguration as Consumer<Any>?)?.accept(it) }.build()
        val processor = SessionProcessor()
        val sources = listOf(imageProcessorSource.attach(processor), safeRenderAreaProcessorSource.attach(processor))
        return DefaultSession(processor, lenses, sources)
    }
}

class DefaultSession(
    private val processor: SessionProcessor,
    private val lenses: LensesComponent,
    private val sources: List<Closeable>,
) : Session {
    override fun getProcessor(): Session.Processor = processor

    override fun getLenses(): LensesComponent = lenses

    override fun close() {
        sources.forEach { it.close() }
        lenses.close()
    }
}

class SessionProcessor : KeepingProcessor(), Session.Processor {
    override fun connectInput(input: AudioProcessor.Input) = keep(input)

    override fun connectInput(input: UserProcessor.Input) = keep(input)

    override fun connectInput(input: LocationProcessor.Input) = keep(input)

    override fun connectInput(input: SafeRenderAreaProcessor.Input) = keep(input)

    override fun connectInput(input: MediaProcessor.Input) = keep(input)

    override fun attach(input: LegalProcessor.Input) = keep(input)
}

class LensesBuilder : LensesComponent.Builder {
    override fun withErrorListener(errorListener: Consumer<LensesComponent.Processor.Failure>) = this

    override fun withLoadListener(loadListener: Consumer<String>) = this

    override fun withStateListener(stateListener: Consumer<*>) = this

    override fun build(): LensesComponent = DefaultLenses(LensProcessor())
}

class DefaultLenses(private val processor: LensProcessor) : LensesComponent {
    override fun getProcessor(): LensesComponent.Processor = processor

    override fun getLensPrefetcher(): LensesComponent.LensPrefetcher = LensCatalog

    override fun close() {
        processor.applied = null
    }
}

/** Applies a lens by keeping it as the one applied; it renders nothing. */
class LensProcessor : KeepingProcessor(), LensesComponent.Processor {
    @Volatile
    var applied: LensesComponent.Lens? = null

    override fun applyLens(
        lens: LensesComponent.Lens,
        extras: LensesComponent.Lens.Extras,
        isPortraitAssumed: Boolean,
        consumer: Consumer<Boolean>
    ) {
        applied = lens
        consumer.accept(true)
    }

    override fun prepare(callback: Consumer<Boolean>) = callback.accept(true)

    override fun clear(callback: Consumer<Boolean>) {
        applied = null
        callback.accept(true)
    }

    override fun attachVideoSource(config: VideoSource.Config) = keep(config)

    override fun attachTimer(config: Timer.Config) = keep(config)

    override fun attachTracking(config: Tracking.Config) = keep(config)

    override fun attachLibrary(config: Library.Config) = keep(config)

    override fun attachVisuals(config: Visuals.Config) = keep(config)
}

/** The lens service: the lenses of each group id that the host offers. */
object LensCatalog : LensesComponent.LensPrefetcher {
    val groups: MutableMap<String, List<LensesComponent.Lens>> = ConcurrentHashMap()

    override fun prefetch(
        request: LensesComponent.LensPrefetcher.PrefetchRequest,
        consumer: Consumer<LensesComponent.LensPrefetcher.PrefetchResult>
    ) {
        val groupIds = (request as LensesComponent.LensPrefetcher.PrefetchRequest.AvailableGroups).groupIds
        val lenses = groupIds.flatMap { groups[it].orEmpty() }
        consumer.accept(
            if (lenses.isEmpty()) LensesComponent.LensPrefetcher.PrefetchResult.NoneResult
            else LensesComponent.LensPrefetcher.PrefetchResult.SomeResult(lenses)
        )
    }

    /** A lens the catalogue offers in a group. */
    class Lens(private val id: String, private val groupId: String, private val name: String) : LensesComponent.Lens {
        override fun getMedia() = emptySet<Any>()

        override fun getPreviews() = emptySet<Any>()

        override fun getProperties() = emptyMap<Any, Any>()

        override fun getIcons() = emptySet<Any>()

        override fun getFacing() = LensesComponent.Lens.Facing.FRONT

        override fun getGroupId() = groupId

        override fun getId() = id

        override fun getName() = name
    }
}
