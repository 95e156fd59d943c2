/*
 * Holds a named variable whose answer is one text entity named "te_" plus the variable name; the
 * shorter constructors delegate to the four-argument one. Reads go through getText, and writes go
 * through setText, which also reinitialises the entity against the interview. The same text feeds
 * the CSV, JSON and numeric value queries, and exports describe it as an open ASCII field.
 */
package quabedex.base.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.AsciiOpenDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.enums.DATATYPE;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;

/**
 * textelemente unterscheiden sich durch ihren spezialisierten datentyp (t)
 * von fragen.
 */
public class TextElement extends NamedVariable
{
    /**
     * Created in the constructor; all reads and writes of the answer go through it.
     */
    private TextEntity text;

    /**
     * generiert ein element vom typ textelement mit standardwerten.
     *
     * @param n
     * @param idoc
     */
    public TextElement( final String n, final InterviewDocument idoc )
    {
        this( n, idoc, "", false );
    }

    /**
     * konstruktor mit leerem anmerkungstext.
     *
     * @param name
     * @param idoc
     * @param writeValue
     */
    public TextElement( final String name, final InterviewDocument idoc, final boolean writeValue )
    {
        this( name, idoc, "", writeValue );
    }

    /**
     * regulärer konstruktor mit anmerkungstext.
     *
     * @param name
     * @param idoc
     * @param anm
     * @param writeValue
     */
    public TextElement( final String name, final InterviewDocument idoc, final String anm, final boolean writeValue )
    {
        super( name, idoc );
        type = VARTYPE.TEXTELEMENT;

        // A null annotation is stored as the empty string.
        text = idoc.createTextEntity( "te_" + this.name, anm == null ? "" : anm );

        setAsciiFormat( null );
        setScriptCreator( null );
        this.writeData = writeValue;
    } // konstruktor

    /**
     * defstring auf '' setzen.
     */
    @Override
    public void clear()
    {
        this.setText( "" );
    } // clear

    @Override
    public AsciiFormatDescriptor getDefaultAsciiFormat()
    {
        return new AsciiOpenDescriptor();
    } // getDefaultAsciiFormat

    @Override
    public GtcIncludeMeta createExportedInc( final Colmap overviewHandler, final StringList bauInc )
    {
        final String prfx = "";
        final String mfnFelder = this.getExportName( this.name );

        // text und tabelle exportieren, wenn vorhanden
        final TextEntity nText = this.getExportText();
        final TextEntity nTab = this.getExportTitle();

        final GtcIncludeMeta inc = new GtcIncludeMeta();
        inc.getChaptervars().put( mfnFelder, this.chapter );

        // The open-field definition is written before the text and title lines.
        addOpnDef2VarIncScript( bauInc, prfx, mfnFelder, inc, this.chapter );
        if( nText != null ){
            bauInc.add( String.format( "%stext=\"%s\";", prfx, ParserTools.removeInvalidChars( nText.toString() ) ) );
        } // else nothing
        if( nTab != null ){
            bauInc.add( String.format( "%stitle=\"%s\";", prfx, ParserTools.removeInvalidChars( nTab.toString() ) ) );
        } // else nothing

        return inc;
    } // createExportedInc

    /**
     * länge des variablentextes.
     */
    @Override
    public int getNum()
    {
        // Counts the characters of the rendered text, so an empty answer gives 0; getSize returns
        // the same number.
        return this.getText().length();
    }

    @Override
    public int getSize()
    {
        return this.getNum();
    }

    /**
     * header zum speichern in csv-dateien.
     */
    @Override
    public String[] getCSVHeader()
    {
        return new String[]{
            "@" + this.getExportName()
        };
    } // getCSVHeader

    @Override
    public String[] getCSVCells( final String value )
    {
        // Double quotes inside the value become single quotes so the cell stays one quoted field.
        // Example: say "hi" becomes "say 'hi'".
        return new String[]{
            "\"" + value.replaceAll( "\"", "'" ) + "\""
        };
    } // getCSVCells

    @Override
    public List<JsonDataEntity> getJsonDataEntities()
    {
        final List<JsonDataEntity> arr = new ArrayList<>( 1 );

        // Applies the same quote replacement as the CSV cell, to the current text.
        arr.add( new JsonDataEntity( DATATYPE.t, this.getExportName(),
                        this.getText().replaceAll( "\"", "'" ) ) );

        return arr;
    } // getJsonDataEntities

    /**
     * liefert den definitionsstring des textes.
     */
    public String getDefString()
    {
        // Passes true to getText, unlike getText() below, which returns the rendered toString
        // form.
        return this.text.getText( true );
    } // getDefString

    @Override
    public ValueHolder getValue()
    {
        final String vS = this.getText();
        // Only a text that parses as a number has a value. Example: "3.5" yields 3.5, while "abc"
        // and the empty text yield missing.
        if( ParserTools.isValidFloat( vS ) ) // double value
        {
            return new ValueHolder( ParserTools.parseDouble( vS ) );
        }
        return ValueHolder.getMissing();
    } // getValue

    @Override
    public String getValueString()
    {
        return this.getText();
    } // getValueString

    @Override
    public String getText()
    {
        return this.text.toString();
    }

    @Override
    public void setText( final String n )
    {
        // initVar runs after the new text is stored, so the entity is initialised against the
        // interview with the new content.
        this.text.setText( n, this.interview );
        this.text.initVar( this.interview );
    } // setText

    /**
     * @param translatable
     */
    @Override
    public void setTranslatable( final boolean translatable )
    {
        if( this.text != null ){
            this.text.setToLrs( translatable );
        } // else nothing
    } // setTranslatable

    @Override
    public void setStringValue( final String val )
    {
        // String assignments take setText's path, including the reinitialisation.
        this.setText( val );
    } // setString
} // class
