/*
 * Maps each supported data source kind to a short type code string and offers predicates that test
 * a caller-supplied code against one of those constants. Every predicate compares with
 * equalsIgnoreCase, so "orc" matches ORACLE, but they differ in whether the argument is trimmed
 * first, which changes how null and padded input behave.
 */
package com.tordetro.model.ref;

public class RefDBType {
	
	/**
	 * Each value is what the matching predicate compares against, so editing one changes which
	 * inputs that predicate accepts; H2 is the only two-character code.
	 */
	public static final String EXCEL="EXC";
	public static final String EXCEL_IN_MEMORY = "EXP";
	public static final String ORACLE="ORC";
	public static final String CSV="CSV";
	public static final String MSSQL="MSS";
	public static final String ASQ="ASQ";
	public static final String SYNAPSE="SNP";
	public static final String SAP="SAP";
	public static final String MYSQL="MSQ";
	public static final String DB2="DB2";
	public static final String SALESFORCE="SLF";
	public static final String DYNAMO_DB="DYN";
	public static final String SNOWFLAKE="SNF";
    public static final String GCP_BQ = "GBQ";
    public static final String DATABRICKS = "DBS";
    public static final String AMAZON_S3 = "AS3";
    public static final String SNOWFLAKE_NATIVE = "SFN";
    public static final String POSTGRESQL = "PSQ";
    public static final String MONGODB = "MDB";
    public static final String NETEZZA = "NTZ";
    public static final String H2 = "H2";
    public static final String AZURE_FABRIC_WAREHOUSE = "FWH";
    public static final String AZURE_FABRIC_LAKEHOUSE = "FLH";
    public static final String REST = "RST";
	
	/**
	 * The first five predicates, through isExcelInMemorySource, trim the argument before
	 * comparing, so " GBQ " matches, but a null argument throws NullPointerException instead of
	 * returning false.
	 */
	public static boolean isGoogleBigQuery(String dbType) {
        return GCP_BQ.equalsIgnoreCase(dbType.trim());
    }
	
	public static boolean isSalesforce(String dbType) {
		return SALESFORCE.equalsIgnoreCase(dbType.trim());
	}
	
    public static boolean isSnowflake(String dbType) {
    	return SNOWFLAKE.equalsIgnoreCase(dbType.trim());
    }
	
	public static boolean isExcel(String dbType) {
		return EXCEL.equalsIgnoreCase(dbType.trim());
	}
	
	/**
	 * EXP is a distinct code from EXC, so isExcel returns false for the in-memory Excel code and a
	 * caller that must accept both has to test each.
	 */
	public static boolean isExcelInMemorySource(String dbType) {
		return EXCEL_IN_MEMORY.equalsIgnoreCase(dbType.trim());
	}
	
	
	/**
	 * From here on the argument is passed untrimmed: null returns false, while " CSV" with a
	 * leading space does not match.
	 */
	public static boolean isCSV(String dbType) {
		return CSV.equalsIgnoreCase(dbType);
	}
	
	public static boolean isSynapse(String dbType) {
		return SYNAPSE.equalsIgnoreCase(dbType);
	}
	
	public static boolean isOracle(String dbType) {
		return ORACLE.equalsIgnoreCase(dbType);
	}
	
	public static boolean isMSSql(String dbType) {
		return MSSQL.equalsIgnoreCase(dbType);
	}
	
	public static boolean isASQ(String dbType) {
		return ASQ.equalsIgnoreCase(dbType);
	}
	
	public static boolean isMySql(String dbType) {
		return MYSQL.equalsIgnoreCase(dbType);
	}
	
	public static boolean isSap(String dbType) {
		return SAP.equalsIgnoreCase(dbType);
	}
	
	public static boolean isDB2(String dbType) {
		return DB2.equalsIgnoreCase(dbType);
	}
	
	public static boolean isDynamoDB(String dbType) {
		return DYNAMO_DB.equalsIgnoreCase(dbType);
	}
	
    public static boolean isAmazonS3(String dbType) {
        return AMAZON_S3.equalsIgnoreCase(dbType);
    }
    
    public static boolean isSnowflakeNative(String dbType) {
        return SNOWFLAKE_NATIVE.equalsIgnoreCase(dbType);
    }
    
    public static boolean isDatabricks(String dbType) {
        return DATABRICKS.equalsIgnoreCase(dbType);
    }
    
    public static boolean isPostgreSQL(String dbType) {
        return POSTGRESQL.equalsIgnoreCase(dbType);
    }
    
    public static boolean isNetezza(String dbType) {
        return NETEZZA.equalsIgnoreCase(dbType);
    }
    
    public static boolean isRest(String dbType) {
        return REST.equalsIgnoreCase(dbType);
    }
    
}
