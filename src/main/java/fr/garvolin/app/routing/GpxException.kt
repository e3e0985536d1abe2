/*
 * Signals a GPX file that cannot be read or holds no usable track.
 */
package fr.garvolin.app.routing

class GpxException(message: String) : Exception(message)
