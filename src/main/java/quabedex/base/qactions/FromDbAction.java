/*
 * Reads a record from the database. It reuses the setup of ToDbAction under the name fromDB and
 * looks the record up by the rendered key.
 */
package quabedex.base.qactions;

class FromDbAction extends ToDbAction {

    FromDbAction(String targetKey, String filterVarcode) {
        this(targetKey, filterVarcode, null);
    }

    FromDbAction(String targetKey, String filterVarcode, String keyColumnName) {
        super(targetKey, filterVarcode, keyColumnName);
        myName = "fromDB";
    }

    @Override
    public void perform() {
        // dbc takes precedence; the other connection sdbc is used only when dbc is null, and it
        // also needs a target variable to read into.
        if(dbc!=null){
        dbc.read(pKey.toString());
        return;
        }
        if (sdbc != null && targetVar != null) {
            sdbc.read(pKey.toString(), targetVar);
        }
    }

}
