/*
 * Kinds of walk rule, stored as WalkRuleDTO's type.
 */
package ru.obbevan.geoplaner.net.entity;

public enum WalkRuleType {
	
	SAFE_WALK,
	
	ROUTE,
	
	PLACE;
}
