/*
 * Exposes one cell of a named pre-quota as a read-only interview variable named
 * "<pqName>.<cellValue>". Its value and quota target are read from the interview's pre-quota
 * cache, keyed by pre-quota name and cell value. Both become missing when no cell is cached. The
 * address value comes from the variable "cati.address.<pqName>", and writeData returns false, so
 * the variable is not written out as data.
 */
package quabedex.base.quotas;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.variables.named.NamedVariable;

import webcatiapi.model.CATIAPIStudyPreQuotaCell;

public class PreQuotaVar extends NamedVariable
{
  private final String pqName; // name der vorgabe
  private final String cellValue;

  public PreQuotaVar(String pqName, String cellValue, InterviewDocument interview)
    {     
      // zusammesetzt, z.b.: ag01.w
      super(pqName + "." + cellValue,interview);
      this.asciiFormat=null;
      this.pqName=pqName;
      this.cellValue=cellValue;
    }
  
  public ValueHolder getAddressValue()
  {
    NamedVariable adrVar=getAddressField();
    // A missing address variable gives a missing value instead of null, so callers can test isSet
    // on the result without a null check.
    if (adrVar == null) { return ValueHolder.getMissing(); }
    
    return adrVar.getValue();    
  }
  
  private NamedVariable getAddressField()
  {
    // 1. adressvariable ermitteln
    String varname="cati.address."+pqName;
    return interview.getVariableWithoutCheck(varname);
  }
  
  public String getCellValue() { return cellValue; }
  
  public String getPqName() { return pqName; }
  
  private CATIAPIStudyPreQuotaCell getPreQuotaCell()
  {
    return interview.getPreQuotaCache().getPreQuotaCells(pqName, cellValue);
  }

  @Override
  public ValueHolder getValue()
  {
    CATIAPIStudyPreQuotaCell preQuotaCell = getPreQuotaCell();
    if (preQuotaCell==null) { return ValueHolder.getMissing(); }
    // The current count is the cell's currentWithSuccess field; getQuotaTarget reads totalWanted
    // from the same cached cell.
    return new ValueHolder(preQuotaCell.currentWithSuccess);
  }

  @Override
  public ValueHolder getQuotaTarget()
  {
    CATIAPIStudyPreQuotaCell preQuotaCell = getPreQuotaCell();
    if (preQuotaCell==null) { return ValueHolder.getMissing(); }
    return new ValueHolder(preQuotaCell.totalWanted);
  }

  @Override
  public boolean writeData()
  {
    return false; 
  }
  
}
