/*
 * Exposes one pre-quota cell as a read-only interview variable. Its count and target are read from
 * the interview's pre-quota cache on every call, looked up by pre-quota name and cell value.
 * getAddressValue reads the case's own address variable for that pre-quota, so a caller can tell
 * whether the case falls into this cell.
 */
package quabedex.interview.quotas;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;

import webcatiapi.model.CATIAPIStudyPreQuotaCell;

public class PreQuotaVar extends NamedVariable
{
   /**
    *  name of prequota
    */
   private final String pqName;

   /**
    * name of cell
    */
   private final String cellValue;

   /**
    * @param pqName
    * @param cellValue
    * @param interview 
    */
   public PreQuotaVar(final String pqName, final String cellValue, final InterviewDocument interview)
   {

      // The variable name joins both parts with a dot, so pre-quota "region" with cell "3" becomes
      // "region.3"; QuotaGroup keys its pre-quota map by this name.
      super(pqName + "." + cellValue, interview);

      this.asciiFormat = null;
      this.pqName = pqName;
      this.cellValue = cellValue;
      this.type = Variable.VARTYPE.PRE_QUOTA;
   }

   public ValueHolder getAddressValue()
   {
      final NamedVariable pqaddress = getAddressField();

      if (pqaddress == null)
         return ValueHolder.createWithMissing();

      return pqaddress.getValueHolder();
   }

   private NamedVariable getAddressField()
   {
      // The address variable is named after the pre-quota alone, e.g. "cati.address.region", so
      // every cell of one pre-quota shares it.
      return interview.getVariableWithoutCheck("cati.address." + this.pqName);
   }

   public String getCellValue()
   {
      return cellValue;
   }

   public String getPqName()
   {
      return pqName;
   }

   private CATIAPIStudyPreQuotaCell getPreQuotaCell()
   {
      return this.interview.getPreQuotaCache().getPreQuotaCells(pqName, cellValue);
   }

   /* (non-Javadoc)
    * @see quabedex.interview.variables.named.NamedVariable#getValueHolder()
    */
   @Override
   public ValueHolder getValueHolder()
   {

      final CATIAPIStudyPreQuotaCell cell = getPreQuotaCell();

      // If the cache holds no cell for this name and value, the result is a missing value instead
      // of a count.
      if (cell == null)
         return ValueHolder.createWithMissing();

      return new ValueHolder(cell.currentWithSuccess);

   }

   /* (non-Javadoc)
    * @see quabedex.interview.variables.named.NamedVariable#getQuotaTarget()
    */
   @Override
   public ValueHolder getQuotaTarget()
   {
      final CATIAPIStudyPreQuotaCell cell = getPreQuotaCell();

      if (cell == null)
         return ValueHolder.createWithMissing();

      return new ValueHolder(cell.totalWanted);
   }

   /* (non-Javadoc)
    * @see quabedex.interview.variables.named.NamedVariable#writeData()
    */
   @Override
   public boolean writeData()
   {
      // Pre-quota cells are never stored in the case data.
      return false;
   }
}
