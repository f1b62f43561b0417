package ru.obbevan.geoplaner.net.entity;

/**
 * Data sent to bind a tracker (key fob) to the account: its phone number and PIN.
 */
public class AssignTrackerData {

	private String mobilePhoneNumber;
	/**
	 * The PIN is kept as text, so leading zeros survive, e.g. "0123".
	 */
	private String pinCode;

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}
	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}
	public String getPinCode() {
		return pinCode;
	}
	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}
}
