package ru.obbevan.geoplaner.fragment

/**
 * Passed where a callback is required but no refresh is wanted.
 */
internal object UpdateCoursesListAction : () -> Unit {

    // Intentionally does nothing.
    override fun invoke() {
    }
}
