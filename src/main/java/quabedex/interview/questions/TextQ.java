/*
 * Builds a display-only question that owns no variable and only carries an optional screen text
 * entity named after the question with "_st" appended. clear, setLanguage and setLabelOrder
 * intentionally do nothing, and the report definition is marked as type "text".
 */
package quabedex.interview.questions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.json.reporting.JQuestion;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.textentities.TextEntity;

public class TextQ extends Question {

    protected TextEntity screenText;

    public TextQ(QTemplate template) {
        super(template);

        ApplicationContext applicationContext = interview.getApplicationContext();

        if (template.screenText() != null) {
            screenText = interview.getTextEntities().createTextEntity(getName() + "_st", template.screenText());
        }

        view = applicationContext.createTextQView(this, template.getScreenProperties());
    }

    @Override
    public JQuestion getReportDefinition() {
        JQuestion reportDefinition = super.getReportDefinition();
        reportDefinition.setType("text");
        return reportDefinition;
    }
    
    public TextEntity screenText() {
        return screenText;
    }

    /**
     * Hands screenText to the shared add helper, which collects the question-specific text
     * entities.
     */
    @Override
    List<TextEntity> getQuestionSpecificTextEntities() {
        LinkedList<TextEntity> entities = new LinkedList<TextEntity>();
        add(screenText, entities);
        return entities;
    }

    @Override
    public void clear() {

    }

    @Override
    public void setLanguage(QTemplate template, ApplicationContext applicationContext) {

    }

    @Override
    public void setLabelOrder(String orderdef, ApplicationContext applicationContext) {

    }
}
