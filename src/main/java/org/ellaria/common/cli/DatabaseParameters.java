/*
 * Holds the four values RunHelper.runFromSql reads: it rejects an empty url or sql, passes url,
 * user and password to DriverManager.getConnection, and runs sql as one query. The constructor
 * sets every field and none changes afterwards.
 */
package org.ellaria.common.cli;

/**
 * The connection and query given by the url, dbUser, dbPassword and sql parameters.
 */
public class DatabaseParameters {
    protected final String url;
    protected final String user;
    protected final String password;
    protected final String sql;

    public DatabaseParameters(String url, String user, String password, String sql) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.sql = sql;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getSql() {
        return sql;
    }
}
