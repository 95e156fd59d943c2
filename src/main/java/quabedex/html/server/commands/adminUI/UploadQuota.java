/*
 * Imports quotas from text posted as "filecontent", one quota per line. Each line is tokenized by
 * splitQuotaUpload and, depending on its token count, turned into a QuotaEntity with a name, a
 * current count of 0, a target and up to two optional texts; entries are collected by name. If
 * every line parses, the entries are added through file access and the ShowQuota command is run
 * directly to show the updated list. A line with any other token count produces an error page and
 * stops the import.
 */
package quabedex.html.server.commands.adminUI;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Resources;
import quabedex.base.enums.MSG_TYPE;
import quabedex.base.enums.PAGE;
import quabedex.base.enums.USERRIGHT;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;
import quabedex.interview.quotas.QuotaEntity;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

@Route("uploadquota")
public class UploadQuota extends ServletCommand
{
    /**
     * Filled by checkPermission; used for addQuota and passed on to ShowQuota.
     */
    private LoginID login;

    @Override
    public boolean checkPermission(LoginID login)
    {
        if (login == null)
            return false;
        this.login = login;
        return login.hasRight(USERRIGHT.editsurvey);
    }

    @Override
    public void process(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {

        String survey = req.getParameter("survey");
        // Keeps the upload order; a repeated name replaces the earlier entry while keeping its
        // first position.
        Map<String, QuotaEntity> quotaAdd = new LinkedHashMap<>();
        String error = null;

        String fileContent = req.getParameter("filecontent");
        if (survey != null && fileContent != null)
        {
            for (String line : fileContent.split("\n"))
            {
                QuotaEntity entry;
                Token[] tl = splitQuotaUpload(line);
                // Two tokens mean name and target, three add a description, and four add one more
                // text as the last constructor argument; the second token is always read as the
                // integer target.
                if (tl.length == 2)
                {
                    entry = new QuotaEntity(tl[0].getText(), 0, tl[1].toInt(), "", "");
                    quotaAdd.put(entry.getName(), entry);
                }
                else if (tl.length == 3)
                {
                    entry = new QuotaEntity(tl[0].getText(), 0, tl[1].toInt(), tl[2].getText(), "");
                    quotaAdd.put(entry.getName(), entry);
                }
                else if (tl.length == 4)
                {
                    entry = new QuotaEntity(tl[0].getText(), 0, tl[1].toInt(), tl[2].getText(),
                            tl[3].getText());
                    quotaAdd.put(entry.getName(), entry);
                }
                else if (tl.length == 0)
                {
                    // Lines that yield no tokens, such as blank lines, are skipped.
                    continue;
                }
                else
                {
                    error = Resources.getResourceString("QUOTA_SYNTAX_ERROR");
                    // Breaking here leaves error set, so addQuota is never reached and entries
                    // parsed from earlier lines are discarded as well.
                    server.adminInfoPage(error, resp.getWriter(), PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
                    break;
                }

            }
        }
        // Also reached when survey or filecontent is missing, in which case the map passed on is
        // empty.
        if (error == null)
        {
            // no errors: add quota
            server.getFileAccess().addQuota(login, survey, quotaAdd);

            // switch to QuotaOverview
            ServletCommand showquota = new ShowQuota();
            // init and checkPermission must run before process, because ShowQuota.process reads
            // the login that checkPermission stores; the return value is ignored here.
            showquota.init(server);
            showquota.checkPermission(login);
            showquota.process(req, resp);
        }
    }

    /**
     * Creates a token array for splitting quota file uploads. Makes sure that
     * the minus sign in front of quotas will not be treated as the minus
     * in a nego set.
     */

    private Token[] splitQuotaUpload(String s)
    {
        List<Token> tempList = new LinkedList<>();
        Token[] l = Token.split(s);
        // Records that a minus was seen, so it can be joined to the next token instead of staying
        // a token of its own.
        boolean previousWasMinus = false;
        for (Token t : l)
        {
            if (t.is(Tok.MINUS))
                previousWasMinus = true;
            else
            {
                // put the minus sign back onto the following word
                if (previousWasMinus)
                    tempList.addAll(Arrays.asList(Token.split(String.format("\"-%s\"", t.getText()))));
                else
                    tempList.add(t);
                // Reset after every non-minus token, so a minus only affects the token directly
                // after it; a minus at the end of the line is dropped.
                previousWasMinus = false;
            }
        }

        return tempList.toArray(new Token[0]);
    }

}
