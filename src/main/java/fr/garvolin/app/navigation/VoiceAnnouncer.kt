package fr.garvolin.app.navigation

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.tr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Synthèse vocale des annonces de navigation.
 *
 * On expose les **voix réellement installées pour la langue de l'app** (pas les réglages du moteur),
 * hors ligne et installées d'abord, puis par qualité.
 */
class VoiceAnnouncer(context: Context) : TextToSpeech.OnInitListener {
    /**
     * Initialisation is asynchronous: ready stays false until onInit reports success, and speech
     * is dropped until then.
     */
    private val tts = TextToSpeech(context.applicationContext, this)
    private var ready = false

    var enabled: Boolean = true

    /** Volume propre à l'app (0..1). */
    var volume: Float = 1f

    /**
     * Before init the value is only stored; onInit applies it.
     */
    var voiceId: String? = null
        set(value) {
            if (field == value) return
            field = value
            if (ready) applyVoice()
        }

    var speechRate: Float = 1.0f
        set(value) {
            field = value
            // Same as voiceId: a rate set before init is applied in onInit.
            if (ready) tts.setSpeechRate(value)
        }

    /** Voix installées pour la langue active, prêtes à afficher au réglage. */
    private val _voices = MutableStateFlow<List<VoiceOption>>(emptyList())
    val voices: StateFlow<List<VoiceOption>> = _voices.asStateFlow()

    /**
     * On failure ready stays false, so every speak call is a no-op and the voice list stays empty.
     */
    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            DebugLog.w(TAG, "Synthèse vocale indisponible ($status)")
            return
        }
        ready = true
        applyVoice()
        tts.setSpeechRate(speechRate)
        val found = appLanguageVoices()
        // genders and names stay index-aligned with found.
        val genders = found.map { VoiceNames.gender(it.name, it.features ?: emptySet()) }
        val names = VoiceNames.firstNames(genders, I18n.lang.code == "en")
        _voices.value = found.mapIndexed { i, v ->
            VoiceOption(id = v.name, name = names[i], gender = genders[i], detail = describe(v))
        }
        DebugLog.d(TAG, "Moteur ${runCatching { tts.defaultEngine }.getOrNull()} : ${found.size} voix " +
            "(${found.joinToString { it.name }})")
    }

    /**
     * Les voix installées de la langue active, hors ligne et installées d'abord, puis par qualité.
     * On compare `Voice.locale` à la langue de l'app ; un second filtre sur le code ISO3 rattrape
     * les voix dont le code de langue diffère.
     */
    private fun appLanguageVoices(): List<Voice> {
        val lang = I18n.locale
        // isO3Language throws when no three-letter code exists; the empty result disables the
        // second filter.
        val iso3 = runCatching { lang.isO3Language }.getOrDefault("")
        // A null or throwing voice list counts as no voices.
        return runCatching { tts.voices }.getOrNull().orEmpty()
            .filter { v ->
                v.locale.language == lang.language ||
                    (iso3.isNotEmpty() && runCatching { v.locale.isO3Language }.getOrNull() == iso3)
            }
            .sortedWith(compareBy<Voice> { it.isNetworkConnectionRequired }   // hors ligne d'abord
                .thenBy { notInstalled(it) }                                   // installées d'abord
                .thenByDescending { it.quality }                               // puis meilleure qualité
                .thenBy { it.name })
    }

    private fun notInstalled(v: Voice): Boolean =
        (v.features ?: emptySet()).contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)

    /** Origine (pays) + disponibilité, pour distinguer deux voix installées sur la même langue. */
    private fun describe(v: Voice): String {
        // Falls back to the raw country code; if both are blank only the availability is shown.
        val country = runCatching { v.locale.getDisplayCountry(I18n.locale) }.getOrDefault("")
            .ifBlank { v.locale.country }
        val availability = when {
            notInstalled(v) -> tr("à télécharger", "to download")
            v.isNetworkConnectionRequired -> tr("en ligne", "online")
            else -> tr("hors ligne", "offline")
        }
        return listOf(country, availability).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /** Sélectionne la voix mémorisée, sinon la langue active. */
    private fun applyVoice() {
        // A stored id not among current voices falls back to the app language.
        val target = voiceId?.let { id -> runCatching { tts.voices?.firstOrNull { it.name == id } }.getOrNull() }
        if (target != null) tts.voice = target else tts.setLanguage(I18n.locale)
    }

    fun speak(text: String) {
        if (!ready || !enabled) return
        // Queued after current speech; identical texts share the same utterance id.
        tts.speak(text, TextToSpeech.QUEUE_ADD, params(), text.hashCode().toString())
    }

    /** Coupe la phrase en cours et lit immédiatement. */
    fun speakNow(text: String) {
        if (!ready) return
        // Ignores enabled so a test phrase plays even when announcements are off; flush drops
        // queued phrases.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params(), "test")
    }

    /**
     * Volume travels with each utterance, so a change applies from the next phrase.
     */
    private fun params() = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }

    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }

    private companion object {
        const val TAG = "Voice"
    }
}
