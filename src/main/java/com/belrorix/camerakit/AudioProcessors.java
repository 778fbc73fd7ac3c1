/*
 * Builds inputs for audio processors without keeping any state of its own. inputFrameFrom fills a
 * PooledAudioFrame with the caller's array and sample count. The frame comes from
 * AudioFramePool.pool when acquire returns one, and is newly allocated otherwise.
 * microphoneSourceFor wraps the executor in a MicrophoneSource.
 */
package com.belrorix.camerakit;

import com.belrorix.camerakit.internal.AudioFramePool;
import com.belrorix.camerakit.internal.MicrophoneSource;
import com.belrorix.camerakit.internal.PooledAudioFrame;

import java.util.concurrent.ExecutorService;

import kotlin.jvm.internal.Intrinsics;

/**
 * Utility methods to create {@link Source}'s for {@link AudioProcessor}'s.
 */
public abstract class AudioProcessors {

    /**
     * Create {@link com.belrorix.camerakit.AudioProcessor.Input.Frame} backed by a given buffer of size and with samples equal to count.
     *
     * @param buffer backing array of bytes
     * @return {@link com.belrorix.camerakit.AudioProcessor.Input.Frame} implementation backed by a given buffer
     */
    public static final AudioProcessor.Input.Frame inputFrameFrom(byte[] buffer, int samplesCount) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        // reuse a pooled frame when one is available
        PooledAudioFrame frame = (PooledAudioFrame) AudioFramePool.pool.acquire();
        // A null from acquire means none was available. Either way, both fields are overwritten
        // below.
        if (frame == null) {
            frame = new PooledAudioFrame();
        }
        // The array reference is stored, not copied, so later writes by the caller show through
        // the frame.
        frame.bytes = buffer;
        frame.count = samplesCount;
        return frame;
    }

    /**
     * Create {@link Source} that observes microphone frames on a given {@link ExecutorService} and forwards them to {@link AudioProcessor.Input} of audio processor.
     *
     * @param executorService executor service to use to observe microphone, should be single threaded one
     * @return {@link Source} implementation backed by a system microphone
     */
    public static final Source microphoneSourceFor(ExecutorService executorService) {
        Intrinsics.checkNotNullParameter(executorService, "executorService");
        return new MicrophoneSource(executorService);
    }

}
