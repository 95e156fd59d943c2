package quabedex.base.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * all possible userrights; {@link #getInstance(USERROLE)} maps a user role to its rights
 */
public enum USERRIGHT
{
	/**
	 * import, create (i.e. clone), export, delete ?
	 */
	createsurvey,
	/**
	 * includes backups
	 */
	exportdata,
	/**
	 * server status data etc..
	 */
	viewserverstatus,
	/**
	 * gebe accesskey zur quotenbearbeitung frei
	 */
	editquota,
	/**
	 * gebe accesskey zur reportfunktion frei
	 */
	viewreporting,
	/**
	 * gebe accesskey zum anzeigen aller fragebogen frei
	 */
	viewallsurveys,
	/**
	 * gehe accesskey zur userfunktion frei
	 */
	editusers,
	/**
	 * gebe accesskey zum editieren manueller variablenlisten( pre/inc) frei
	 */
	editdatasets,
	/**
	 * gehe accesskey zum editieren eines fragebogens frei
	 */
	editsurvey,

	/**
	 * Only the full, reduced and translator roles get this right.
	 */
	translate,
	// gehe accesskey zur lizenz funktion frei
	license,
	// enable tab for handling online interviews
	usecapi;

	/**
	 * Always returns a new mutable set. A null role, or a role with no case here, gives an empty
	 * set.
	 */
	public static Set<USERRIGHT> getInstance(USERROLE userrole)
	{
		Set<USERRIGHT> rights = new HashSet<>();
		if (userrole == null)
			return rights;

		switch (userrole)
		{
			// Uses values(), so rights added to this enum later are granted automatically.
			case full:
				rights.addAll(Arrays.asList(values()));
				break;

			// Also built from values(), so any new right goes to reduced users unless it is
			// removed here.
			case reduced:
				rights.addAll(Arrays.asList(values()));
				rights.remove(USERRIGHT.viewallsurveys);
				rights.remove(USERRIGHT.license);
				break;

			// Each rep_* role adds to viewreporting the rights named in its suffix.
			case rep:
				rights.add(USERRIGHT.viewreporting);
				break;

			case rep_data:
				rights.add(USERRIGHT.viewreporting);
				rights.add(USERRIGHT.editdatasets);
				break;

			case rep_quota:
				rights.add(USERRIGHT.viewreporting);
				rights.add(USERRIGHT.editquota);
				break;

			case rep_export:
				rights.add(USERRIGHT.viewreporting);
				rights.add(USERRIGHT.exportdata);
				break;

			case rep_data_quota:
				rights.add(USERRIGHT.viewreporting);
				rights.add(USERRIGHT.editdatasets);
				rights.add(USERRIGHT.editquota);
				break;

			case rep_export_data:
				rights.add(USERRIGHT.viewreporting);
				rights.add(USERRIGHT.exportdata);
				rights.add(USERRIGHT.editdatasets);
				break;

			case rep_export_quota:
				rights.add(USERRIGHT.viewreporting);
				rights.add(USERRIGHT.exportdata);
				rights.add(USERRIGHT.editquota);
				break;

			case rep_export_data_quota:
				rights.add(USERRIGHT.editdatasets);
				rights.add(USERRIGHT.editquota);
				rights.add(USERRIGHT.exportdata);
				rights.add(USERRIGHT.viewreporting);
				break;

			// Interviewers get only usecapi, not viewreporting.
			case interviewer:
				rights.add(USERRIGHT.usecapi);
				break;

			case translator:
				rights.add(USERRIGHT.translate);
				break;

			default:
				break;
		}
		return rights;
	}

	@Override
	public String toString()
	{
		return name();
	}
}
