package com.belraria.luna.message;

/**
 * Stand-in for the message bus's message (the bus host does not exist on these machines):
 * a method name, a category and a payload.
 */
public class SimpleMessage<T> {
	private String method;
	private String category;
	private T payload;

	public SimpleMessage() {
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setPayload(T payload) {
		this.payload = payload;
	}

	public T getPayload() {
		return payload;
	}
}
