package fr.garvolin.app.rides

/** Un record personnel. */
data class PersonalRecord(
    val label: String,
    val value: String,
    val rideId: String,
)
