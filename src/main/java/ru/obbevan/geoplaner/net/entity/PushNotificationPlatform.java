package ru.obbevan.geoplaner.net.entity;

/**
 * The declaration order fixes each constant's ordinal, so new platforms go at the end.
 */
public enum PushNotificationPlatform {
	IOS,
	IOSFB,  /* IOS FB */
	WKIOSFB,  /* OBBEVAN IOS FB */
	WKANFB, /* OBBEVAN ANDROID FB */
	ANDROID,
}
