/*
 * Sends an HTTP request and loads the JSON reply into the interview. init reads url="..." and
 * data="..." assignments from the definition tokens into text entities. perform renders them,
 * writes the URL-encoded data when present, reads the whole response as UTF-8 and hands it to the
 * interview document's JSON parser.
 */
package quabedex.interview.qactions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.InterviewTextEntities;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

class HttpRequestAction implements IQAction
{
  private InterviewDocument vs;
  private Token[] tokens;
  private TextEntity url;
  private TextEntity data;
     
  HttpRequestAction(Token[] tokens)
  {
    this.tokens=tokens;
  }
  
  @Override
  public void perform()
  {
    // Send data
    StringBuilder sb=new StringBuilder();
    try
    {
      String myUrl=this.url.toString();
      
      URL url = new URL(myUrl);
      URLConnection conn = url.openConnection();
      OutputStreamWriter wr = null;
      BufferedReader rd = null;
      try
      {
      // Enabling output makes the connection send a request body; for HTTP URLs the standard
      // URLConnection then uses POST instead of GET.
      if(this.data!=null)
      {
        String mydata=data.toString();
        conn.setDoOutput(true);
        wr = new OutputStreamWriter(conn.getOutputStream(),Charset.forName("UTF-8"));
        mydata=URLEncoder.encode(mydata,"UTF-8");
        wr.write(mydata);
        wr.flush();
      }
      // Get the response
      rd = new BufferedReader(new InputStreamReader(conn.getInputStream(),Charset.forName("UTF-8")));
      // Lines are joined with "\n" only between them, so a two-line reply "a","b" becomes "a\nb"
      // without a trailing newline.
      String ls="";
      String line;
      while ((line = rd.readLine()) != null) 
      {
          sb.append(ls).append(line);
          ls="\n";
      }
      }
      finally
      {
        // The nested finally blocks close the reader even when closing the writer throws.
        try
        {
          if(wr!=null)
          {
            wr.close();
          }
        }
        finally
        {
          if(rd!=null)
          {
            rd.close();
          }
        }
      }
      // Exceptions from connecting, reading or parsing are caught below and dropped, so a failed
      // request ends the action without any report.
      this.vs.parseJsonString(sb.toString());
    }
    catch(Exception e)
    {}
  }

  @Override
  public void init(InterviewDocument v)
  {
    if(this.tokens==null)
    {
      return;
    }
    this.vs=v;
    InterviewTextEntities tes=v.getTextEntities();
    for(Token t:tokens)
    {
      Token tl[]=t.toArray();
      // Only entries of exactly three tokens shaped name = "quoted text" are used, others are
      // skipped, and names match case-insensitively.
      if((tl.length!=3)||!tl[1].isAssign()||!tl[2].isQuote())
      {
        continue;
      }
      String name=tl[0].getText().toLowerCase();
      switch(name)
      {
        case "url":
          this.url=tes.createTextEntity(null, tl[2].getText());
          this.url.initVar(v);
          break;
        case "data":
          this.data=tes.createTextEntity(null, tl[2].getText());
          this.data.initVar(v);
          break;  
      }
    }
    // Tokens are released after parsing, so a second init call returns early.
    this.tokens=null;
  }
  
}
