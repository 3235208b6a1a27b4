/*
 * Holds the SOP app's decoded answer as one ReturnSP per SP, each with its number, value and
 * datatype as strings.
 */
package com.velralio.rxop.app.rxspServletSop;

/**
 * The SOP app's answer, decoded from JSON:
 * {"spInfo":[{"number":"1234005","value":"100","datatype":"int"}]}.
 */
public class SPReturnData {

	private ReturnSP[] spInfo;

	public ReturnSP[] getSpInfo() {
		return spInfo;
	}

	public void setSpInfo(ReturnSP[] spInfo) {
		this.spInfo = spInfo;
	}

	public static class ReturnSP {

		/**
		 * Nothing checks these public fields, so datatype may name a type, such as base64, that
		 * SOPResult refuses.
		 */
		public String number;

		public String value;

		public String datatype;

		public String getNumber() {
			return number;
		}

		public String getValue() {
			return value;
		}

		public String getDatatype() {
			return datatype;
		}

	}

}
