package com.alvavel.oaclient.bean.crm;

/**
 * A product line of an order.
 */
public class OrderProduct {
	private long id;
	private Product product;
	private double realSum;

	public long getId() {
		return id;
	}

	public Product getProduct() {
		return product;
	}

	public double getRealSum() {
		return realSum;
	}
}
