/*
 * Stand-in for the rest of the camera kit's `internal` classes that the kit's API calls (they are
 * not in this repository; the microphone is a device and is not rebuilt): a named adjustment
 * property (cw2), pooled audio frames (id, tu3), a microphone source that feeds no sound (ks3), a
 * lens launch data builder (as0) and a lens extras builder (ExtrasBuilder).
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

data class cw2(val name: String) : AdjustmentsComponent.Adjustment.Property

object id {
    @JvmField
    val a = Pools.SynchronizedPool<tu3>(16)
}

class tu3 : AudioProcessor.Input.Frame {
    @JvmField
    var a: ByteArray = ByteArray(0)

    @JvmField
    var b: Int = 0

    override fun getBuffer() = a

    override fun getSamplesCount() = b

    override fun recycle() {
        id.a.release(this)
    }
}

/** The microphone as an audio input; no sound is picked up here. */
class ks3(private val executorService: ExecutorService) : Source {
    override fun attach(output: Processor): Closeable =
        (output as? AudioProcessor)?.connectInput(object : AudioProcessor.Input {
            override fun getSampleRate() = 44100

            override fun getChannels() = 1

            override fun getBufferSize() = 4096

            override fun subscribeTo(observer: Consumer<*>) = Closeable { }
        }) ?: Closeable { }
}

class as0 : LensesComponent.Lens.LaunchData.Builder {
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
