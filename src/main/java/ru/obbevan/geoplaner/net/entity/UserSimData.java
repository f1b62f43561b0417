/*
 * Holds the SIM owner's identity, passport and address data as plain mutable properties with no
 * validation or derived values. Each of the nineteen fields has one getter that returns the stored
 * reference and one setter that overwrites it, so whoever fills the object decides what every
 * value looks like.
 */
package ru.obbevan.geoplaner.net.entity;

import java.util.Date;

/**
 * Passport data of the SIM card owner. divisionCode null means it is still missing.
 */
public class UserSimData {

	/**
	 * Every field is a reference type, so each one starts as null until its setter runs; readers
	 * have to allow null for any of them.
	 */
	private String lastname;
	private String name;
	/**
	 * Patronymic.
	 */
	private String surname;
	/**
	 * Date is mutable and is stored and returned without a copy, so changing the returned object
	 * changes this record too; dateOfGetPassport behaves the same way.
	 */
	private Date dateOfBirth;
	private String placeOfBirth;
	private String grajdanstvo;
	/**
	 * The passport series and number are Strings rather than numbers, so leading zeros and spacing
	 * are kept exactly as given.
	 */
	private String passSerialNumber;
	private String passNumber;
	private String divisionCode;
	private Date dateOfGetPassport;
	private String whoGavePassport;
	private String gender;
	private String docName;
	private String settlement;
	private String street;
	/**
	 * House, block and apartment numbers are Strings, so values that contain letters or slashes
	 * fit as they are.
	 */
	private String houseNum;
	private String houseBlockNum;
	private String apartmentNum;
	/**
	 * A boxed Long, so an id that was never set reads null rather than 0.
	 */
	private Long userId;

	public String getLastname() {
		return lastname;
	}
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	public Date getDateOfBirth() {
		return dateOfBirth;
	}
	/**
	 * The caller's Date instance is kept as is, so a later change to it also shows up here.
	 */
	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}
	public String getPlaceOfBirth() {
		return placeOfBirth;
	}
	public void setPlaceOfBirth(String placeOfBirth) {
		this.placeOfBirth = placeOfBirth;
	}
	public String getGrajdanstvo() {
		return grajdanstvo;
	}
	public void setGrajdanstvo(String grajdanstvo) {
		this.grajdanstvo = grajdanstvo;
	}
	public String getPassSerialNumber() {
		return passSerialNumber;
	}
	public void setPassSerialNumber(String passSerialNumber) {
		this.passSerialNumber = passSerialNumber;
	}
	public String getPassNumber() {
		return passNumber;
	}
	public void setPassNumber(String passNumber) {
		this.passNumber = passNumber;
	}
	public String getDivisionCode() {
		return divisionCode;
	}
	public void setDivisionCode(String divisionCode) {
		this.divisionCode = divisionCode;
	}
	public Date getDateOfGetPassport() {
		return dateOfGetPassport;
	}
	public void setDateOfGetPassport(Date dateOfGetPassport) {
		this.dateOfGetPassport = dateOfGetPassport;
	}
	public String getWhoGavePassport() {
		return whoGavePassport;
	}
	public void setWhoGavePassport(String whoGavePassport) {
		this.whoGavePassport = whoGavePassport;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getDocName() {
		return docName;
	}
	public void setDocName(String docName) {
		this.docName = docName;
	}
	public String getSettlement() {
		return settlement;
	}
	public void setSettlement(String settlement) {
		this.settlement = settlement;
	}
	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public String getHouseNum() {
		return houseNum;
	}
	public void setHouseNum(String houseNum) {
		this.houseNum = houseNum;
	}
	public String getHouseBlockNum() {
		return houseBlockNum;
	}
	public void setHouseBlockNum(String houseBlockNum) {
		this.houseBlockNum = houseBlockNum;
	}
	public String getApartmentNum() {
		return apartmentNum;
	}
	public void setApartmentNum(String apartmentNum) {
		this.apartmentNum = apartmentNum;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
