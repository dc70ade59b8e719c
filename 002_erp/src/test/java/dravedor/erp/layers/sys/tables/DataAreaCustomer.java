/*
 * Each setter passes the value through the base class's doFormat_String or doFormat_Decimal
 * together with the field name and stores what that returns, so a getter gives the formatted
 * value, which need not be the argument as passed.
 */
package dravedor.erp.layers.sys.tables;

import dravedor.erp.gotmodel.table.DravedorRecord;

import java.math.BigDecimal;

/**
 * 测试用表DataAreaCustomer的记录类（字段AccountNum、Name、Balance）
 */
public class DataAreaCustomer extends DravedorRecord {

	private static final long serialVersionUID = 1L;

	private String accountNum;

	private String name;

	private BigDecimal balance;

	public String getAccountNum() {
		return accountNum;
	}

	public void setAccountNum(String accountNum) {
		this.accountNum = doFormat_String("AccountNum", accountNum);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = doFormat_String("Name", name);
	}

	public BigDecimal getBalance() {
		return balance;
	}

	public void setBalance(BigDecimal balance) {
		this.balance = doFormat_Decimal("Balance", balance);
	}
}
