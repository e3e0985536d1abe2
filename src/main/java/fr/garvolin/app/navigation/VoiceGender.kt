/*
 * Three-way voice gender classification, with UNKNOWN when nothing identifies the voice.
 */
package fr.garvolin.app.navigation

enum class VoiceGender { FEMALE, MALE, UNKNOWN }
