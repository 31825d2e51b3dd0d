/*
 * Response holding one XML text beside the inherited fields.
 */
package com.sollanor.business;

public class XmlResponse extends AbstractResponse {
	private String xml;

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

}
