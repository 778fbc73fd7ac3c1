/*
 * Stand-in for the rest of the camera kit's `internal` classes that the kit's API calls (they are
 * not in this repository; the microphone is a device and is not rebuilt): a named adjustment
 * property, pooled audio frames, a microphone source that feeds no sound, and the lens launch data
 * and extras builders.
 */
package com.belrorix.camerakit.internal

import androidx.core.util.Pools
import com.belrorix.camerakit.AudioProcessor
import com.belrorix.camerakit.Processor
import com.belrorix.camerakit.Source
import com.belrorix.camerakit.adjustments.AdjustmentsComponent
import com.belrorix.camerakit.common.Consumer
import com.belrorix.camerakit.lenses.LensesComponent
import java.io.Closeable
import java.util.concurrent.ExecutorService

data class AdjustmentProperty(val name: String) : AdjustmentsComponent.Adjustment.Property

object AudioFramePool {
    @JvmField
    val pool = Pools.SynchronizedPool<PooledAudioFrame>(16)
}

class PooledAudioFrame : AudioProcessor.Input.Frame {
    @JvmField
    var bytes: ByteArray = ByteArray(0)

    @JvmField
    var count: Int = 0

    override fun getBuffer() = bytes

    override fun getSamplesCount() = count

    override fun recycle() {
        AudioFramePool.pool.release(this)
    }
}

/** The microphone as an audio input; no sound is picked up here. */
class MicrophoneSource(private val executorService: ExecutorService) : Source {
    override fun attach(output: Processor): Closeable =
        (output as? AudioProcessor)?.connectInput(object : AudioProcessor.Input {
            override fun getSampleRate() = 44100

            override fun getChannels() = 1

            override fun getBufferSize() = 4096

            override fun subscribeTo(observer: Consumer<*>) = Closeable { }
        }) ?: Closeable { }
}

class LaunchDataBuilder : LensesComponent.Lens.LaunchData.Builder {
    override fun build() = object : LensesComponent.Lens.LaunchData {}
}

class ExtrasBuilder : LensesComponent.Lens.Extras.Builder {
    private val values = LinkedHashMap<String, Any>()

    override fun putNumbers(key: String, vararg values: Number) = apply { this.values[key] = values.toList() }

    override fun putNumber(key: String, value: Number) = apply { values[key] = value }

    override fun putStrings(key: String, vararg values: String) = apply { this.values[key] = values.toList() }

    override fun putString(key: String, value: String) = apply { values[key] = value }

    override fun build(): LensesComponent.Lens.Extras = Extras(values.toMap())

    data class Extras(val values: Map<String, Any>) : LensesComponent.Lens.Extras
}
