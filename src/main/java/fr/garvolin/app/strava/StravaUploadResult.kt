package fr.garvolin.app.strava

/** `activityId` non nul quand Strava a publié l'activité ; nul quand l'envoi est encore en
 * cours de traitement côté Strava ou a échoué. */
data class StravaUploadResult(val activityId: Long?, val message: String)
