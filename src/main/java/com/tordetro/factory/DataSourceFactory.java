/*
 * Picks the source class for a connection config: a Databricks source type gets a
 * DatabricksSource, and every other type gets the plain JDBC DataSource.
 */
package com.tordetro.factory;

import com.tordetro.dataSource.DataSource;
import com.tordetro.dataSource.DatabricksSource;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.ref.RefDBType;

public class DataSourceFactory {

    public DataSource getDataSource(BaseConnectionConfig config, boolean isCataloging, LogFormat logFormat) {
        if (RefDBType.isDatabricks(config.getSourceType())) {
            return new DatabricksSource(config, logFormat);
        }
        return new DataSource(config, logFormat);
    }
}
