/*
 * Plain holder for numeric format settings: the from/to range, minimum and maximum decimal and
 * pre-decimal digits, an optional nA value and a validation message.
 */
package quabedex.base.json.export;

public class JsonNumFormat
{

    public double from;
    public double to;
    public int maxDecimals;
    public int minDecimals;
    public int maxPreDecimals;
    public int minPreDecimals;
    public Double nA;
    public String validationMessage;

}
