/*
 * Holds a request for the SOP app: the function to run and the SPs it applies to, each an SP
 * number with a value; both getters return null until the setters have been called.
 */
package com.velralio.rxop.app.rxspServletSop;

/**
 * The request that is sent to the SOP app as JSON:
 * {"function":"read","sps":[{"number":"1234005","value":""}]}.
 */
public class SPData {

	private String function;

	private SP[] sps;

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public SP[] getSps() {
		return sps;
	}

	public void setSps(SP[] sps) {
		this.sps = sps;
	}

	public static class SP {

		private String number;

		private String value;

		public SP(String number, String value) {
			this.number = number;
			this.value = value;
		}

		public String getNumber() {
			return number;
		}

		public String getValue() {
			return value;
		}

	}

}
