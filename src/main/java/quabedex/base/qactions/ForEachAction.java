/*
 * Loops over a list of values and ranges, with the first token naming the counter. init creates
 * that counter with value 0 and registers it in the document, then builds forList. Three tokens
 * whose third is of type 5 are parsed as a variable list by ParserTools. Otherwise the text right
 * of "=" must be a space-separated list of numbers and n:m ranges; each piece is tokenized and
 * parsed separately. perform walks forList in order and sets the counter before each run of the
 * action list.
 */
package quabedex.base.qactions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.ValueHolder;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.CValueNode;
import quabedex.base.variables.computation.ComputeVar;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

class ForEachAction extends SubAction {

    private final TokenConductor tl;
    private List<Variable[]> forList = new LinkedList<>();

    private ComputeVar counter;

    ForEachAction(TokenConductor tl, Token[] actions, InterviewDocument vs, IResourceAccess ressourceAccess) {
        super(actions, vs);
        this.tl = tl;
    }

    @Override
    public void init(final InterviewDocument vs) {
      final ApplicationContext app = vs.getApplicationContext();
        Token[] tokenArray = tl.getTokenArray();
        final String counterS = tokenArray[0].getText();
        final ValueHolder val0 = new ValueHolder(0.0);
        final CValueNode buildRoot = new CValueNode(val0, vs);
        counter = new ComputeVar(counterS, buildRoot, vs);
        vs.checkSyntax(counterS);
        vs.addVariable(counter);

        // When the table form does not apply, the token text is joined back into a string and
        // parsed by hand.
        boolean table = (tokenArray.length==3 && tokenArray[2].getType() == 5 ); 
        if (table) {
            Token[] tabTok = { tokenArray[2] };
            forList = ParserTools.parseVarList(tabTok, vs);
        } else {
            String parseSt = Token.getString(tokenArray);
            String[] sc = parseSt.split("=");
            if (sc.length != 2) {
                app.syntaxErrorOnDebug(String.format("Bad syntax: foreach(%s)", parseSt));
                return;
            }
            String tl = sc[1].trim().replaceAll("\\s*:\\s*", ":"); // 1:4 1 4:9 is valid
            // Only whitespace, digits and n:m ranges are allowed, so a minus sign, a variable name
            // or a dangling colon such as "1:" is rejected.
            if (!tl.matches("(\\s|\\d+:\\d+|\\d)+")) {
                app.syntaxErrorOnDebug(String.format("Bad syntax: foreach(%s)", tl));
                return;
            }
            List<Token[]> lt = new LinkedList<>();
            String[] sTok = tl.split("\\s");
           
            for (String tok : sTok) {
                try{
                    // Each piece, such as "5:7", gets its own token array; a piece that fails to
                    // tokenize is reported and dropped, and the remaining pieces are kept.
                    lt.add(new TokenConductor(tok, null).getTokenArray());
                }
                catch(Exception e){
                    app.syntaxErrorOnDebug(String.format("Bad syntax: foreach(%s)", tl));
                }                
            }
            forList = ParserTools.parseVarList(lt,vs);           
        }
            
        // Called only after the counter is registered, so the counter is already known to the
        // document when the sub-actions are initialised; the early returns above skip this call.
        super.init(vs);

    }

    @Override
    public void perform() {
        for(Variable[] l : forList){
            // An entry with one variable sets the counter once. An entry with two variables, such
            // as bounds 5 and 7, runs the actions for 5, 6 and 7. Entries of any other length are
            // skipped.
            if(l.length==1){
                counter.setValue(l[0].getValue());
                actionList.perform();
            }
            else{
                if(l.length==2){
                    // Both bounds are read once before the inner loop and truncated to int; when
                    // the first bound exceeds the second, the actions do not run.
                    int f = (int) l[0].getValue().val;
                    int t = (int) l[1].getValue().val;
                    for(int i=f;i<=t;i++){
                        counter.setValue(new ValueHolder(i));
                        actionList.perform();
                    }                    
                }
            }
            
        }

    }

}
