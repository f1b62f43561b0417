package ru.obbevan.geoplaner.fragment

/**
 * Holds the map screen for the paused-service prompt builders (MapNowFragmentInitUpdateDialog,
 * MapNowFragmentInitPaymentDialog).
 */
class MapNowFragmentHolder(val fragment: MapNowFragment)
