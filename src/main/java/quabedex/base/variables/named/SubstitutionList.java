/*
 * Parses a group header's 'labels' and 'insert' lines into a singly linked chain of
 * SubstitutionNode objects plus an optional separate else node, then answers value, text and
 * export queries over that chain. The constructor consumes script lines until it meets one it does
 * not handle, and pushes that line back to the reader. init() must then run once to initialise
 * every node's condition before the query methods evaluate them. Queries walk the chain from root
 * and count only nodes whose condition is currently true. When no node is active and an else node
 * exists, the value, text and maximum queries answer from the else node alone.
 */
package quabedex.base.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.DATATYPE;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.misc.StringTools;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.TextToken;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

/**
 * listen aus substitutionnodes.
 */
public class SubstitutionList extends NamedVariable
{
    /**
     * Holds the label flagged by 'else'. It is kept outside the root chain, so chain walks never
     * see it and each method that needs it checks it separately. A later 'else' label replaces it.
     */
    private SubstitutionNode elseNode;
    /**
     * Only meaningful while root is non-null; addNode sets it together with root.
     */
    private SubstitutionNode tail; // pointer auf dern letzten knoten, um den aufbau zu beschleunigen
    /**
     * Incremented by every addNode call, else nodes included. CSV headers, CSV cells, JSON
     * entities and the default ASCII format all take their column count from it.
     */
    private int size = 0;      // größe wird nur in den konstruktor gesetzt
    /**
     * Guards init() so node conditions are initialised only once.
     */
    private boolean initialised;
    private SubstitutionNode root;
    /**
     * Separator placed between the joined texts in getText, except before the last one; null means
     * ", ".
     */
    private TextEntity split;
    /**
     * Text placed before the last of the joined texts in getText; null means ", ".
     */
    private TextEntity conclusion;

    /**
     * Reads header lines from headerScript while they are 'labels' lines or well-formed 'insert'
     * lines; the first other line is pushed back. Attributes follow their label value, so each
     * node is added only when the next label value or the end of the line is reached. Example:
     * labels = 1 "yes" 2 "no" else adds node 1 when it meets 2, and adds 2 as the else node at the
     * end of the line.
     */
    public SubstitutionList( String varname,
                             IQdotScriptReader headerScript,
                             InterviewDocument idoc )
        throws Exception
    {
        super( varname, idoc );
        type = VARTYPE.GROUP;
        initialised = false;
        root = null;
        Token[] stk;

        boolean dotContinue = true;
        // wird nur nach einem label-wert zurückgesetzt, nicht pro zeile
        boolean elseLabel = false;
        final ApplicationContext aContext = idoc.getApplicationContext();

        while( headerScript.hasMore() )
        {
            dotContinue = true;
            // Each iteration reads one script line into stk. A line with no tokens is skipped
            // without ending the loop.
            stk = headerScript.getTokens().getTokenArray();

            if( stk != null && stk.length > 0 )
            {
                String sLabels;

                // sLabels keeps the lower-cased first token so the 'insert' check below can reuse
                // it.
                if( ( sLabels = stk[0].toLowerCase() ).equals( "labels" ) )
                {
                    dotContinue = true;

                    // The keyword must be followed by '='; otherwise the line ends the header
                    // scan.
                    if( stk[1].getType() == 8 )
                    {
                        // label, text, flt and json collect the attributes of the label value read
                        // most recently. They are flushed to addNode when the next label value
                        // arrives; label stays -1 until the first one is parsed.
                        int label = -1;
                        String text = null;
                        String json = null;
                        Token[] flt = null;
                        int j = 2;
                        final int size = stk.length;

                        while( j < size )
                        {
                            String currentElement = stk[j].getText();

                            if( stk[j].getType() == 3 ) // text
                            {
                                text = currentElement;
                                j++;
                            }
                            else if( stk[j].getType() == 2 &&
                                                    currentElement.equalsIgnoreCase( "flt" ) )
                            {
                                j++;

                                if(
                                        stk[j].getType() == 8 )
                                {
                                    j++;    // skip '=' if exists
                                }

                                // Without a condition token after 'flt', the loop continues
                                // without advancing j, so the same token is examined again by the
                                // other branches.
                                if(
                                        stk[j].getType() != 4 ) // no condition
                                {
                                    if( aContext.debug() ){
                                        aContext.syntaxError( "invalid group flt statement" );
                                    } // else nothing
                                    continue;
                                }

                                // Only the first condition given for a label is kept; later ones
                                // are reported in debug mode and ignored.
                                if( flt != null )
                                {
                                    if( aContext.debug() )
                                    {
                                        aContext.syntaxError( varname + "." + label + ": Overriding flt statements." );
                                    } // else nothing
                                }
                                else
                                {
                                    flt = ((TokenConductor)stk[j]).getTokenArray();
                                } // else if
                                j++;
                            }
                            else if( stk[j].getType() == 4 ) // condition
                            {
                                if( flt != null )
                                {
                                    if( aContext.debug() )
                                    {
                                        aContext.syntaxError( varname + "." + label + ": Overriding flt statements." );
                                    } // else nothing
                                }
                                else
                                {
                                    flt = ((TokenConductor) stk[j]).getTokenArray();
                                } // else if
                                j++;

                            }
                            else if( stk[j].getType() == 2 &&
                                                        currentElement.equals( SCRIPT_COMMAND.json.name() ) )
                            {
                                j++;

                                // Without '=', the json keyword is consumed but no value is taken,
                                // and the next token is read as an ordinary element.
                                if( stk[j].getType() == 8 )
                                {
                                    j++;

                                    json = stk[j].getText();
                                    j++;
                                    try
                                    {
                                        // The json value is parsed as a Map only to validate it.
                                        // The result is discarded, and the raw string is stored
                                        // even when parsing fails.
                                        StringTools.fromJson( json, Map.class );
                                    }
                                    catch( Exception ex )
                                    {
                                        if( aContext.debug() )
                                        {
                                            aContext.warning( varname + "." + label + ": Invalid Json content: " + json );
                                        } // else nothing
                                    } // try-catch
                                }
                                else if( aContext.debug() )
                                {
                                    aContext.warning( varname + "." + label + ": Json attribute missing '='" );
                                } // else nothing
                            }
                            else if( stk[j].getType() == 2 && currentElement.equals( "else" ) )
                            {
                                j++;
                                if( flt != null )
                                {
                                    if( aContext.debug() )
                                    {
                                        aContext.syntaxError( varname + "." + label + ": Overriding flt statements." );
                                    } // else nothing
                                }
                                else
                                {
                                    // An else label gets the constant condition "true" unless a
                                    // condition was already given for it.
                                    flt = new Token[1];
                                    flt[0] = new TextToken( "true" );
                                } // else if
                                if( elseNode != null && aContext.debug() )
                                {
                                    aContext.syntaxError( varname + "." + label + ": Overriding else-label." );
                                } // else nothing

                                // Marks the pending label so addNode stores it as the else node
                                // instead of appending it to the chain.
                                elseLabel = true;
                            }
                            else // label value
                            {
                                if( stk[j].getType() == 10 ) // minus sign
                                {
                                    // The minus sign is skipped and the following token is parsed
                                    // as a positive label, after a debug-mode error.
                                    j++;
                                    currentElement = stk[j].getText();
                                    if( aContext.debug() )
                                    {
                                        aContext.syntaxError( String.format( "group [%s]: Negative labelcodes are not allowed", this.name ) );
                                    } // else nothing
                                } // else if

                                // At j == 2 nothing has been collected yet, so the first label
                                // value only starts a node. Every later label value first flushes
                                // the previous one.
                                if( j > 2 )
                                {
                                    addNode( label, text, flt, elseLabel, json );
                                } // else nothing
                                boolean fails = false;
                                try
                                {
                                    // On a parse failure, label keeps its previous value (-1
                                    // before the first label), and the failure is reported only in
                                    // debug mode.
                                    label = Integer.parseInt( currentElement );
                                }
                                catch( Exception nfe )
                                {
                                    fails = true;
                                } // try-catch
                                if( aContext.debug() )
                                {
                                    if( fails || label < 0 )
                                    {
                                        aContext.syntaxError( String.format( "invalid group definition [%s]", this.name ) );
                                    } // else nothing
                                    // Compares against nodes already in the chain. The label just
                                    // read is added later, so it cannot match itself, and the else
                                    // node is not checked.
                                    if( root != null && hasLabelValue( label ) )
                                    {
                                        aContext.syntaxError( String.format( "duplicate label value %d in group %s", label, this.name ) );
                                    } // else nothing
                                } // else nothing

                                j++;
                                // Reset so the attributes of the previous label do not carry over
                                // to the new one.
                                flt = null;
                                text = "";
                                elseLabel = false;
                                json = null;
                            } // else
                        } // while
                        // letzen knoten einfügen
                        addNode( label, text, flt, elseLabel, json );
                    }
                    else
                    {
                        // A 'labels' line without '=' stops the header scan after reporting its
                        // first token.
                        dotContinue = false;
                        if( aContext.debug() )
                        {
                            aContext.syntaxError( stk[0].getText() );
                        } // else nothing
                    } // else if
                }
                else
                {
                    // Any other first keyword ends the scan unless the 'insert' check below sets
                    // dotContinue again.
                    dotContinue = false;
                } // else
                if( sLabels.equals( "insert" ) )
                {
                    boolean fail;
                    // The assignment inside the condition makes a well-formed insert line keep the
                    // scan going, while a malformed one sets dotContinue to false and ends it. The
                    // accepted form is insert = "separator", one further token, then "conclusion".
                    if( dotContinue = stk.length == 5
                            && stk[1].getType() == 8
                            && stk[2].getType() == 3
                            && stk[3].getType() == 7
                            && stk[4].getType() == 3 )
                    {
                        // The two texts become named text entities, so getText can render them and
                        // setTranslatable can mark them.
                        this.split = idoc.createTextEntity( varname + "_ti_separator", stk[2].getText() );
                        this.conclusion = idoc.createTextEntity( varname + "_ti_conclusion", stk[4].getText() );
                        fail = false;
                    }
                    else
                    {
                        fail = true;
                    } // else if-else-block

                    if( aContext.debug() && fail ){
                        aContext.syntaxError( "Bad syntax 'insert' at group " + this.name );
                    } // else nothing
                } // else nothing
            }
            else
            {
                continue;
            } // else

            // Pushing the line back lets the caller re-read it as the start of the next part of
            // the script.
            if( !dotContinue ){
                headerScript.pushback();
                break;
            } // else nothing
        } // while

        setAsciiFormat( null );
        setScriptCreator( null );
    } // end of substitution list

    /**
     * Initialises each chain node's condition in order, then the else node's, against
     * this.interview. The query methods evaluate those conditions, so this must run before them;
     * repeat calls do nothing.
     */
    @Override
    public void init()
    {
        if( !this.initialised )
        {
            this.initialised = true;
            SubstitutionNode sn = this.root;
            if( sn != null )
            {
                while( sn != null )
                {
                    sn.initCondition( this.interview );
                    sn = sn.getNext();
                } // while
            } // root
            if( this.elseNode != null )
            {
                this.elseNode.initCondition( this.interview );
            } // elseNode
        } // not initialized
    } // init

    /**
     * Routes a completed label. A flagged label replaces the else node; any other is appended
     * after tail, which keeps appending constant-time and keeps the chain in script order.
     */
    private void addNode( final int lab, final String t, final Token[] c, final boolean e, final String json )
    {
        if( e )
        {
            this.elseNode = new SubstitutionNode( this, lab, t, c, json, this.interview );
            this.size++;
        }
        else if( this.root == null ) // root
        {
            this.tail = this.root = new SubstitutionNode( this, lab, t, c, json, this.interview );
            this.size++;
        }
        else // node
        {
            this.tail.setNext( new SubstitutionNode( this, lab, t, c, json, this.interview ) );
            this.tail = this.tail.getNext();
            this.size++;
        } // else if
    } // addNode

    /**
     * summe der werte der knoten, deren 'flt()' wahr ist.
     */
    @Override
    public ValueHolder getValue()
    {
        // When no chain node's condition holds, an existing else node supplies the value instead
        // of the sum.
        if( this.elseNode != null && ( this.root == null || this.getRootNum() == 0 ) )
        {
            return new ValueHolder( this.elseNode.getValue() );
        } // elseNode
        // Example: nodes 1, 2 and 4 with conditions true for 1 and 4 give x = 5. With no true
        // condition and no else node, the result is 0 rather than missing.
        int x = 0;
        SubstitutionNode cur = this.root;
        while( cur != null )
        {
            if( cur.getFlt().fltValue() )
            {
                x += cur.getValue();
            } // condition is true
            cur = cur.getNext();
        } // while

        return new ValueHolder( x );
    }

    /**
     * prüft, ob ein gruppenelement mit wahrem flt den wert 'wert' besitzt.<br>
     * ausserdem wird der missingvalue geprüft.
     * @param wert
     */
    @Override
    public boolean hasValue( ValueHolder wert )
    {
        // An unset holder never matches.
        if( !wert.isSet() ){
            return false;
        } // else nothing
        // The holder's value is truncated to int, so 2.7 is compared as 2.
        final int w = (int) wert.val;

        if( this.elseNode != null && ( this.root == null || this.getRootNum() == 0 ) )
        {
            return this.elseNode.getValue() == w;
        } // elseNode
        SubstitutionNode cur = this.root;
        while( cur != null )
        {
            // A node matches only when its value equals w and its condition is currently true.
            if( cur.hasValue( w ) )
            {
                return true;
            } // if
            cur = cur.getNext();
        } // while
        return false;
    } // hasValue

    @Override
    public boolean hasValueBetween( ValueHolder lb, ValueHolder ub )
    {
        // Each node applies its own rule. For a missing lb, a node matches when its condition is
        // false; otherwise it matches when its value lies within lb..ub and its condition is true.
        // Holders of different state never match.
        if( this.elseNode != null && ( this.root == null || this.getRootNum() == 0 ) )
        {
            return this.elseNode.hasValueBetween( lb, ub );
        } // elseNode
        SubstitutionNode cur = this.root;
        while( cur != null )
        {
            if( cur.hasValueBetween( lb, ub ) )
            {
                return true;
            } // if
            cur = cur.getNext();
        } // while

        return false;
    }

    /**
     * anzahl der knoten, die nicht false liefern.
     */
    public int getRootNum()
    {
        // The else-node fallback checks use this count; 0 means no chain node is active.
        SubstitutionNode cur = this.root;
        int i = 0;
        while( cur != null )
        {
            if( cur.getFlt().fltValue() )
            {
                i++;
            } // if
            cur = cur.getNext();
        } // while
        return i;
    } // getRootNum

    /**
     * wenn getRootNum() 0 ist, aber ein elseb-node existiert, wird dieses als
     * nicht-missing-value betrachtet.
     */
    @Override
    public int getNum()
    {
        int i = 0;
        SubstitutionNode cur = this.root;
        while( cur != null )
        {
            if( cur.getFlt().fltValue() ){
                i++;
            } // if
            cur = cur.getNext();
        } // while
        // Two active nodes give 2. With none active, the result is 1 if an else node exists and 0
        // otherwise.
        return i == 0 && this.elseNode != null ? 1 : i;
    } // getNum

    /**
     * gibt den Text zurück, dessen 'flt' wahr liefert.
     */
    @Override
    public String getText()
    {
        String ret = "";
        // The else node's text is used only when no chain node is active; a null text yields the
        // empty string.
        if( this.elseNode != null && ( this.root == null || this.getRootNum() == 0 ) )
        {
            String t = this.elseNode.getText();
            if( t != null ){
                ret = t;
            } // else nothing

        }
        else
        {
            final List<String> list = new LinkedList<>();
            String tw;
            SubstitutionNode cur = this.root;
            while( cur != null )
            {
                // Nodes whose condition is false return null and are left out of the join.
                tw = cur.getText();
                if( tw != null )
                {
                    list.add( tw );
                }
                cur = cur.getNext();
            } // while

            // u counts the texts still to follow. While two or more follow, split is appended;
            // just before the last text, conclusion is appended; after the last, nothing. Example:
            // texts A, B, C with split ", " and conclusion " and " give "A, B and C", and a single
            // text gets no separator.
            int u = list.size();
            for( final String txt : list )
            {
                u--;
                ret = ret.concat( txt );

                if( u > 1 )
                {
                    if( this.split == null )
                    {
                        ret = ret.concat( ", " );
                    } // no split value defined
                    else
                    {
                        ret = ret.concat( this.split.getText( false, false ) );
                    } // else if
                } // u > 1
                else if( u > 0 )
                {
                    if( this.conclusion == null )
                    {
                        ret = ret.concat( ", " );
                    } // no conclusion value defined
                    else
                    {
                        ret = ret.concat( this.conclusion.getText( false, false ) );
                    } // else if
                } // else
            } // for-loop
        } // else if, rootNum == 0
        return ret;
    } // getText

    /**
     * gibt alle numerischen werte (katcodes, interne labels), TRENNT MIT BLANKS.
     * im gegensatz zu getValue().
     */
    @Override
    public String getValueString()
    {
        SubstitutionNode cur = this.root;
        String ds;
        String ret = "";
        while( cur != null )
        {
            // getDataString is empty for nodes whose condition is false, so those nodes are
            // skipped without leaving a stray blank.
            ds = cur.getDataString();
            if( !ds.isEmpty() )
            {
                if( !ret.isEmpty() ){
                    ret = ret.concat( " " );
                } // double value
                ret = ret.concat( ds );
            } // if
            cur = cur.getNext();
        }
        if( this.elseNode != null )
        {
            // The else node contributes only when no chain node is active, so its value and chain
            // values never appear together.
            ds = this.root == null || this.getRootNum() == 0 ? this.elseNode.getDataString() : "";
            if( !ds.isEmpty() )
            {
                if( !ret.isEmpty() ){
                    ret = ret.concat( " " );
                } // double value
                ret = ret.concat( ds );
            } // if
        } // elseNode

        return ret;
    } // getValueString

    @Override
    @Deprecated
    public int getSize()
    {
        // Counts addNode calls, not active nodes.
        return this.size;
    }

    /**
     * prüft, ob bereits ein gruppenelement 'wert' als wert besitzt.
     *
     * @param wert
     */
    private boolean hasLabelValue( final int wert )
    {
        // Checks every chain node regardless of its condition, since it runs during parsing,
        // before any condition is initialised.
        SubstitutionNode cur = this.root;
        while( cur != null )
        {
            if( cur.getValue() == wert ) // no else required
            {
                return true;
            } // value exists
            cur = cur.getNext();
        } // while

        return false;
    } // hasLabelValue

    /**
     * gibt eine liste aller gruppenwerte wieder.
     */
    public List<Integer> getAllLabels()
    {
        // Lists every label in chain order with the else label last, ignoring conditions. The CSV
        // and JSON exports use this list as the set of accepted values.
        final List<Integer> ret = new LinkedList<>();

        SubstitutionNode cur = this.root;
        while( cur != null )
        {
            ret.add( cur.getValue() );
            cur = cur.getNext();
        } // while
        if( this.elseNode != null ){
            ret.add( this.elseNode.getValue() );
        } // else nothing

        return ret;
    } // getAllLabels

    public int getColLen()
    {
        // Returns the digit count of the widest label. Example: labels 7, 12 and 100 give 3, and
        // label 0 counts as one digit.
        int coll = 0;
        int cc;
        if( this.elseNode != null ){
            coll = this.elseNode.getColLen();
        } // else nothing
        SubstitutionNode cur = this.root;
        while( cur != null )
        {
            if( ( cc = cur.getColLen() ) > coll ){
                coll = cc;
            } // coll
            cur = cur.getNext();
        } // while

        return coll;
    } // getColLen

    /**
     * header zum speichern in csv-dateien.<br>
     * die labels des gruppenelements werden als split array angerdnet.
     * (MultiX vs. M..)
     */
    @Override
    public String[] getCSVHeader()
    {
        // Example: size 3 and export name q give $Mq_1, $Mq_2 and $Mq_3, one column per added
        // node.
        final String p = "$M";
        final String[] m = new String[this.getSize()];

        final String exportName = this.getExportName();
        for( int x = 1; x <= this.getSize(); x++ )
        {
            m[x - 1] = p + exportName + "_" + x;
        } // for-loop

        return m;
    } // getCSVHeader

    @Override
    public String[] getCSVCells( final String value )
    {
        final List<Integer> vals = this.getAllLabels();
        final String[] cells = new String[this.getSize()];

        // value is read as blank-separated tokens, the form produced by getValueString; the i-th
        // token fills the i-th cell.
        final String[] split = value.split( " " );

        for( int i = 0; i < this.getSize(); i++ )
        {
            ValueHolder vh = ValueHolder.getMissing();

            if( split.length > i ) // values available?
            {
                vh.loadDataString( split[i] );
            } // else

            // is value a group member?
            if( !vals.contains( (int)vh.val ) )
            {
                // A token that is not one of the group's labels is blanked. Example: labels 1, 2,
                // 3 and value "2 5" give a formatted 2, then an empty cell for 5, then an empty
                // cell because no third token exists.
                vh = ValueHolder.getMissing();
            } // condition isn't true

            cells[i] = vh.isSet() ? Variable.floatToDataFormat.format( vh.val ) : "";
        } // for-loop

        return cells;
    } // getCSVCells

    @Override
    public List<JsonDataEntity> getJsonDataEntities()
    {
        final List<JsonDataEntity> arr = new ArrayList<>( this.getSize() );
        final List<Integer> vals = this.getAllLabels();
        // Same cell logic as getCSVCells, but it reads the current answer from getValueString and
        // yields null instead of an empty string for blank cells.
        final String[] split = this.getValueString().split( " " );

        for( int i = 0; i < this.getSize(); i++ )
        {
            ValueHolder vh = ValueHolder.getMissing();

            if( split.length > i ) // values available?
            {
                vh.loadDataString( split[i] );
            } // else

            // is value a group member?
            if( !vals.contains( (int)vh.val ) )
            {
                vh = ValueHolder.getMissing();
            } // condition isn't true

            arr.add( new JsonDataEntity( DATATYPE.m,
                            this.getExportName() + "_" + ( i + 1 ),
                            vh.isSet() ? Variable.floatToDataFormat.format( vh.val ) : null ) );
        } // for-loop

        return arr;
    } // getJsonDataEntities

    /**
     * returns the root node. the node is the starting element in the linked
     * list.
     *
     * @return null if not substitutionnodes have been merged
     */
    public SubstitutionNode getRootNode()
    {
        return this.root;
    }

    /**
     * returns the else node or null if no else statement was found.
     */
    public SubstitutionNode getElseNode()
    {
        return this.elseNode;
    }

    @Override
    public ValueHolder getMax()
    {
        // Falls back to the else label when no chain node is active.
        if( this.elseNode != null && ( this.root == null || this.getRootNum() == 0 ) )
        {
            return new ValueHolder( this.elseNode.getValue() );
        } // elseNode
        SubstitutionNode cur = this.root;
        Integer bestSoFar = null;
        while( cur != null )
        {
            // Keeps the largest value among nodes whose condition is true. The value comparison
            // runs first, but both tests must hold.
            if( ( bestSoFar == null || cur.getValue() > bestSoFar ) && cur.getFlt().fltValue() )
            {
                bestSoFar = cur.getValue();
            } // bestsofar
            cur = cur.getNext();
        } // while loop

        // With no active node and no else node, the holder is returned without a value assigned.
        final ValueHolder ret = new ValueHolder();
        if( bestSoFar != null ) // found an anwer
        {
            ret.val = bestSoFar;
        } // bestsofar

        return ret;
    }

    @Override
    public AsciiFormatDescriptor getDefaultAsciiFormat()
    {
        // One slot per added node, each as wide as the widest label.
        return new AsciiFormatDescriptor( this.getSize(), this.getColLen(), "0", DATATYPE.m );
    } // getDefaultAsciiFormat

    @Override
    public GtcIncludeMeta createExportedInc( final Colmap colmap, final StringList bauInc )
    {
        final String prfx = "";
        final ColmapEntry lastColmapEntry = colmap.get( this.name );
        // Without a column-map entry for this name, nothing is written to bauInc and null is
        // returned.
        if( lastColmapEntry == null ) // not found?
        {
            return null;
        } // if

        final int startColumn = lastColmapEntry.getStartColumn();
        final int varNumNetLen = lastColmapEntry.getWidthPerValue();
        final int varNumTotaLen = lastColmapEntry.getNumValues();

        bauInc.add( "" );
        final String cleanName = this.interview.getExportName( this.name );
        // The column range is numValues times widthPerValue. Example: start 10 with 3 values of
        // width 2 gives "MultiQ q = 10 6 2;".
        bauInc.add( prfx + "MultiQ " + cleanName + " = " + startColumn + " " + ( varNumTotaLen * varNumNetLen ) + " " + varNumNetLen + ";" );

        // organisatorischen daten des mulits ausgeben
        if( this.exportText != null ){
            bauInc.add( prfx + String.format( "text=\"%s\";", ParserTools.removeInvalidChars( this.exportText.toString() ) ) );
        } // else nothing
        if( this.exportTitle != null ){
            bauInc.add( prfx + String.format( "title=\"%s\";", ParserTools.removeInvalidChars( this.exportTitle.toString() ) ) );
        } // else nothing

        bauInc.add( prfx + "labels=" );
        // Each label is written as its value followed by its quoted text: chain nodes first, then
        // the else node, then the closing ";".
        SubstitutionNode sn = this.root;
        while( sn != null )
        {
            bauInc.add( sn.createGESSScript() );
            sn = sn.getNext();
        } // while
        if( this.elseNode != null ){
            bauInc.add( this.elseNode.createGESSScript() );
        } // else nothing

        bauInc.add( prfx + ";" );

        // The returned metadata files the export name under the group's chapter and in the count
        // and header lists.
        final GtcIncludeMeta inc = new GtcIncludeMeta();
        inc.getChaptervars().put( cleanName, this.chapter );
        inc.getForcounts().add( cleanName );
        inc.getForheader().add( cleanName );
        return inc;
    } // createExportedInc

    @Override
    public void setTranslatable( final boolean translatable )
    {
        // Translatability is passed on to the separator, the conclusion, the else node and every
        // chain node. Each node updates only its own text, not its json.
        if( this.split != null ){
            this.split.setToLrs( translatable );
        } // else nothing
        if( this.conclusion != null ){
            this.conclusion.setToLrs( translatable );
        } // else nothing
        if( this.elseNode != null ){
            this.elseNode.setTranslatable( translatable );
        } // else nothing
        SubstitutionNode sn = this.root;
        while( sn != null )
        {
            sn.setTranslatable( translatable );
            sn = sn.getNext();
        } // while
    } // setTranslatable
}
