/*
 * Exception subclass that only passes a nullable message to Exception.
 */
package ru.obbevan.geoplaner.net.exceptions

class AuthException: Exception {

    constructor(message: String?) : super(message)

}
