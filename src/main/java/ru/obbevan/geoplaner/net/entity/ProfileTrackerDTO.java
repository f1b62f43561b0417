/*
 * Serializable holder for one tracker's settings and state. It carries identifiers, a display
 * name, colour, frame, sound profile, update intervals, images, alarms, silensTime entries, phone
 * book, notification settings and contract-related values. Identity is the trackerId alone: equals
 * and hashCode ignore every other field, so hash-based collections treat two instances with the
 * same trackerId as one tracker. clone builds a new instance by hand. It copies the nested item
 * arrays and the notification settings element by element, while image arrays and other object
 * references are shared.
 */
package ru.obbevan.geoplaner.net.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Tracker DTO
 *
 */
public class ProfileTrackerDTO implements Serializable {

	/**
	 * Fixed value that Java serialization uses to match serialized forms with this class. Changing
	 * it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 195441522740284495L;

	private Long trackerId;
	private Long deviceId;
	private String name;
	private ProfileTrackerColor color;
	private TrackerSoundProfile soundProfile;
	private Integer heartsCount;
	private Boolean pedometerState; 
	private TrackerModel model;
	private ProfileTrackerFrame frame;
	/**
	 * The alarms, silensTime and phoneBook arrays get per-element copies in clone, unlike the
	 * image arrays below, which are shared.
	 */
	private AlarmItem[] alarms;
	private SilensTimeItem[] silensTime;
	private Long updateInterval;
	private Long gpsUpdateInterval;
	private byte[] image64x64;
	private byte[] image256x256;
	private byte[] imageOriginal;
    private Date lastImageUpdated;
    private String mobilePhoneNumber;
    private Integer batteryLevel;
    private Integer stepsCount;
    private TrackerStatus status;
    /** Настройки уведомлений по браслету */
    private ProfileTrackerNotificationsSettings notificationsSettings;
    /** Телефонная книга*/
    private PhoneBookItem[] phoneBook;
    /** Состояние набора №SOS */
    private Boolean dialingState;
    private Long trackerPrintNum;
    
	private Long		isppContractId;
	private BigDecimal	isppContractBalance;
	private String		isppChildName;
	private String		isppGroupName;
	private String		isppLastLocStatus;
	
	private String 		trackerStudies;
	
	private Long 		trackerUID;
	
    public void setTrackerPrintNum(Long trackerPrintNum) {
		this.trackerPrintNum = trackerPrintNum;
	}
	public Long getTrackerPrintNum() {
		return trackerPrintNum;
	}
	public Long getTrackerId() {
		return trackerId;
	}
	public void setTrackerId(Long trackerId) {
		this.trackerId = trackerId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
	public ProfileTrackerColor getColor() {
		return color;
	}
	public void setColor(ProfileTrackerColor color) {
		this.color = color;
	}
	public TrackerSoundProfile getSoundProfile() {
		return soundProfile;
	}
	public void setSoundProfile(TrackerSoundProfile soundProfile) {
		this.soundProfile = soundProfile;
	}
	public Boolean getPedometerState() {
		return pedometerState;
	}
	public void setPedometerState(Boolean pedometerState) {
		this.pedometerState = pedometerState;
	}
	public Integer getHeartsCount() {
		return heartsCount;
	}
	public void setHeartsCount(Integer heartsCount) {
		this.heartsCount = heartsCount;
	}
	public TrackerModel getModel() {
		return model;
	}
	public void setModel(TrackerModel model) {
		this.model = model;
	}
	public AlarmItem[] getAlarms() {
		return alarms;
	}
	public void setAlarms(AlarmItem[] alarms) {
		this.alarms = alarms;
	}
	public SilensTimeItem[] getSilensTime() {
		return silensTime;
	}
	public void setSilensTime(SilensTimeItem[] silensTime) {
		this.silensTime = silensTime;
	}
	public Long getUpdateInterval() {
		return updateInterval;
	}
	public void setUpdateInterval(Long updateInterval) {
		this.updateInterval = updateInterval;
	}
	public Long getGpsUpdateInterval() {
		return gpsUpdateInterval;
	}
	public void setGpsUpdateInterval(Long gpsUpdateInterval) {
		this.gpsUpdateInterval = gpsUpdateInterval;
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
	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}
	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}
	public ProfileTrackerFrame getFrame() {
		return frame;
	}
	public void setFrame(ProfileTrackerFrame frame) {
		this.frame = frame;
	}
	public TrackerStatus getStatus() {
		return status;
	}
	public void setStatus(TrackerStatus status) {
		this.status = status;
	}
	public Integer getBatteryLevel() {
		return batteryLevel;
	}
	public void setBatteryLevel(Integer batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
	public Integer getStepsCount() {
		return stepsCount;
	}
	public void setStepsCount(Integer stepsCount) {
		this.stepsCount = stepsCount;
	}
	public ProfileTrackerNotificationsSettings getNotificationsSettings() {
		return notificationsSettings;
	}
	public void setNotificationsSettings(
			ProfileTrackerNotificationsSettings notificationsSettings) {
		this.notificationsSettings = notificationsSettings;
	}
	public Boolean getDialingState() {
		return dialingState;
	}
	public void setDialingState(Boolean dialingState) {
		this.dialingState = dialingState;
	}
	public String getTrackerStudies() {
		return trackerStudies;
	}
	public void setTrackerStudies(String trackerStudies) {
		this.trackerStudies = trackerStudies;
	}
	public Long getIsppContractId() {
		return isppContractId;
	}
	public void setIsppContractId(Long isppContractId) {
		this.isppContractId = isppContractId;
	}
	public BigDecimal getIsppContractBalance() {
		return isppContractBalance;
	}
	public void setIsppContractBalance(BigDecimal isppContractBalance) {
		this.isppContractBalance = isppContractBalance;
	}
	public String getIsppChildName() {
		return isppChildName;
	}
	public void setIsppChildName(String isppChildName) {
		this.isppChildName = isppChildName;
	}
	public String getIsppGroupName() {
		return isppGroupName;
	}
	public void setIsppGroupName(String isppGroupName) {
		this.isppGroupName = isppGroupName;
	}
	public String getIsppLastLocStatus() {
		return isppLastLocStatus;
	}
	public void setIsppLastLocStatus(String isppLastLocStatus) {
		this.isppLastLocStatus = isppLastLocStatus;
	}
	public Long getTrackerUID() {
		return trackerUID;
	}
	public void setTrackerUID(Long trackerUID) {
		this.trackerUID = trackerUID;
	}
	/**
	 * Summarises a subset of fields for logging. isppLastLocStatus appears under the label
	 * lastLocStatus, and arrays, images and the other contract values are left out.
	 */
	@Override
	public String toString() {
	      
		return "ProfileTrackerDTO [trackerPrintNum=" + trackerPrintNum 
				+ " trackerId=" + trackerId + ", name=" + name + ", deviceId=" + deviceId + ", color=" 
				+ color + ", gpsUpdateInterval=" + gpsUpdateInterval + ", soundProfile=" + soundProfile
				+ ", heartsCount=" + heartsCount + ", pedometerState=" + pedometerState 
				+ ", model=" + model + ", lastLocStatus=" + isppLastLocStatus + "]";
	}
	
    /**
     * Builds the copy field by field instead of through Object.clone, so the class needs no
     * Cloneable marker and only the fields assigned here carry over. dialingState, trackerStudies,
     * trackerUID and the ispp fields stay null in the result. Image arrays, the Date and other
     * object references are shared with the source, so mutating a shared array or Date shows
     * through both instances.
     */
    @Override
    public ProfileTrackerDTO clone() {
    	ProfileTrackerDTO res = new ProfileTrackerDTO();
    	res.trackerId = trackerId;
    	res.name = name;
    	res.deviceId = deviceId;
    	res.color = color;
    	res.updateInterval = updateInterval;
    	res.color = color;
    	res.gpsUpdateInterval = gpsUpdateInterval;
    	res.image64x64 = image64x64;
    	res.image256x256 = image256x256;
    	res.imageOriginal = imageOriginal;
    	res.lastImageUpdated = lastImageUpdated;
    	res.mobilePhoneNumber = mobilePhoneNumber;
    	res.soundProfile = soundProfile;
    	res.heartsCount = heartsCount;
    	res.pedometerState = pedometerState;
    	res.model = model;
    	res.batteryLevel = batteryLevel;
    	res.stepsCount = stepsCount;
    	res.frame = frame;
    	res.status = status;
    	res.trackerPrintNum = trackerPrintNum;
    	
    	// Copies the phone book into a new array of the same length, cloning each non-null entry
    	// and keeping null slots null. For example, [a, null, b] becomes [a', null, b'], and a
    	// null array stays null. alarms and silensTime below follow the same pattern.
    	if (phoneBook != null) {  
    		res.phoneBook = new PhoneBookItem[phoneBook.length];
    		for(int i = 0; i < phoneBook.length; i++)
    			if ( phoneBook[i] == null)
    				res.phoneBook[i] = null;
    			else
    				res.phoneBook[i] = phoneBook[i].clone();  	
    	}
    	else
    		res.phoneBook = null;
    	
    	if (alarms != null) {  
    		res.alarms = new AlarmItem[alarms.length];
    		for(int i = 0; i < alarms.length; i++)
    			if ( alarms[i] == null)
    				res.alarms[i] = null;
    			else
    				res.alarms[i] = alarms[i].clone();  	
    	}
    	else
    		res.alarms = null;
    	
    	if (silensTime != null) {
    		res.silensTime = new SilensTimeItem[silensTime.length];
    		for(int i = 0; i < silensTime.length; i++)
    			if ( silensTime[i] == null)
    				res.silensTime[i] = null;
    			else
    				res.silensTime[i] = silensTime[i].clone();
    	}
    	else
    		res.silensTime = null;
    	
    	// The settings get their own copy through clone, so toggling the flag on the copy leaves
    	// the source untouched.
    	if (notificationsSettings == null) 
			res.notificationsSettings = null;
		else
			res.notificationsSettings = notificationsSettings.clone();
      
    	return res;
    }
	public PhoneBookItem[] getPhoneBook() {
		return phoneBook;
	}
	public void setPhoneBook(PhoneBookItem[] phoneBook) {
		this.phoneBook = phoneBook;
	}
	/**
	 * Hashes trackerId only, to stay consistent with equals. An id of 5 gives 31 * 1 + 5 = 36, and
	 * a null id gives 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((trackerId == null) ? 0 : trackerId.hashCode());
		return result;
	}
	/**
	 * Two instances are equal when they have exactly the same runtime class, so subclasses never
	 * match, and their trackerId values are equal or both null. All other fields are ignored, so a
	 * tracker with a changed name still equals its older copy.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProfileTrackerDTO other = (ProfileTrackerDTO) obj;
		if (trackerId == null) {
			if (other.trackerId != null)
				return false;
		} else if (!trackerId.equals(other.trackerId))
			return false;
		return true;
	}

}
