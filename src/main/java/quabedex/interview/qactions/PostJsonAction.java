/*
 * Sends an HTTP request to a URL built from the action's tokens and passes the response body to
 * the interview to parse as JSON. init turns the first and third tokens into text entities bound
 * to the interview, and it must run before perform. perform renders both entities to strings only
 * when it runs, so variables inside them are read at that moment.
 */
package quabedex.interview.qactions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

class PostJsonAction implements IQAction
{
	private Token[] tokens;
	private TextEntity url;
	private TextEntity data;
	private InterviewDocument interview;

	PostJsonAction(Token[] tArr)
	{
		tokens = tArr;
	}

	@Override
	public void perform()
	{
		HttpURLConnection connection = null;
		DataOutputStream dos = null;
		BufferedReader rd = null;

		try
		{
			URL u = new URL(url.toString());
			connection = (HttpURLConnection) u.openConnection();
			// With a body, the request is sent as a UTF-8 JSON POST; without one, the connection
			// keeps HttpURLConnection's default GET.
			if (data != null)
			{
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=utf8");

				connection.setUseCaches(false);
				connection.setDoOutput(true);

				byte[] databytes = data.toString().getBytes("UTF-8");
				// The length is the count of encoded bytes, not characters, so "é" counts as 2.
				connection.setRequestProperty("Content-Length", Integer.toString(databytes.length));

				dos = new DataOutputStream(connection.getOutputStream());
				dos.write(databytes, 0, databytes.length);
				dos.close();
			}

			rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));
			StringBuilder response = new StringBuilder();
			String line;
			// The separator starts empty, so lines are joined with no leading or trailing newline:
			// lines "a" and "b" give "a\nb".
			String nl = "";
			while ((line = rd.readLine()) != null)
			{
				response.append(nl).append(line);
				nl = "\n";
			}

			interview.parseJsonString(response.toString());
		}
		catch (Exception e)
		{
			// Any failure is only printed; the interview is not updated and perform returns
			// normally.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (dos != null) dos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				if (rd != null) rd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

	}

	@Override
	public void init(InterviewDocument interview)
	{
		if (tokens == null) return;

		this.interview = interview;
		url = interview.getTextEntities().createTextEntity(null, tokens[0].getText());
		url.initVar(this.interview);

		data = this.interview.getTextEntities().createTextEntity(null, tokens[2].getText());
		data.initVar(this.interview);

		// Dropping the tokens makes any later init call return at once.
		tokens = null;
	}
}
