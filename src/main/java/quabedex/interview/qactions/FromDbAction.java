/*
 * Reads a database record using the connection, key and target set up by ToDbAction. perform
 * renders the key and reads through databaseConnection when it is set, otherwise through
 * simpleDatabaseConnection into targetVar when both exist.
 */
package quabedex.interview.qactions;

class FromDbAction extends ToDbAction
{
  FromDbAction(String dbcName, String key)
  {
    this(dbcName, key, null);
  }

  FromDbAction(String dbcName, String key, String targetVarname)
  {
    super(dbcName, key, targetVarname);
    this.myName="fromDB";
  }

  @Override
  public void perform()
  {
    if (this.databaseConnection != null)
    {
      this.databaseConnection.read(this.pKey.toString());
    }
    else if ((this.simpleDatabaseConnection != null)&&(targetVar!=null))
    {
      this.simpleDatabaseConnection.read(this.pKey.toString(), targetVar);
    }
  }

}
