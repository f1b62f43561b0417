package ru.obbevan.geoplaner.net.entity;

/**
 * Direction of a support message: QUESTION from the user, ANSWER from support.
 */
public enum MessageType {
	/**
	 * Gson matches constant names, so renaming one breaks parsing of the server's value.
	 */
	QUESTION,
	ANSWER
}
