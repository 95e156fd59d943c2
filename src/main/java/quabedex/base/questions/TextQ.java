/*
 * Models a display-only question: it holds an optional screen text entity named question_st,
 * creates its view and reports type text, but has no variable. Language setup, filter variables
 * and clear do nothing.
 */
package quabedex.base.questions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.QTemplate;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.textentries.TextEntity;

public class TextQ extends Question 
{

	protected TextEntity screenText;

	public TextQ(QTemplate template)
	{
		super(template);

		final ApplicationContext aplCtx = interview.getApplicationContext();

		if (template.screenText() != null)
		{
			this.screenText = interview.createTextEntity(getName() + "_st",  template.screenText());
		}

		view = aplCtx.createTextQView(this, template.getScreenProperties());
	}
	
	
	@Override
	public JQuestion getReportDefinition()
	{
		JQuestion question = super.getReportDefinition();
		question.setType("text");
		return question;
	}
	
	@Override
	public void init_show(SCREENRENDERREASON screenrenderreason) throws Exception
	{
		super.init_show(screenrenderreason);
	}

	public TextEntity screenText()
	{
		return screenText;
	}

	/**
	 * Contributes only the screen text to the question's text entities.
	 */
	@Override
	List<TextEntity> getQuestionSpecificTextEntities()
	{
		LinkedList<TextEntity> textEntities = new LinkedList<>();
		add(this.screenText, textEntities);
		return textEntities;
	}

	@Override
	public void setLanguage(QTemplate template, ApplicationContext applicationContext)
	{
	}

	@Override
	protected void addVarFlt(List<FltVarEntity> result)
	{
	}

	public void clear()
	{
	}
	


}
