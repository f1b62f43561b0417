/*
 * Exception subclass built only from a non-null message string.
 */
package ru.obbevan.geoplaner.net.exceptions

class MoskvException: Exception {

    constructor(message: String) : super(message)
}
