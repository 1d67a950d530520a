/*
 * Robolectric shadows that give Equalizer and BassBoost a device's parameter answers: one
 * equalizer preset whose selection writes fixed band levels, and a bass boost that reports
 * strength support. Both compare incoming parameter buffers with key, which concatenates the byte
 * forms of its ints.
 */
package com.os.musicplayer.os12.services

import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.util.Optional

/**
 * Equal ByteBuffers compare their remaining bytes, so a key built here matches any parameter
 * holding the same ints.
 */
private fun key(vararg ints: Int) = ByteBuffer.wrap(ints.map { AudioEffect.intToByteArray(it) }.reduce { a, b -> a + b })

/** The device's equalizer: one preset, "Rock" with ROCK levels; a preset past it is refused, as devices refuse it. */
@Implements(Equalizer::class)
class RockEqualizer : ShadowEqualizer() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> = when (parameter) {
        key(Equalizer.PARAM_GET_NUM_OF_PRESETS) -> Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray(1)))
        // The preset name is returned null-terminated.
        key(Equalizer.PARAM_GET_PRESET_NAME, 0) -> Optional.of(ByteBuffer.wrap("Rock".toByteArray() + 0))
        else -> super.getDefaultParameter(parameter)
    }

    override fun native_setParameter(psize: Int, param: ByteArray, vsize: Int, value: ByteArray): Int {
        if (ByteBuffer.wrap(param, 0, psize) == key(Equalizer.PARAM_CURRENT_PRESET)) {
            // Only preset 0 exists, so 1 or more gets ERROR_BAD_VALUE before anything is stored.
            if (AudioEffect.byteArrayToShort(value) >= 1) return AudioEffect.ERROR_BAD_VALUE
            // Preset 0 writes each ROCK level to its band as a two-int parameter and a short
            // value; the preset itself is stored below.
            ROCK.forEachIndexed { band, level ->
                super.native_setParameter(8, key(Equalizer.PARAM_BAND_LEVEL, band).array(), 2, AudioEffect.shortToByteArray(level))
            }
        }
        return super.native_setParameter(psize, param, vsize, value)
    }

    companion object {
        val ROCK = listOf<Short>(500, 300, -200, 400, 700)
    }
}

/** The device's bass boost, which supports setting a strength. */
@Implements(BassBoost::class)
class StrengthBassBoost : ShadowAudioEffect() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> =
            when (parameter) {
                // Strength support is answered as the int 1.
                key(BassBoost.PARAM_STRENGTH_SUPPORTED) -> Optional.of(key(1))
                key(BassBoost.PARAM_STRENGTH) -> Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray(0)))
                else -> super.getDefaultParameter(parameter)
            }
}
