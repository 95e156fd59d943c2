package quabedex.base.variables.named;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.ValueHolder;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

/**
 * die liste abspeichern ermöglicht eine verkettung der knoten und erleichtert einiges. nur das exportieren in bau-files wird ein
 * wenig komplizierter.
 */
public class SubstitutionNode
{
    /**
     * One entry of a SubstitutionList: label value, text and filter, plus an optional json text.
     */
    private SubstitutionNode next;
    private SubstitutionList parent;
    private ConditionNode condition;
    private TextEntity text;
    private int value;
    private TextEntity json;

    /**
     * erzeugt einen konditionierten neuen text.<br>
     * Labels müssen im text immer eindeutig sein!
     *
     * @param str
     * @param labels
     * @param text
     * @param cond
     * @param json
     * @param idoc
     */
    public SubstitutionNode( final SubstitutionList str,
                              final int labels,
                              final String text,
                              final Token[] cond,
                              final String json,
                              final InterviewDocument idoc )
    {
        parent = str;
        condition = new ConditionNode( cond );
        // The entity name is the parent name plus _sn_ plus the label, so labels must differ
        // within a group to keep names distinct.
        this.text = idoc.createTextEntity( parent.name + "_sn_" + labels, text );
        value = labels;
        if( json != null )
        {
            this.json = idoc.createTextEntity( "json." + parent.name + "_sn_" + labels, json );
            // The json text stays non-translatable, because setTranslatable only touches the node
            // text.
            this.json.setToLrs( false );
        } // json
    } // Substitutionsnode

    public void initCondition( final InterviewDocument idoc )
    {
        // Without a condition definition, the error is reported only in debug mode and init is
        // skipped.
        if( this.condition.getDefString() == null )
        {
            idoc.getApplicationContext().syntaxErrorOnDebug( String.format( "%s.%d missing condition", this.parent.name, this.value ) );
            return;
        } // no condition available

        condition.init( idoc );
    } // init condition

    public SubstitutionList getParent()
    {
        return parent;
    }


    public String getText()
    {
        // A false filter returns null, which lets callers skip the node.
        return condition.fltValue() ? text.toString() : null;
    }


    public ConditionNode getFlt()
    {
        return condition;
    }


    public SubstitutionNode getNext()
    {
        return next;
    }

    public void setNext( final SubstitutionNode next )
    {
        this.next = next;
    }

    public void setTranslatable( final boolean translatable )
    {
        if( this.text != null ){
            this.text.setToLrs( translatable );
        } // else nothing
    } // setTranslatable

    public TextEntity getNodeText()
    {
        return this.text;
    }

    public int getValue()
    {
        return this.value;
    } // getValue

    public boolean hasValueBetween( final ValueHolder lb, final ValueHolder ub )
    {
        // Bounds of different state never match. With both bounds missing, a node matches when its
        // filter is false. Otherwise the value and the filter must both hold.
        if( lb.state != ub.state )
        {
            return false;
        } // else nothing
        if( lb.isMissing() )
        {
            if( !this.condition.fltValue() )
            {
                return true;
            } // not true
        } // missing
        else if( this.value >= lb.val && this.value <= ub.val && this.condition.fltValue() )
        {
            return true;
        } // else if

        return false;
    } // hasValueBetween

    public String getDataString()
    {
        return this.condition.fltValue() ? Variable.floatToDataFormat.format( this.value ) : "";
    } // getDataString

    public boolean hasNext()
    {
        return this.next != null;
    } // hasNext

    public boolean hasValue( final int val )
    {
        return this.value == val && this.condition.fltValue();
    } // hasValue

    /**
     * 7 gives 1, 10 gives 2 and 150 gives 3. Zero and negative values give 1.
     */
    public int getColLen()
    {
        // anzahl der ziffern; 0 belegt eine stelle
        return this.value > 0 ? (int)Math.log10( this.value ) + 1 : 1;
    } // getColLen

    public String createGESSScript()
    {
        // The text is written regardless of the filter.
        return this.value + " \"" + ParserTools.removeInvalidChars( this.text.toString() ) + "\"";
    } // createGESSScript

    /**
     * returns the json subnode.
     *
     * @param usingSub
     */
    public String json( final boolean usingSub )
    {
        String ret = "";

        if( this.json == null )
        {
            return ret;
        } // json

        // usingSub picks the definition string instead of the rendered text. null becomes "".
        ret = ( usingSub ? this.json.getDefString() : this.json.toString() );

        return ( ret ) != null ? ret : "";
    } // json
} // SubstitutionNode
