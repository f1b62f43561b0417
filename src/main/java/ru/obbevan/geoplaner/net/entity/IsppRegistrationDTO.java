/*
 * Plain bean for the registration request: eight private fields, each with one getter and one
 * setter that store and return the value unchanged, with no checks, defaults or derived values.
 */
package ru.obbevan.geoplaner.net.entity;

/**
 * Data sent to register a smart watch with the ISPP service for a child's contract.
 * trackerId is the tracker's deviceId; login may be null.
 */
public class IsppRegistrationDTO {

	/**
	 * Every field starts null, so a caller must set each value the request needs; only login is
	 * documented as allowed to stay null.
	 */
	private Long contractID;
	private String firsName;
	private String secondName;
	private String surName;
	private Long trackerId;
	private Long trackerUid;
	private String login;
	private String token;

	public Long getContractID() {
		return contractID;
	}
	public void setContractID(Long contractID) {
		this.contractID = contractID;
	}
	public String getFirsName() {
		return firsName;
	}
	public void setFirsName(String firsName) {
		this.firsName = firsName;
	}
	public String getSecondName() {
		return secondName;
	}
	public void setSecondName(String secondName) {
		this.secondName = secondName;
	}
	public String getSurName() {
		return surName;
	}
	public void setSurName(String surName) {
		this.surName = surName;
	}
	/**
	 * trackerId and trackerUid are stored independently; nothing here ties one to the other.
	 */
	public Long getTrackerId() {
		return trackerId;
	}
	public void setTrackerId(Long trackerId) {
		this.trackerId = trackerId;
	}
	public Long getTrackerUid() {
		return trackerUid;
	}
	public void setTrackerUid(Long trackerUid) {
		this.trackerUid = trackerUid;
	}
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
}
