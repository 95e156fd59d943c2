/*
 * Builds the list of property names that apply to the running configuration and license. getAll
 * reads ConfigStuff flags and the server's license and adds one version name per enabled feature.
 * isVersionProperty separates these conditional names from ones added unconditionally.
 */
package quabedex.base.enums;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.configurations.ConfigStuff;
import quabedex.html.server.SurveyServer;

public enum QPROPERTY
{
	androidversion,
	capiversion,
	cativersion,
	localversion,
	serverversion,
	demoversion,
	fullversion,
	licensedversion,
	htmlversion,
	jsonversion;

	public static boolean isVersionProperty(QPROPERTY qprop)
	{
		if (qprop == null)
			return false;

		switch (qprop)
		{
			case androidversion:
			case capiversion:
			case cativersion:
			case localversion:
			case serverversion:
			case demoversion:
			case fullversion:
			case licensedversion:
			case htmlversion:
			case jsonversion:
				return true;

			default:
				return false;
		}
	}

	/**
	 * return all properties that apply to the current configuration and license
	 */
	public static List<String> getAll(SurveyServer server)
	{
		List<String> list = new LinkedList<>();
		// standard qc properties
		for (QPROPERTY qprop : values())
		{
			// Only constants not listed in isVersionProperty are added here; every version name is
			// added below, each under its own condition.
			if (!isVersionProperty(qprop))
				list.add(qprop.name());
		}

		if (ConfigStuff.isAndroid())
			list.add(androidversion.name());
		if (ConfigStuff.isCapi())
			list.add(capiversion.name());
		if (ConfigStuff.isWebCati())
			list.add(cativersion.name());
		if (ConfigStuff.isLocalVersion())
			list.add(localversion.name());
		if (ConfigStuff.isServerVersion())
			list.add(serverversion.name());

		list.add((server.getLicense().isLicensed() ? licensedversion : demoversion).name());
		// Outside license mode, licensedversion is swapped for fullversion. A licensed server then
		// lists fullversion, while an unlicensed one keeps demoversion alongside fullversion.
		if (!ConfigStuff.isLicenseMode())
		{
			list.remove(licensedversion.name());
			list.add(fullversion.name());
		}

		if (ConfigStuff.isHtmlVersion())
			list.add(htmlversion.name());
		if (ConfigStuff.isJsonVersion())
			list.add(jsonversion.name());

		return list;

	}
}
