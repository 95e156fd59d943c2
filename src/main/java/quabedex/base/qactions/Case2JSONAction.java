/*
 * Builds one JSON text from the case data of the interview and stores it in the variable named by
 * the single parameter. init parses that parameter into a variable with ComputeParser. perform
 * does nothing unless the mainframe reports a license. It then collects JSON data entities, first
 * from every exportable named variable of the document and then from the variables each question
 * lists, and serializes the combined list with StringTools. If parsing failed, the JSON is still
 * built but is not stored anywhere.
 */
package quabedex.base.qactions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.Resources;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.StringTools;
import quabedex.base.questions.Question;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * This Action exports case data as json object. 
 *
 */
class Case2JSONAction implements IQAction {

    private Variable var;

    private final Token[] defTokens;
    private final InterviewDocument vs;

    Case2JSONAction(Token[] defTokens, InterviewDocument vs) {
        this.vs = vs;
        this.defTokens = defTokens;
    }

    @Override
    public void init(final InterviewDocument vs) {
        final ApplicationContext app = vs.getApplicationContext();
        // Only exactly one token is accepted; any other count reports a missing parameter and
        // leaves var null.
        if (defTokens.length != 1) {
            app.syntaxErrorOnDebug("case2json: " + Resources.texts.get("ERR_SC_MISS_PARAM"));
            return;
        }

        var = ComputeParser.parse(defTokens, vs);
        if (var == null) {
            app.syntaxErrorOnDebug("invalid case2json Command " + Token.getString(defTokens));
        }

    }

    @Override
    public void perform() {
        if(!vs.mainframe.isLicensed()){
            return;
        }
        final List jsonObjects = new LinkedList<>();
        for (final NamedVariable namedVariable : vs.getVariables()) {
            if (namedVariable.isExportable()) {
                jsonObjects.addAll(namedVariable.getJsonDataEntities());
            }
        }
        // Question variables are added without the isExportable check applied to the document
        // variables above.
        for (final Question question : vs.getQuestions()) {
            final List<NamedVariable> vars = new LinkedList<NamedVariable>();
            question.getVarList(vars);
            for (final NamedVariable namedVariable : vars) {
                jsonObjects.addAll(namedVariable.getJsonDataEntities());
            }
        }
        final String jsonString = StringTools.toJson(jsonObjects);
        if (var != null) {
            var.setText(jsonString);
        }

    }

}
