/*
 * Sorts a voice into female, male or unknown from its name and feature strings, and hands out
 * display first names for a list of such genders. gender tries keyword hints first, then an smt
 * code, then a three-letter code looked up in the fixed table. firstNames needs only the resulting
 * genders and keeps a separate counter for female, male and unknown voices.
 */
package fr.garvolin.app.navigation

/** Gender inference + first-name labels for synthetic voice casting. */
internal object VoiceNames {
    // Google voice genders per voice code.
    private val google = mapOf(
        "fra" to VoiceGender.FEMALE, "frb" to VoiceGender.MALE, "frc" to VoiceGender.FEMALE, "frd" to VoiceGender.MALE,
        "caa" to VoiceGender.FEMALE, "cab" to VoiceGender.MALE, "cac" to VoiceGender.FEMALE, "cad" to VoiceGender.MALE,
        "vlf" to VoiceGender.FEMALE, "iob" to VoiceGender.FEMALE, "iog" to VoiceGender.FEMALE, "iol" to VoiceGender.MALE, "iom" to VoiceGender.MALE,
        "sfg" to VoiceGender.FEMALE, "tpc" to VoiceGender.FEMALE, "tpd" to VoiceGender.MALE, "tpf" to VoiceGender.FEMALE,
        "gba" to VoiceGender.FEMALE, "gbb" to VoiceGender.MALE, "gbc" to VoiceGender.FEMALE, "gbd" to VoiceGender.MALE, "gbg" to VoiceGender.FEMALE, "rjs" to VoiceGender.MALE,
        "aua" to VoiceGender.FEMALE, "aub" to VoiceGender.MALE, "auc" to VoiceGender.FEMALE, "aud" to VoiceGender.MALE,
        "ena" to VoiceGender.FEMALE, "enc" to VoiceGender.FEMALE, "end" to VoiceGender.MALE, "ene" to VoiceGender.MALE,
    )
    /**
     * Captures the three letters after "-x-" when a hyphen or the end of the name follows, so
     * "fr-fr-x-frb-local" yields "frb".
     */
    private val googleCode = Regex("-x-([a-z]{3})(?:-|$)")
    /**
     * The letter after smt, in either case, decides the gender, and a digit must follow it.
     */
    private val samsung = Regex("smt([fm])\\d", RegexOption.IGNORE_CASE)

    fun gender(name: String, features: Set<String> = emptySet()): VoiceGender {
        val n = name.lowercase()
        val hints = features.map { it.lowercase() } + n
        // Female words are tested first because "female" itself contains "male".
        if (hints.any { it.contains("female") || it.contains("femme") }) return VoiceGender.FEMALE
        // A "male" hint counts only at the start of the hint or after a letter other than e.
        if (hints.any { "(^|[^e])male".toRegex().containsMatchIn(it) || "homme" in it }) return VoiceGender.MALE
        samsung.find(name)?.let { return if (it.groupValues[1].lowercase() == "f") VoiceGender.FEMALE else VoiceGender.MALE }
        // Codes missing from the table fall through to UNKNOWN.
        googleCode.find(n)?.let { m -> google[m.groupValues[1]]?.let { return it } }
        return VoiceGender.UNKNOWN
    }

    private val femaleFr = listOf("Léa", "Chloé", "Manon", "Inès", "Jade", "Zoé")
    private val maleFr = listOf("Hugo", "Lucas", "Louis", "Gabriel", "Arthur", "Jules")
    private val femaleEn = listOf("Emma", "Olivia", "Grace", "Lily", "Ava", "Ruby")
    private val maleEn = listOf("Oliver", "Jack", "Harry", "Leo", "Noah", "Henry")

    fun firstNames(genders: List<VoiceGender>, english: Boolean): List<String> {
        var f = 0
        var m = 0
        var u = 0
        val females = if (english) femaleEn else femaleFr
        val males = if (english) maleEn else maleFr
        return genders.map {
            when (it) {
                // Once the six names are used, the first name is reused with the counter: the
                // seventh French female becomes "Léa 7".
                VoiceGender.FEMALE -> females.getOrNull(f)?.also { f++ } ?: "${females[0]} ${++f}"
                VoiceGender.MALE -> males.getOrNull(m)?.also { m++ } ?: "${males[0]} ${++m}"
                // Unknown voices are numbered from 1 on their own counter, giving "Voice 1" or
                // "Voix 1".
                VoiceGender.UNKNOWN -> "${if (english) "Voice" else "Voix"} ${++u}"
            }
        }
    }
}
