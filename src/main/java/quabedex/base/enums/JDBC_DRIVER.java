package quabedex.base.enums;

/**
 * Enumeration of jdbc drivers and used jdbc URL leads
 */
public enum JDBC_DRIVER
{
    /**
     * Each baseURL is only the JDBC prefix; a file path, or a host and database for PostgreSQL,
     * must follow it to form the getConnection URL.
     */
    HSQLDB("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:file:"),
    PostgreSQL("org.postgresql.Driver", "jdbc:postgresql://"),
    SQLite("org.sqlite.JDBC", "jdbc:sqlite:");

    private final String driver;
    private final String baseURL;

    /**
     * ctor
     * @param driver the driver-classname for this enumeration
     * @param baseURL the jdbc-URL, e.g. jdbc:hsqldb:
     */
    JDBC_DRIVER (final String driver, final String baseURL)
    {
        this.driver = driver;
        this.baseURL = baseURL;
    }

    // getter

    /** get the jdbc driver class to use
     * @return the driver to use
     */
    public String getDriver()
    {
        return driver;
    }

    /**
     * get the jdbc-URL base address for this instance
     * @return string argument for getConnection()
     */
    public String getBaseURL()
    {
        return baseURL;
    }
}
