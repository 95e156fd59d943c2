package de.jalvivan.q.usage.model;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Invoice POJO
 * @NOTE: Invoice has a 1:N relation to entries, cascade on delete
 * @NOTE: N:1 relation to company, no delete on company delete
 * @NOTE: has a transient property for displaying the juristdictional season
 */
@Entity
public class Invoice {

	/**
	 * The item's invoice field owns the foreign key, so each item added here must also reference
	 * this invoice.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "invoice")
	private List<InvoiceItem> invoiceItems = new LinkedList<InvoiceItem>();

	@Id
	private String id;

	@JoinColumn(nullable = false, name = "company_id")
	@ManyToOne(cascade = CascadeType.PERSIST)
	private Company company;

	@Temporal(TemporalType.TIMESTAMP)
	private Date date;

	private String mode;

	@Transient
	private int season;

	public Invoice() {
	}

	public Invoice(String invoiceId, Company company, Date date) {
		this.id = invoiceId;
		this.date = date;
		this.company = company;
		// The company must not be null. Its accounting mode is copied once here, so later changes
		// to the company's mode do not reach this invoice.
		this.setMode(company.getAccMode());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company c) {
		this.company = c;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getFreeUnits() {
		long freeUnits = 0;
		for (InvoiceItem item : this.invoiceItems) {
			freeUnits += item.getFreeUnits();
		}
		return freeUnits;
	}

	public ACC_MODE getMode() {
		// The mode is stored as the enum constant's name. A null mode, as left by the no-argument
		// constructor, or a renamed constant makes valueOf throw.
		return ACC_MODE.valueOf(mode);
	}

	public void setMode(ACC_MODE mode) {
		this.mode = mode.name();
	}

	public List<InvoiceItem> getInvoiceItems() {
		return invoiceItems;
	}

	public void setInvoiceItems(List<InvoiceItem> invoiceItems) {
		this.invoiceItems = invoiceItems;
	}

	public int getSeason() {
		return season;
	}

	/**
	 * Computes the transient season from the company's license start
	 * and the invoice date.
	 */
	public void setSeason() {
		// With no company, the season keeps its previous value.
		if (this.company == null) return;

		// Get company's license start date
		Date licensBegin = this.company.getLicenseBegin();

		// Validate license start
		if(null == licensBegin) {
			// Set juristdictional season to 0, if no license start date given
			this.season = 0;
			return;
		}

		// Create saisonal time interval -> numSeason
		Calendar licensCalendar = Calendar.getInstance();
		licensCalendar.setTime(licensBegin);
		int startYear = licensCalendar.get(Calendar.YEAR);

		// get difference between licensCalendar start and invoice date
		long diff = this.date.getTime() - licensCalendar.getTimeInMillis();

		// number of whole years in the difference, counted from 1970
		Calendar delta = Calendar.getInstance();
		delta.setTimeInMillis(diff);
		// The difference is read as a date after 1970, which yields whole years elapsed. For
		// example, a license beginning March 2015 and an invoice in June 2017 give 1972, so the
		// season is 2017. An invoice in February 2017 gives 2016. The invoice date must be set.
		int diffYears = delta.get(Calendar.YEAR) - 1970;

		this.season = startYear + diffYears;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Invoice)) return false;
		Invoice tmp = (Invoice)obj;
		// Equality is by the assigned id, which must not be null on either side.
		return (tmp.getId().equals(this.id));
	}

}
