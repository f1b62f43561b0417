/*
 * Mutable holder for one profile's data: owner ids, a list of tracker DTOs plus a separately held
 * selected tracker, walk rules, addresses, contact details, three image byte arrays, and balance
 * and subscription values. The getters and setters store and return references as given, with no
 * copying or checks. The only logic works on the trackers list by trackerId. updateTracker
 * replaces or appends an entry, and getTracker looks one up. Both need that list to be set first.
 */
package ru.obbevan.geoplaner.net.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class ProfileDTO {
	
	private Long id;
	private Long userId;
	private List<ProfileTrackerDTO> trackers;
	/**
	 * Held apart from trackers. updateTracker only replaces slots in the list, so an object stored
	 * here is not swapped out when a tracker with the same trackerId is updated.
	 */
	private ProfileTrackerDTO selectedTracker;
	private List<WalkRuleDTO> walkRules;
	private TimeZone timeZone;
	private String fio;
	private String phoneNumber;
	private String email;
	/**
	 * The three image arrays are kept and returned as the same array objects, so writing into a
	 * returned array changes this DTO.
	 */
	private byte[] image64x64;
	private byte[] image256x256;
	private byte[] imageOriginal;
	private Date lastImageUpdated;
	private List<AddressDTO> addresses;
	private boolean monitoringCallAgreementAccepted;
	private BigDecimal prfBalance;
	private BigDecimal courseSubPrice;
	private boolean courseSub;
	private BigDecimal prfBonus;
	private Date paydedDates;
	private boolean isPassportDataRecord;
	private String isppToken;
	private String isppLoginPhone;
	
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public List<ProfileTrackerDTO> getTrackers() {
		return trackers;
	}
	public void setTrackers(List<ProfileTrackerDTO> trackers) {
		this.trackers = trackers;
	}
	public ProfileTrackerDTO getSelectedTracker() {
		return selectedTracker;
	}
	public void setSelectedTracker(ProfileTrackerDTO selectedTracker) {
		this.selectedTracker = selectedTracker;
	}
	public List<WalkRuleDTO> getWalkRules() {
		return walkRules;
	}
	public void setWalkRules(List<WalkRuleDTO> walkRules) {
		this.walkRules = walkRules;
	}
	public TimeZone getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
	public String getFio() {
		return fio;
	}
	public void setFio(String fio) {
		this.fio = fio;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public byte[] getImage64x64() {
		return image64x64;
	}
	public void setImage64x64(byte[] image64x64) {
		this.image64x64 = image64x64;
	}
	public byte[] getImage256x256() {
		return image256x256;
	}
	public void setImage256x256(byte[] image256x256) {
		this.image256x256 = image256x256;
	}
	public byte[] getImageOriginal() {
		return imageOriginal;
	}
	public void setImageOriginal(byte[] imageOriginal) {
		this.imageOriginal = imageOriginal;
	}
	public Date getLastImageUpdated() {
		return lastImageUpdated;
	}
	public void setLastImageUpdated(Date lastImageUpdated) {
		this.lastImageUpdated = lastImageUpdated;
	}
	public List<AddressDTO> getAddresses() {
		return addresses;
	}
	public void setAddresses(List<AddressDTO> addresses) {
		this.addresses = addresses;
	}
	public boolean isMonitoringCallAgreementAccepted() {
		return monitoringCallAgreementAccepted;
	}
	public void setMonitoringCallAgreementAccepted(
			boolean monitoringCallAgreementAccepted) {
		this.monitoringCallAgreementAccepted = monitoringCallAgreementAccepted;
	}
	
	/**
	 * Upserts by trackerId. It scans for the first element whose trackerId equals the argument's,
	 * overwrites that slot and stops; if none matches, it appends. Example: for the list [id 1, id
	 * 2], a tracker with id 2 gives [id 1, new], and one with id 3 gives [id 1, id 2, new].
	 * trackers must be non-null and must allow set and add. Each scanned element needs a non-null
	 * trackerId, because equals is called on it.
	 */
	public void updateTracker(ProfileTrackerDTO tracker) {
		boolean f = false;
		for (int i = 0; i < trackers.size(); i++) {
			ProfileTrackerDTO t = trackers.get(i); 
			if (t.getTrackerId().equals(tracker.getTrackerId())) {
				trackers.set(i, tracker);
				f = true;
				break;
			}
		}
		if (!f)
			trackers.add(tracker);
	}
	
	/**
	 * Linear search that returns the first tracker with this id, or null when none matches. The
	 * comparison unboxes each element's Long trackerId, so a null id in the list throws
	 * NullPointerException.
	 */
	public ProfileTrackerDTO getTracker(long trackerId) {
		for (int i = 0; i < trackers.size(); i++) {
			ProfileTrackerDTO t = trackers.get(i);
			if (t.getTrackerId() == trackerId) {
				return t;
			}
		}
		return null;
	}
	public BigDecimal getPrfBalance() {
		return prfBalance;
	}
	public void setPrfBalance(BigDecimal prfBalance) {
		this.prfBalance = prfBalance;
	}
	public BigDecimal getCourseSubPrice() {
		return courseSubPrice;
	}
	public void setCourseSubPrice(BigDecimal courseSubPrice) {
		this.courseSubPrice = courseSubPrice;
	}
	public boolean isCourseSub() {
		return courseSub;
	}
	public void setCourseSub(boolean courseSub) {
		this.courseSub = courseSub;
	}
	public BigDecimal getPrfBonus() {
		return prfBonus;
	}
	public void setPrfBonus(BigDecimal prfBonus) {
		this.prfBonus = prfBonus;
	}
	public Date getPaydedDates() {
		return paydedDates;
	}
	public void setPaydedDates(Date paydedDates) {
		this.paydedDates = paydedDates;
	}
	public boolean isPassportDataRecord() {
		return isPassportDataRecord;
	}
	public void setPassportDataRecord(boolean isPassportDataRecord) {
		this.isPassportDataRecord = isPassportDataRecord;
	}
	public String getIsppToken() {
		return isppToken;
	}
	public void setIsppToken(String isppToken) {
		this.isppToken = isppToken;
	}
	public String getIsppLoginPhone() {
		return isppLoginPhone;
	}
	public void setIsppLoginPhone(String isppLoginPhone) {
		this.isppLoginPhone = isppLoginPhone;
	}
	
	/**
	 * Prints only id and userId, separated by a space, e.g. "5 7". Unset values print as "null".
	 */
	@Override
	public String toString() {
		StringBuilder bld = new StringBuilder();
		bld.append(getId());
		bld.append(" ");
		bld.append(getUserId());
		return bld.toString();
	}
}
