/*
 * Collects configuration key names as string constants: datasource connection keys at the top
 * level, plus nested groups for H2 web settings and Hibernate settings. Code can then refer to
 * each setting by a shared constant rather than a repeated literal.
 */
package com.renrilin.data;

public interface DatasourceProperty {
    public static final String URL = "c42.datasource.url";
    public static final String USERNAME = "c42.datasource.username";
    public static final String PASSWORD = "c42.datasource.password";

    public interface H2 {
        public static final String WEB_ARGS = "c42.h2.web.args";
        public static final String WEB_PORT = "c42.h2.web.port";
    }

    /**
     * Unlike the other keys, these use the hibernate. prefix rather than c42.
     */
    public interface Hibernate {
        public static final String USE_SECOND_LEVEL_CACHE = "hibernate.cache.second_level_cache_enabled";
        public static final String USE_QUERY_CACHE = "hibernate.cache.use_query_cache";
        public static final String CONNECTION_RELEASE_MODE = "hibernate.connection.release_mode";
        public static final String USE_SCROLLABLE_RESULT_SET = "hibernate.jdbc.use_scrollable_resultset";
        public static final String JDBC_BATCH_SIZE = "hibernate.jdbc.batch_size";
        public static final String JDBC_FETCH_SIZE = "hibernate.jdbc.fetch_size";
        public static final String SHOW_SQL = "hibernate.show_sql";
        public static final String AUTOCOMMIT = "hibernate.autocommit";
    }

}
