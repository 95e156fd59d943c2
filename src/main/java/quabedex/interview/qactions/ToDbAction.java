/*
 * Writes a record, keyed by a text entity, to a named database connection. init builds the key,
 * then looks up a full DatabaseConnection and a SimpleDatabaseConnection under the same name; for
 * the simple kind it also resolves the target variable. perform writes through whichever
 * connection was found, and the full one takes precedence.
 */
package quabedex.interview.qactions;

import quabedex.base.filesystem.ConfigFile;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.DatabaseConnection;
import quabedex.interview.helpers.SimpleDatabaseConnection;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.NamedVariable;

/**
 * Erzeugt Datenbankaufzeichnung
 *
 */
class ToDbAction implements IQAction {

	private final String dbcName;
	private final String key;
	protected String targetVarname;
	private InterviewDocument interview;
	protected TextEntity pKey;
	
	/**
	 * Prefix used in the error messages reported by init.
	 */
	protected String myName = "toDB";

	protected DatabaseConnection databaseConnection = null;
	protected SimpleDatabaseConnection simpleDatabaseConnection = null;
	protected NamedVariable targetVar = null;

	ToDbAction(String dbcName, String key, String targetVarname) {
		this.dbcName = dbcName;
		this.key = key;
		this.targetVarname = targetVarname;
	}

	/**
	 * Leaves targetVarname null, which is enough when dbcName names a full DatabaseConnection that
	 * needs no target variable.
	 */
	ToDbAction(String dbcName, String key) {
		this(dbcName, key, null);
	}

	@Override
	public void perform() {
		// If both connections exist, only the full one is written. The simple one is used only
		// when targetVar was also resolved.
		if (databaseConnection != null) {
			databaseConnection.write(pKey.toString());
		} else if (simpleDatabaseConnection != null && targetVar != null) {
			simpleDatabaseConnection.write(pKey.toString(), targetVar);
		}
	}

	@Override
	public void init(InterviewDocument interview) {
		this.interview = interview;
		ConfigFile cf = ConfigFile.INSTANCE;
		// A missing jdbcDriver setting only produces a debug warning, and init continues.
		if (!cf.hasValue("jdbcDriver")) {
			interview.getApplicationContext().warningOnDebug("There is no jdbc driver configured!");
		}
		pKey = QTextList.create(null, key, this.interview);
		pKey.initVar(this.interview);

		databaseConnection = interview.getDatabaseConnection(dbcName);
		simpleDatabaseConnection = interview.getSimpleDatabaseConnection(dbcName);
		// When neither connection is found, init reports it and returns before resolving
		// targetVar, so perform writes nothing.
		if (databaseConnection == null && simpleDatabaseConnection == null) {
			interview.getApplicationContext().syntaxErrorOnDebug(String.format("%s: Unknown (Simple)DatabaseConnection %s", myName, dbcName));
			return;
		}
		if (simpleDatabaseConnection != null) {
			targetVar = interview.getVariable(targetVarname);
			if (targetVar == null) {
				interview.getApplicationContext().syntaxErrorOnDebug(String.format("%s: Unknown variable %s", myName, targetVarname));
			}
		}
	}
}
