package quabedex.base;

public class IDProperties {
  public boolean testMode;
  public boolean acceptUnknown;
  public String urlParam = "respid"; //Parameter-Name fuer diesen Server, der an die Script-URL angehaengt wird
}
