/*
 * Holds one medicine order for display, converting the text order status into one of five int
 * constants on the way in.
 */
package com.evrovan.zhongyibang.models;

public class MedicinePurchaseModel {

	/**
	 * The values run from 0 to 4, with refunded at 3 and received at 4, so their numeric order
	 * differs from the order in which setOrderStatus tests the texts.
	 */
	public static final int TCMMedicineUnPaid = 0;
	public static final int TCMMedicineHaveOrder = 1;
	public static final int TCMMedicineSending = 2;
	public static final int TCMMedicineMoneyReturned = 3;
	public static final int TCMMedicineRecieved = 4;

	private String orderId;
	private String doctorName;
	private String uid;
	private String userType;
	private String orderDateTime;
	private String orderPrice;
	/**
	 * Holds one of the five constants; it is 0, which equals TCMMedicineUnPaid, until
	 * setOrderStatus is called.
	 */
	private int orderStatus;

	public String getDoctorName() {
		return doctorName;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getOrderDateTime() {
		return orderDateTime;
	}

	public void setOrderDateTime(String orderDateTime) {
		this.orderDateTime = orderDateTime;
	}

	public String getOrderPrice() {
		return orderPrice;
	}

	public void setOrderPrice(String orderPrice) {
		this.orderPrice = orderPrice;
	}

    public int getOrderStatus() {
        return orderStatus;
    }

    // Any status not listed here is treated as refunded
    public void setOrderStatus(String orderStatus) {
        if (orderStatus.equals("UNPAY")) {
            this.orderStatus = TCMMedicineUnPaid;
        } else if (orderStatus.equals("ALPAY")) {
            this.orderStatus = TCMMedicineHaveOrder;
        } else if (orderStatus.equals("TRANSPORT")) {
            this.orderStatus = TCMMedicineSending;
        } else if (orderStatus.equals("COMPLETED")) {
            this.orderStatus = TCMMedicineRecieved;
        } else {
            this.orderStatus = TCMMedicineMoneyReturned;
        }
    }

}
