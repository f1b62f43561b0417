package ru.obbevan.geoplaner.net.entity;

import java.math.BigDecimal;

/**
 * An active recurrent payment: amount in rubles, masked card number and the order id used to
 * cancel it.
 */
public class RecurrentPaymentsDTO {

	/**
	 * Amount in rubles as a BigDecimal, so fractions of a ruble stay exact.
	 */
	private BigDecimal amount;
	private String pan;
	private Long orderId;

	public BigDecimal getAmount() {
		return amount;
	}
	public String getPan() {
		return pan;
	}
	public Long getOrderId() {
		return orderId;
	}
}
