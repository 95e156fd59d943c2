/*
 * InvoiceItem is a JPA entity holding one survey's usage on one invoice. Its constructor copies
 * the survey's accounting state, open duration and open cases into persisted fields. freeUnits
 * starts at 0 and is set separately. Invoice.getFreeUnits adds up this value over its items.
 */
package de.jalvivan.q.usage.model;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

/**
 * InvoiceItem POJO
 * @NOTE IS HAS A COMPOSE RELATION TO INVOICE. REMOVE ON DELETE
 * @NOTE IS HAS A REVERSE 1:M RELATION TO SURVEY. NO DELETE ON SURVEY DELETE
 * @NOTE HAS TRANSIENT PROPERTIES FOR DISPLAY
 */
@Entity
public class InvoiceItem {

	@ManyToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(nullable = false, name = "invoice_id")
	private Invoice invoice;

	@ManyToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(nullable = false, name = "survey_id")
	private Survey survey;

	private long numMinutes;
	private long numCases;
	/**
	 * Holds the enum constant's name; getState turns it back with valueOf, which throws if the
	 * field is still null or holds an unknown name.
	 */
	private String state;
	private long freeUnits;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Transient fields are not stored and must be filled by the caller after loading.
	 */
	@Transient
	private String surveyname;

	@Transient
	private String url;

	public InvoiceItem() {
	}

	/**
	 * s must be non-null because it is dereferenced at once; i is stored as given.
	 */
	public InvoiceItem(Survey s, Invoice i) {
		this.survey = s;
		this.invoice = i;
		this.setState(s.getAccState());
		this.numMinutes = s.getOpenDuration();
		this.numCases = s.getOpenCases(ACC_STATE.SETTLED);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ACC_STATE getState() {
		return ACC_STATE.valueOf(state);
	}

	public void setState(ACC_STATE state) {
		this.state = state.name();
	}

	public long getNumCases() {
		return numCases;
	}

	public void setNumCases(long numCases) {
		this.numCases = numCases;
	}

	public long getNumMinutes() {
		return numMinutes;
	}

	public void setNumMinutes(long numMinutes) {
		this.numMinutes = numMinutes;
	}

	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}

	public Invoice getInvoice() {
		return invoice;
	}

	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getFreeUnits() {
		return freeUnits;
	}

	public void setFreeUnits(long freeUnits) {
		this.freeUnits = freeUnits;
	}

	public String getSurveyname() {
		return surveyname;
	}

	public void setSurveyname(String name) {
		this.surveyname = name;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof InvoiceItem)) return false;
		InvoiceItem tmp = (InvoiceItem)obj;
		// Compares ids only, so two unsaved items, both with id 0, count as equal.
		return (tmp.getId() == this.id);
	}

}
