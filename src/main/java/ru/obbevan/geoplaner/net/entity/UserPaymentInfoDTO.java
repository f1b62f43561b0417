/*
 * Mutable summary of a user's payments: balance, telematics total, subscription amount, stop and
 * charge dates, plus per-tracker rows and recurrent payments. Values are floats, so sums can carry
 * rounding error.
 */
package ru.obbevan.geoplaner.net.entity;

import java.util.Date;
import java.util.List;

public class UserPaymentInfoDTO {
	private float userBalance;

	private float telematicSumm;

	/**
	 * No initializer, so this stays null until set; the list is stored and returned by reference.
	 */
	private List<TrackersPayInfoDTO> trackersPayInfoDTOS;

	private float profileSubscribeAmount;

	/**
	 * Both Date fields are shared references, not copies.
	 */
	private Date subscribeStopTimestamp;

	private Date dateOfCharge;

	/**
	 * Also null until set, unlike the pre-filled lists in WalkRuleDTO.
	 */
	private List<RecurrentPaymentsDTO> recurrentPaymentsDTOS;

	public float getUserBalance() {
		return userBalance;
	}

	public void setUserBalance(float userBalance) {
		this.userBalance = userBalance;
	}

	public List<TrackersPayInfoDTO> getTrackersPayInfoDTOS() {
		return trackersPayInfoDTOS;
	}

	public void setTrackersPayInfoDTOS(List<TrackersPayInfoDTO> trackersPayInfoDTOS) {
		this.trackersPayInfoDTOS = trackersPayInfoDTOS;
	}

	public float getProfileSubscribeAmount() {
		return profileSubscribeAmount;
	}

	public void setProfileSubscribeAmount(float profileSubscribeAmount) {
		this.profileSubscribeAmount = profileSubscribeAmount;
	}

	public Date getSubscribeStopTimestamp() {
		return subscribeStopTimestamp;
	}

	public void setSubscribeStopTimestamp(Date subscribeStopTimestamp) {
		this.subscribeStopTimestamp = subscribeStopTimestamp;
	}

	public float getTelematicSumm() {
		return telematicSumm;
	}

	public void setTelematicSumm(float telematicSumm) {
		this.telematicSumm = telematicSumm;
	}

	public Date getDateOfCharge() {
		return dateOfCharge;
	}

	public void setDateOfCharge(Date dateOfCharge) {
		this.dateOfCharge = dateOfCharge;
	}

	public List<RecurrentPaymentsDTO> getRecurrentPaymentsDTOS() {
		return recurrentPaymentsDTOS;
	}

	public void setRecurrentPaymentsDTOS(List<RecurrentPaymentsDTO> recurrentPaymentsDTOS) {
		this.recurrentPaymentsDTOS = recurrentPaymentsDTOS;
	}
}
