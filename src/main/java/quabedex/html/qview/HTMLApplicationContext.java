/*
 * Supplies the HTML implementations of the application context's factory methods: screens, rows,
 * columns and one view object per question kind. For single, multi, numeric and grid questions,
 * the view class is chosen from the class name that the document's HTMLProperties give for the
 * question's property version, which HTMLTools maps to a type. showFinishedScreen builds the
 * closing page in three steps: it collects named placeholders in a map, fills the current template
 * from that map, then replaces $surveyname before printing. The casts assume that the document's
 * screen properties are HTMLProperties.
 */
package quabedex.html.qview;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.ApplicationContext;
import quabedex.base.NamedObject;
import quabedex.base.QAudioRecorder;
import quabedex.base.QPrintStream;
import quabedex.base.StringList;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.ElementList;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.graphical.HTMLDecisionLab;
import quabedex.html.qview.graphical.HTMLGMultiGridQ;
import quabedex.html.qview.graphical.HTMLGMultiQ;
import quabedex.html.qview.graphical.HTMLGNumQ;
import quabedex.html.qview.graphical.HTMLGSingleGridQ;
import quabedex.html.qview.graphical.HTMLGSingleQ;
import quabedex.html.qview.graphical.HTMLPackagingQ;
import quabedex.html.qview.graphical.HTMLSliderQ;
import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDocument;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.assertions.AssertionResultEntity;
import quabedex.interview.helpers.ForwardEntity;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.questions.MultiGridQ;
import quabedex.interview.questions.MultiQ;
import quabedex.interview.questions.NumQ;
import quabedex.interview.questions.OpenQ;
import quabedex.interview.questions.PasswdQ;
import quabedex.interview.questions.Question;
import quabedex.interview.questions.SingleGridQ;
import quabedex.interview.questions.SingleQ;
import quabedex.interview.questions.TextQ;
import quabedex.interview.questions.UploadQ;
import quabedex.interview.screens.QScreen;
import quabedex.interview.screens.QScreenElement;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.SimpleString;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.TextElement;
import quabedex.tokenizer.tokens.Token;

public class HTMLApplicationContext extends ApplicationContext{

  public HTMLApplicationContext(QPrintStream qps){
    super(qps);
  }

  /**
   * Both screen overloads only forward their arguments to the matching HTMLQScreen constructor.
   */
  @Override
  public QScreen createQScreen(String name, QTemplate qTemplate, Token[] title, Map<String,Question> questionHash, InterviewDocument qc, IResourceAccess mac, QScreenProperties qScreenProperties) throws Exception{
    return new HTMLQScreen(name,qTemplate,title,questionHash,qc,mac,qScreenProperties);
  }

  @Override
  public QScreen createQScreen(Question q, InterviewDocument qc) throws Exception{
    return new HTMLQScreen(q,qc);
  }

  /**
   * Rows and columns receive this context itself in place of the parent screen argument.
   */
  @Override
  public QScreenElement createQColumn(QScreen owner,Token[] tokens,Map<String,Question> questionHash,QScreenProperties props,QScreen parentScreen,ElementList ele){
    return new HTMLQColumn(owner,tokens,questionHash,props,this,ele);
  }

  @Override
  public QScreenElement createQRow(QScreen owner,Token[] tokens,Map<String,Question> questionHash,QScreenProperties props,QScreen parentScreen,ElementList ele){
    return new HTMLQRow(owner,tokens,questionHash,props,this,ele);
  }

  @Override
  public QScreenElement createSingleQView(SingleQ q,QScreenProperties props,InterviewDocument qc){
    // The class choice reads the document's properties, while the props argument is handed to the
    // view unchanged.
    HTMLProperties htmlProps = (HTMLProperties) qc.screenProperties();
    // Only the GRAPHICAL type selects the graphical view; every other type gives the plain
    // HTMLSingleQ.
    return HTMLTools.getSingleQType(htmlProps.singleQClass(q.getPropertyVersion())) == HTMLTools.SingleQType.GRAPHICAL ? new HTMLGSingleQ(q,props) : new HTMLSingleQ(q,props,qc);
  }

  @Override
  public QScreenElement createMultiQView(MultiQ q,QScreenProperties props,InterviewDocument qc){
    HTMLProperties htmlProps = (HTMLProperties) qc.screenProperties();
    HTMLTools.MultiQType multiQType = HTMLTools.getMultiQType(htmlProps.multiQClass(q.getPropertyVersion()));
    HTMLQView mview;
    // The default label comes first but only matches when no case fits, so any type other than
    // PACKAGING, DECISIONLAB or GRAPHICAL yields HTMLMultiQ.
    switch(multiQType){
      default:
        mview = new HTMLMultiQ(q,props,qc);
        break;
      case PACKAGING:
        mview = new HTMLPackagingQ(q,props,qc);
        break;
      case DECISIONLAB:
        mview = new HTMLDecisionLab(q,props,qc);
        break;
      case GRAPHICAL:
        mview = new HTMLGMultiQ(q,props,qc);
        break;
    }
    return mview;
  }

  @Override
  public QScreenElement createOpenQView(OpenQ q,QScreenProperties props){
    return new HTMLOpenQ(q,props);
  }

  @Override
  public QScreenElement createTextQView(TextQ q,QScreenProperties props){
    return new HTMLTextQ(q,props);
  }

  @Override
  public QScreenElement createNumQView(NumQ q,QScreenProperties props,InterviewDocument qc){
    HTMLProperties htmlProps = (HTMLProperties) qc.screenProperties();
    HTMLNumQ nview;
    HTMLTools.NumQType nqt = HTMLTools.getNumQType(htmlProps.numQClass(q.getPropertyVersion()));
    // Types other than SLIDER and GNUMQ fall through to the plain HTMLNumQ.
    switch(nqt){
      default:
        nview = new HTMLNumQ(q,props);
        break;
      case SLIDER:
        nview = new HTMLSliderQ(q,props);
        break;
      case GNUMQ:
        nview = new HTMLGNumQ(q,props);
        break;
    }
    return nview;

  }

  @Override
  public QScreenElement createSingleGridQView(SingleGridQ q,QScreenProperties props,InterviewDocument qc){
    HTMLProperties htmlProps = (HTMLProperties) qc.screenProperties();
    // Grid views follow the same rule: GRAPHICAL gives the graphical class, anything else the
    // plain one.
    return HTMLTools.getSingleGridQType(htmlProps.singleGridQClass(q.getPropertyVersion())) == HTMLTools.SingleGridQType.GRAPHICAL ? new HTMLGSingleGridQ(q,props,qc) : new HTMLSingleGridQ(q,props,qc);
  }

  @Override
  public QScreenElement createMultiGridQView(MultiGridQ q,QScreenProperties props,InterviewDocument qc){
    HTMLProperties htmlProps = (HTMLProperties) qc.screenProperties();
    return HTMLTools.getMultiGridQType(htmlProps.multiGridQClass(q.getPropertyVersion())) == HTMLTools.MultiGridQType.GRAPHICAL ? new HTMLGMultiGridQ(q,props,qc) : new HTMLMultiGridQ(q,props,qc);
  }

  @Override
  public QScreenElement createPasswdQView(PasswdQ q,QScreenProperties props){
    return new HTMLPasswdQ(q,props);
  }

  @Override
  public QScreenElement createUploadQView(UploadQ q,QScreenProperties props){
    return new HTMLUploadQ(q,props);
  }

  @Override
  public QAudioRecorder createAudioRecorder(InterviewDocument qc){
    return new QAudioRecorder(qc);
  }

  @Override
  public void showFinishedScreen(PrintWriter out,InterviewDocument qc,AssertionResult ass,ValueHolder v) throws Exception{
    String surveyname = qc.getSurveyName();
    // A missing finished.msg resource leaves an empty text entity, so the page still renders
    // without a message.
    StringList textres = qc.getRessourceAccess().getTextResource(surveyname,"finished.msg");
    TextEntity endstr = qc.getTextEntities().createTextEntity("_finishedmsg",(textres != null ? textres.toString() : ""));
    // initVar must run before toString so that variables inside the message are resolved against
    // this document.
    endstr.initVar(qc);
    String endmsg = endstr.toString();
    // Inside the Android host the page calls window.Android.finished() if the page exposes that
    // object.
    if(ConfigStuff.isAndroid())
      endmsg +=
          "\r\n<script type=\"text/javascript\">\r\n" +
              "  if(window.Android != undefined){\r\n" +
              "    window.Android.finished();\r\n" +
              "  }\r\n" +
              "</script>\r\n";
    String errortext = "";
    // All assertion messages, for every owner, are joined with <br> into one string; a null result
    // or a null list leaves it empty.
    if(ass != null){
      List<AssertionResultEntity> hl = ass.getEntityList(Assertion.OWNER_ALL,null);
      if(hl != null){
        for(AssertionResultEntity are : hl){
          if(!errortext.isEmpty())
            errortext += "<br>";
          errortext += are.msg;
        }
      }
    }
    // The screen is built only to reach the HTML properties, their current version and template.
    HTMLQScreen f = new HTMLQScreen(null,qc);
    HTMLProperties props = (HTMLProperties) f.getProperties();
    int version = props.getCurrentVersion();
    HTMLTemplate template = props.template();
    // template zusammenstellen
    // falls noetig
    HashMap<String,DataEntity> datahash = new HashMap<>();
    // Fills the placeholders @tt1 to @tt20 from the variables template1 to template20.
    if(qc.templatesOnFinish()){
      for(int i = 1;i <= 20;i++){
        TextElement tv = (TextElement) qc.getVariable("template"+i);
        addTo(datahash,new DataEntity("@tt"+i,tv.getText()));
      }
    }

    ForwardEntity fe = qc.getValidForwardEntity();
    if(fe != null && !fe.href().isEmpty())
      addTo(datahash,new DataEntity("@forward","<meta http-equiv='refresh' content='"+fe.getDelay()+"; url="+fe.href()+"'>"));

    // Errortext
    if(StringTools.notNullOrEmpty(errortext)){
      // @error and its @end_error companion enter the map only when there is an error text.
      errortext = HTMLTools.htmlSurroundWith(HTMLTools.HTMLTag.DIV,errortext,HTMLTools.CSSClass.QERROR);
      addTo(datahash,new DataEntity("@error",errortext));
      addTo(datahash,new DataEntity("@end_error",""));
    }
    StringList sl = new StringList();
    // The hidden field carries the string form of v as qfinishcode.
    sl.add("<input type='hidden' name='qfinishcode' value='"+v+"'>");
    sl.add(endmsg);
    if(fe != null)
      sl.add(fe.text());
    addTo(datahash,new DataEntity("@input",sl.toString()));
    addTo(datahash,new DataEntity("@dummy",""));
    addTo(datahash,new DataEntity("@surveyname",surveyname));
    // The back button is a separate form that posts action revive with the current screen, survey
    // name and encrypted lfd.
    if(qc.backbuttonOnFinish()){
      StringBuilder bbtn = new StringBuilder(500);
      //@formatter:off
      bbtn.append("<form action=\"SurveyServlet\" enctype=\"multipart/form-data\" method=\"POST\" name=\"test\" novalidate>")
         .append("<input type=\"hidden\" name=\"action\" value=\"revive\">")
         .append("<input type=\"hidden\" name=\"atscreen\" value=\"").append(qc.getCurrentScreen()).append("\">")
         .append("<input type=\"hidden\" name=\"survey\" value=\"").append(surveyname).append("\">")
         .append("<input type=\"hidden\" name=\"lfd\" value=\"").append(qc.getEncryptedLfd()).append("\">");
      //@formatter:on
      // button einsetzen oder schalter
      String tmp = "<input type=submit value=\"" + props.backButtonText(version) + "\" id=\"backbutton\">";
      String s2 = props.backButtonSrc(version);
      // A non-empty backButtonSrc replaces the default submit button entirely.
      tmp = StringTools.notNullOrEmpty(s2) ? s2 : tmp;
      bbtn.append(tmp).append("</form>");
      addTo(datahash,new DataEntity("@back",bbtn.toString()));
      addTo(datahash,new DataEntity("@end_back",""));
    }
    // Placeholders are filled first; $surveyname is then replaced in the resulting lines before
    // they are printed.
    StringList sl1 = template.getStringList(datahash);
    HashMap<String,NamedObject> hash = new HashMap<>();
    hash.put("$surveyname",new NamedObject("$surveyname",new SimpleString(null,surveyname)));
    sl1.replace(hash).print(out);
  }

  /**
   * Entries are keyed by entity name, so a later entry with the same name replaces an earlier one.
   */
  private void addTo(Map<String,DataEntity> hash,DataEntity entity){
    hash.put(entity.getName(),entity);
  }

  @Override
  public void toErrResponse(PrintWriter out,InterviewDocument qc,String s){
    // Without a document the message is written raw; otherwise the document formats and sends it.
    if(qc == null)
      out.write(s);
    else
      qc.sendError(out,s);
  }

  @Override
  public boolean html(){
    return true;
  }
}
