/*
 * Holds one name and phone pair, and clone() gives a separate object that shares the two immutable
 * strings.
 */
package ru.obbevan.geoplaner.net.entity;

import java.io.Serializable;

/**
 * One tracker phone book entry; phone holds digits only.
 */
public class PhoneBookItem implements Serializable {

	private String name;
	private String phone;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Copies field by field instead of calling super.clone(), which would throw because the class
	 * implements Serializable but not Cloneable.
	 */
	@Override
	public PhoneBookItem clone() {
		PhoneBookItem res = new PhoneBookItem();
		res.name = name;
		res.phone = phone;
		return res;
	}
}
