/*
 * Renders an upload question and captures its answer. On submit, _captureData looks for a
 * multipart part named after the question plus "f". Without that part it copies the text field
 * named after the question plus "o". With a part it stores the file only if its extension is
 * allowed and then keeps the original file name as the answer; otherwise it clears the answer and
 * deletes the stored upload. _addToForm writes the hidden "o" field, and _addToBody emits the
 * script that registers the size limit, the violation message and the allowed extensions with
 * QDot.fileupload.
 */
package quabedex.html.qview;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.Part;

import quabedex.base.StringList;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.html.RequestUtils;
import quabedex.html.qview.graphical.HTMLGDefault;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.questions.OpenQ;
import quabedex.interview.questions.UploadQ;
import quabedex.interview.screens.QScreenProperties;

class HTMLUploadQ extends HTMLQView
{

 public HTMLUploadQ( OpenQ q,QScreenProperties properties){super(q,(HTMLProperties)properties);}
    
   @Override
   protected void _captureData( RequestParams request , InterviewDocument doc )
   {
   UploadQ q = (UploadQ)question;
   final String qname = question.getName();  
   
   Part file = null;
   try 
   {
   // Any exception from getPart is printed and leaves file null, so control falls back to the
   // hidden text field.
   file = request.getRequest().getRequest().getPart(question.getName()+"f");
   }
   catch (Exception e) {e.printStackTrace();}
   
   if ( file==null )
   {// no file part: take the value of the text field
   String value = request.getValue(question.getName()+"o");
   q.setText(value==null?"":value);
   }
   else
   {
   IResourceAccess raccess = doc.getMainframe().getRessourceAccess();
   String surveyname = doc.getSurveyName();
   String lfd = doc.getLfd();
   String respid = doc.getMainframe().getRespID();
   
   String filename = RequestUtils.getFileName(file);
   
   if ( StringTools.nullOrEmpty(filename) )
   {// no new file: clear the answer if the former upload is missing on the server
   if ( ! q.getText().isEmpty() )
   {
   String file2find = FileTools.getMediaFilename( MEDIA_TYPE.misc, respid, lfd, qname );
   // looking for existent file
   file2find = file2find + FileTools.getExtension( q.getText() );
   if ( ! raccess.hasMediaUpload( surveyname, lfd, file2find ) ) q.clear();// file does not exist
   }  
   }
   else
   {// file
   String extension = FileTools.getExtension( filename );

   boolean typeok = false;
   List<String> extensions = q.getExtensions();
   // Outside that case the extension must equal one of the allowed strings exactly, with the same
   // case.
   if (extensions.isEmpty()) typeok = true; // no restriction
   else
     for (String e: extensions)
     {
     if ( e.equals(extension) )
     {
     typeok = true; 
     break;
     }
     }
   
   boolean uploadok = false;
   
   if ( typeok )
   {
   String filename2 = FileTools.getMediaFilename(MEDIA_TYPE.misc, respid, lfd, qname);
   // add type
   filename2 = filename2 + extension;
   // transfer file to server
   InputStream in = null;
   try
   {
   in = file.getInputStream();
   }
   catch (IOException e) 
   {
   e.printStackTrace();
   }
   
   // The question's maximum file size is passed with the stream, and only a successful capture
   // replaces the answer text.
   uploadok = raccess.captureMediaUpload( in, surveyname, lfd, qname, filename2,q.getMaxfilesize() );
   if ( uploadok )
     q.setText(filename);// keep the original file name with its extension
   }
   
   // This branch handles both a rejected extension and a failed capture, so neither one leaves a
   // stale answer or partly written data behind.
   if (!uploadok ) 
   {
     q.clear();
     raccess.deleteMediaUpload( surveyname, lfd, qname );// try to remove data fragments
   }
   }
   }
   }
   
   @Override
   public void _addToHeader(StringList sl)
   {
   if ( HTMLGDefault.keyboardInputIsActive((HTMLProperties)properties,this.propertyVersion))
   {
     HTMLGDefault.addQtoKeyboardInput( sl, question.getName(), HTMLTools.TYPE_OPENQ, null );
   }
 
   }

   @Override
   protected void _addToForm( StringList sl, boolean first, boolean last,InterviewDocument d)
   {
   super.addTitle(sl, (HTMLProperties)properties);    

    
   if (createInput)
     sl.add("<input type=\"hidden\" name=\"" + question.getName() + "o\" value=\"" + ((OpenQ) question).getText().replaceAll("\"", "&quot;") + "\">");
   }
   
  @Override
  public void _addToBody( InterviewDocument d, StringList sl )
  {
  UploadQ q = (UploadQ)question;
  
  List<String> extensions = q.getExtensions();
  
  String mimetypes = "";
  for (int i = 0; i < extensions.size(); i++)
  {mimetypes = mimetypes.concat(extensions.get(i));
  if ( i+1 < extensions.size() ) mimetypes = mimetypes.concat(",");
  }
  
  sl.add("  <script type='text/javascript'>");

  sl.add("    QDot.fileupload.maxSizes[\""+q.getName()+"\"] = "+ q.getMaxfilesize()+";");
  // Backslashes are escaped before quotes so that the backslashes added for the quotes are not
  // doubled again.
  sl.add("    QDot.fileupload.txtFileViolation[\""+q.getName()+"\"] = \""+q.getFileViolationMsg().getText(false).replace("\\", "\\\\").replace("\"", "\\\"")+"\";");
   
  if ( StringTools.notNullOrEmpty(mimetypes) )
   sl.add("    QDot.fileupload.extensions[\""+q.getName()+"\"] = \""+mimetypes+"\";");

  sl.add("    QDot.fileupload.create(\""+question.getName()+"\");");

  if ( ! createInput )
    // edit mode. add the content of the opentext-input-field, escaped for a JS string literal
    sl.add("    "+this.jsTryCatch("document.test."+question.getName()+"o.value=\""+((OpenQ) question).getText().replace("\\", "\\\\").replace("\"", "\\\"").replace("</", "<\\/")+"\";"));
  
  sl.add("  </script>");
   
  }

}
