package quabedex.base;

import java.util.Objects;
import java.util.Properties;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;

/**
 * Hält die Zeichenketten, die bei der Steuerung des Scriptablaufs verwendet werden, wie z.B. "Weiter" "Zurück".
 * 
 * Fehlende Eintraege werden im Server-Log gemeldet; der Zugriff liefert dann <code>null</code>.
 */
public class RessourceMap extends Properties {
  
  /**
   * ID for serialization
   */
  private static final long serialVersionUID = 70193619502493224L;
  
  private IResourceAccess ra;

  /**
   * Konstruktor.
   * Der Zugriff auf die Resourcenquelle muss bei Aufruf eingerichtet sein.
   * 
   * @param ra Quelle fuer die Resourcentexte
   */
  public RessourceMap(IResourceAccess ra) {
    this.ra = ra;
  }
  
	@Override
	public synchronized String get(final Object key) {
		final String result = getProperty(key.toString());
		if (result == null) {
			ra.addServerLog(LOGLEVEL.ERROR, "Textressource not found: " + key);
		}
		return result;
	}

	@Override
	public synchronized boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		RessourceMap that = (RessourceMap) o;
		return Objects.equals(ra, that.ra);
	}

	@Override
	public synchronized int hashCode() {
		return Objects.hash(super.hashCode(), ra);
	}
}
