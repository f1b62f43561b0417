/*
 * Immutable record pairing tracker identifiers with two plain string states.
 */
package ru.obbevan.geoplaner.net.entity

data class ItekoSmartWatchInfo(
    val trackerId: Long,
    val trackerUid: Long,
    val state: String,
    val lifeState: String
)
