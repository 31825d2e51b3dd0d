/*
 * Extends AbstractResponse with nine plain string fields, each with a matching getter and setter.
 * Setters store the text as given, with no parsing, trimming or validation.
 */
package com.sollanor.business;

public class NidekResponse extends AbstractResponse {
	
	/**
	 * Every field starts null and reads null until its setter runs. Values stay raw text, so any
	 * numeric conversion or range check falls to the code that reads them.
	 */
	private String sph;
	private String cyl;
	private String axe;
	private String add;
	private String prvm;
	private String prva;
	private String ipd;
	private String ocht;
	private String seght;

	public String getSph() {
		return sph;
	}

	public void setSph(String sph) {
		this.sph = sph;
	}

	public String getCyl() {
		return cyl;
	}

	public void setCyl(String cyl) {
		this.cyl = cyl;
	}

	public String getAxe() {
		return axe;
	}

	public void setAxe(String axe) {
		this.axe = axe;
	}

	public String getAdd() {
		return add;
	}

	public void setAdd(String add) {
		this.add = add;
	}

	public String getPrvm() {
		return prvm;
	}

	public void setPrvm(String prvm) {
		this.prvm = prvm;
	}

	public String getPrva() {
		return prva;
	}

	public void setPrva(String prva) {
		this.prva = prva;
	}

	public String getIpd() {
		return ipd;
	}

	public void setIpd(String ipd) {
		this.ipd = ipd;
	}

	public String getOcht() {
		return ocht;
	}

	public void setOcht(String ocht) {
		this.ocht = ocht;
	}

	public String getSeght() {
		return seght;
	}

	public void setSeght(String seght) {
		this.seght = seght;
	}
	
}
