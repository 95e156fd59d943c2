/*
 * Implements setText. init splits the tokens at type 7 into a target expression, a value text and
 * an optional pattern. perform assigns the value to the target variable, cut down to the pattern's
 * first capturing group when a pattern is given. When the variable is a CATI address variable,
 * perform also writes the address field.
 */
package quabedex.base.qactions;

import de.jalvivan.q.webcati.APIAccess;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.Resources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IQAction;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class SetTextAction implements IQAction {

   private TextEntity pattern, val;
   private final Token[] defTokens;
   private final InterviewDocument interview;
   private Variable var;

   SetTextAction(Token[] defTokens, InterviewDocument interview) {
      this.defTokens = defTokens;
      this.interview = interview;
   }

   @Override
   public void init(InterviewDocument qs) {
      ApplicationContext app = qs.getApplicationContext();
      // The parts are used in order: part 0 is parsed as the variable, part 1 is the value and an
      // optional part 2 is the pattern.
      List listTokens = Token.split(defTokens, 7, 3);
      // Die Liste sollte mindestens 2 Elemente enthalten,
      // sonst fehlt ein Komma...
      if (listTokens.size() < 2) {
         app.syntaxErrorOnDebug("setText: " + Resources.texts.get("ERR_SC_MISS_PARAM"));
      } else {
         Token[] token0 = (Token[]) listTokens.get(0);
         Token[] token1 = (Token[]) listTokens.get(1);
         // A value made of more than one token is not taken, so val stays null; perform then does
         // nothing and debug mode reports the command.
         if (token1.length == 1) { // Konstanter Text
            val = new QTextList("", token1[0].getText(), qs);
            val.initVar(qs);
         }// if (token1.length == 1)
         if (listTokens.size() == 3) {
            token1 = (Token[]) listTokens.get(2);
            // Only the first token of the pattern part is used.
            pattern = new QTextList("", token1[0].getText(), qs);
            pattern.initVar(qs);
         }// if (listTokens.size() == 3)
         var = ComputeParser.parse(token0, qs);
         // Ungültige Variable oder fehlende Parameter...
         if (qs.getApplicationContext().debug()) {
            if (var == null || val == null || listTokens.size() == 3 && pattern == null) {
               qs.getApplicationContext().syntaxErrorOnDebug("invalid setText command " + Token.getString(defTokens));
            }
         }
      }// listTokens.size() >= 2
   }// init

   @Override
   public void perform() {
      if (var == null || val == null) {
         return;
      }
      String value = val.toString();
      if (pattern != null) {
         String pt = pattern.toString();
         try {
            Pattern p = Pattern.compile(pt);
            Matcher m = p.matcher(value);
            // Example: value ID-4711 with pattern -(\d+) gives 4711. When nothing matches, or the
            // pattern has bad syntax or no group, the catch logs a warning and the unchanged value
            // is stored.
            if (m.find()) {
               value = m.group(1);
            } else {
               throw new Exception();
            }
         } catch (Exception ex) {
            interview.writeLog(LOGLEVEL.WARNING, String.format("setText(): Couldn't match %s in %s", pt, value));
         }
      }
      var.setText(value);
      if (var instanceof NamedVariable) {
         NamedVariable nvar = (NamedVariable) var;
         if (nvar.isCatiAddressVar()) {
            // The first 13 characters of the variable name are dropped to get the field name, and
            // the field receives a fresh evaluation of val.
            String varName = nvar.getName().substring(13);
            APIAccess.setAddressField(interview, varName, val.toString());
         }// if (nvar.isCatiAddressVar())
      }// if (var instanceof NamedVariable)
   }
}// SetTextAction
