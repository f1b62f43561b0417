package ru.obbevan.geoplaner.net.entity;

/**
 * One row of the payment history, all as display text: operation ("Пополнение" or "Списание"),
 * date "dd/MM/yyyy hh:mm", sum (a "-" hides it) and the balance after it.
 */
public class HistoryViewDTO {

	private String operationFormat;
	private String operationDate;
	/**
	 * Display text only: a "-" means the sum is hidden, so do not parse it as a number.
	 */
	private String operationSumm;
	private String operationBalance;

	public String getOperationFormat() {
		return operationFormat;
	}
	public String getOperationDate() {
		return operationDate;
	}
	public String getOperationSumm() {
		return operationSumm;
	}
	public String getOperationBalance() {
		return operationBalance;
	}
}
