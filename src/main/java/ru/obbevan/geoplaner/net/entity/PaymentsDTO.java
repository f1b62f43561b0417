package ru.obbevan.geoplaner.net.entity;

import java.math.BigDecimal;

/**
 * A payment: sent without id to get an order id, then sent again with the acquiring result.
 * The boolean getters are named getX so that Kotlin sees the properties reccurent and success.
 */
public class PaymentsDTO {

	private Long userId;
	/**
	 * BigDecimal keeps the amount exact. Gson writes it as a number from its string form, so
	 * 150.00 stays 150.00.
	 */
	private BigDecimal amount;
	/**
	 * Spelled reccurent to match the JSON key that Gson writes from the field name. Respelling it
	 * changes the request.
	 */
	private boolean reccurent;
	private Long id;
	private Long paymentId;
	private boolean success;
	private Long rebillId;
	private String terminalKey;

	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public boolean getReccurent() {
		return reccurent;
	}
	public void setReccurent(boolean reccurent) {
		this.reccurent = reccurent;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getPaymentId() {
		return paymentId;
	}
	public void setPaymentId(Long paymentId) {
		this.paymentId = paymentId;
	}
	public boolean getSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public Long getRebillId() {
		return rebillId;
	}
	public void setRebillId(Long rebillId) {
		this.rebillId = rebillId;
	}
	public String getTerminalKey() {
		return terminalKey;
	}
	public void setTerminalKey(String terminalKey) {
		this.terminalKey = terminalKey;
	}
}
