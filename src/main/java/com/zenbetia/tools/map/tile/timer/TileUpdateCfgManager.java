/*
 * Keeps tile-update document settings in two tables: tileupdate_cfg holds one row per document,
 * and tileupdate_cfg_f holds that document's feature rules. Each rule row is tied by glid to the
 * parent's OID and holds one rule as MIME Base64 of a JSON object. init creates both tables and
 * the tileupdate_rect feature class when they are absent, taking column type names from the
 * database's own type list. getTileUpdateDocInfo turns rows into TileUpdateDocInfo objects,
 * saveTileUpdateDocInfo upserts one document by docname and rewrites its rules, and
 * deleteTileDocInfo removes a document together with its rules. Reads and writes expect the tables
 * to exist already.
 */
package com.zenbetia.tools.map.tile.timer;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.db.IECityDb;
import com.zenbetia.define.common.AttField;
import com.zenbetia.define.common.DB_INFO;
import com.zenbetia.define.common.DB_TYPES;
import com.zenbetia.define.common.DbMetaField;
import com.zenbetia.define.common.DbMetaInfo;
import com.zenbetia.define.map.GEOMETRY_COLUMNS;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.QueryFilter;
import com.zenbetia.meta.IMetaManager;
import com.zenbetia.table.ITableClass;
import com.zenbetia.table.Record;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TileUpdateCfgManager
{
	private IWorkspace workspace = null;
	/**
	 * Used only as the spatial reference of tileupdate_rect when init has to create it; reading
	 * and saving never use it.
	 */
	private int srid = 0;
	public TileUpdateCfgManager(IWorkspace workspace ,int srid) 
	{
		this.workspace = workspace;
		this.srid = srid;

	}
	/**
	 * Each ensure step does nothing when its object already exists, so init can run on every
	 * start; the two configuration tables are created before the feature class.
	 */
	public void  init() throws EcityException
	{
		ensureCfgTable();
		ensureCfgFTable();
		ensureRectFeatureClass();
	}
	public TileUpdateDocInfo.FeatureCfg getNetFCfgInfo(String netName)
	{
		TileUpdateDocInfo.FeatureCfg fc = new TileUpdateDocInfo.FeatureCfg();
		fc.className = "net_nod";
		// The {datetime} token is left in the text as it stands; nothing in this class substitutes
		// it.
		fc.updateWhere = "crttime>'{datetime}' or modtime>'{datetime}'";
		return fc;
	}
	public List<TileUpdateDocInfo> getTileUpdateDocInfo() throws EcityException, JSONException
	{
		List<TileUpdateDocInfo> docInfos = new ArrayList<TileUpdateDocInfo>();
		String cfgTableName = "tileupdate_cfg";
		ITableClass tableClass = workspace.getTableClass(cfgTableName);
		ITableClass tableClass_f = workspace.getTableClass("tileupdate_cfg_f");
		
		// A null filter reads every document row; each document's rules then take one more query.
		List<Record> records = tableClass.search(null);
		for (Record record : records)
		{
			long lNo = record.getOID();
			TileUpdateDocInfo docInfo = new TileUpdateDocInfo();
			
			// Only docname, docurl and token are turned from null into empty strings; cachepath
			// and the connection columns can come back null.
			docInfo.docName = (record.getStringValue("docname")==null ? "" : record.getStringValue("docname"));
			docInfo.docUrl = (record.getStringValue("docurl")==null ? "" : record.getStringValue("docurl"));
			docInfo.token = (record.getStringValue("token")==null ? "" : record.getStringValue("token"));
			docInfo.dataTimeLength = record.getIntValue("timelength");
			docInfo.srid = record.getIntValue("srid");
			docInfo.cachePath = record.getStringValue("cachepath");
			docInfo.execMode = record.getIntValue("execmode");
			docInfo.timing = record.getIntValue("timing");
			docInfo.poll = record.getIntValue("poll");
			docInfo.docNo = lNo;
			String dbType = record.getStringValue("dbtype");
			String url = record.getStringValue("dburl");
			String user = record.getStringValue("dbuser");
			String psw = record.getStringValue("dbpassword");
			// Connection details are attached only when both dbtype and dburl are set; otherwise
			// dbInfo keeps its default of null.
			if (dbType != null && url != null)
			{
				DB_INFO dbInfo = new DB_INFO(dbType,url,user,psw,1,5);
				docInfo.dbInfo = dbInfo;
			}
			//再查询子表
			QueryFilter fliter = new QueryFilter();
			// glid holds the parent's OID, the same value saveTileUpdateDocInfo writes into it.
			fliter.setWhere("glid = " +lNo);
			List<Record> rs = tableClass_f.search(fliter);
			for (Record r : rs)
			{
				TileUpdateDocInfo.FeatureCfg fc = new TileUpdateDocInfo.FeatureCfg();
				String fcString = r.getStringValue("featurecfg");
				//先解码
				fcString = getFromBase64(fcString);
				//再解析
				JSONObject jsonObject = new JSONObject(fcString);
				// getString throws JSONException when a key is missing, which ends the whole load
				// rather than skipping that one rule.
				fc.className = jsonObject.getString("className");
				fc.updateTimeField = jsonObject.getString("updateTimeField");
				fc.updateWhere = jsonObject.getString("updateWhere");
				fc.updateGeometry = jsonObject.getString("updateGeometry");
				docInfo.featureCfgs.add(fc);
			}
			docInfos.add(docInfo);
			
		}
		return docInfos;
	}
	public void saveTileUpdateDocInfo(TileUpdateDocInfo docInfo) throws EcityException, JSONException
	{
		String cfgTableName = "tileupdate_cfg";
		ITableClass tableClass = workspace.getTableClass(cfgTableName);
		ITableClass tableClass_f = workspace.getTableClass("tileupdate_cfg_f");
		long lNo = 0;
		QueryFilter queryFilter = new QueryFilter();
		//转义单引号，防止SQL注入
		queryFilter.setWhere("docname='" + String.valueOf(docInfo.docName).replace("'", "''") +"'");
		List<Record> records = tableClass.search(queryFilter);
		Record record = null;
		if (records.size()>0)
		{
			record = records.get(0);
			lNo = record.getOID();
		}
		else
		{
			record = tableClass.createRecord();
		}
		
		// Values are copied onto the record before the edit session starts; docInfo.dbInfo must be
		// non-null, since its getters are called directly.
		record.setValue("docname", docInfo.docName);
		record.setValue("cachepath", docInfo.cachePath);
		record.setValue("docurl", docInfo.docUrl);
		record.setValue("token", docInfo.token);
		record.setValue("srid", docInfo.srid);
		record.setValue("timelength",docInfo.dataTimeLength);
		record.setValue("execmode", docInfo.execMode);
		record.setValue("timing",docInfo.timing);
		record.setValue("poll",docInfo.poll);
		record.setValue("dbtype",docInfo.dbInfo.getDbType());
		record.setValue("dburl",docInfo.dbInfo.getUrl());
		record.setValue("dbuser",docInfo.dbInfo.getUser());
		record.setValue("dbpassword",docInfo.dbInfo.getPsw());
		workspace.startEdit();
		try
		{
			if (records.size()>0)
			{
				tableClass.update(lNo, record);
			}
			else 
			{
				// append returns the new row's id, which becomes the glid of the rule rows written
				// below; an existing row keeps the id found by the search.
				lNo = tableClass.append(record);
			}
			//删除子表
			workspace.getDb().executeSqlNoQuery("delete from tileupdate_cfg_f where glid="+lNo);
			for (TileUpdateDocInfo.FeatureCfg r : docInfo.featureCfgs)
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("className", r.className);
				jsonObject.put("updateTimeField", r.updateTimeField);
				jsonObject.put("updateWhere", r.updateWhere);
				jsonObject.put("updateGeometry",r.updateGeometry);
				Record r_f = tableClass_f.createRecord();
				
				r_f.setValue("glid", lNo);
				// The rule is stored as MIME Base64 of its JSON text, the form that
				// getTileUpdateDocInfo decodes.
				r_f.setValue("featurecfg",getBase64( jsonObject.toString()));
				tableClass_f.append(r_f);
			}
			workspace.endEdit();	
		}
		catch (Exception e)
		{
			// Any failure, including one from building the JSON or writing the rule rows, rolls
			// back the edit session and is rethrown wrapped in EcityException.
			workspace.rollbackEdit();
			throw new EcityException(e);
		}
	}
	
	public void deleteTileDocInfo(long lNo) throws EcityException
	{
		// Rule rows go before the parent row, both inside one transaction; the parent is matched
		// on gid and its rules on glid, both equal to lNo.
		workspace.getDb().beginTransaction();
		try
		{
			workspace.getDb().executeSqlNoQuery("delete from tileupdate_cfg_f where glid=" + lNo);
			workspace.getDb().executeSqlNoQuery("delete from tileupdate_cfg where gid=" + lNo);
			workspace.getDb().commitTransaction();
		}
		catch(Exception e)
		{
			workspace.getDb().rollbackTransaction();
			// Only the original exception's message is carried into the new EcityException.
			throw new EcityException(e.getMessage()) ;
		}
	}
	private void setGeometryDataType(DbMetaField field) throws EcityException
	{
		// A database type name that contains oracle, matched case-sensitively, gets Oracle's
		// spatial type; every other name gets geometry.
		if (workspace.getDb().getDbInfo().getDbType().contains("oracle"))
		{
			field.setDataTypeName("MDSYS.SDO_GEOMETRY");
		}
		else 
		{
			field.setDataTypeName("geometry");
		}
	}
	/**
	 * Scans the database's type list in its own order and returns the first entry named varchar2,
	 * varchar or character varying, ignoring case, or null when none matches. The create methods
	 * read .name from the result directly, so one of these names must exist.
	 */
	private DB_TYPES getVarcharType() throws EcityException
	{
		IECityDb objDb = workspace.getDb();
		List<DB_TYPES> dbtypes = objDb.getDbTypes();
		DB_TYPES retDbtype = null;
		for (DB_TYPES dbType : dbtypes)
		{
			if (dbType.name.equalsIgnoreCase("varchar2") || 
					dbType.name.equalsIgnoreCase("varchar")|| 
					dbType.name.equalsIgnoreCase("character varying") )
			{
				retDbtype = dbType;
				break;
			}
		}
		return retDbtype;
	}
	/**
	 * Same first-match scan as getVarcharType, here for number, int or integer; its presicion is
	 * reused as the precision of every numeric column.
	 */
	private DB_TYPES getNumberType() throws EcityException
	{
		IECityDb objDb = workspace.getDb();
		List<DB_TYPES> dbtypes = objDb.getDbTypes();
		DB_TYPES retDbtype = null;
		for (DB_TYPES dbType : dbtypes)
		{
			if (dbType.name.equalsIgnoreCase("number") || 
					dbType.name.equalsIgnoreCase("int") || 
					dbType.name.equalsIgnoreCase("integer"))
			{
				retDbtype = dbType;
				break;
			}
		}
		return retDbtype;
	}
	/**
	 * Same first-match scan, here for timestamp, datetime or timestamp without time zone; date
	 * columns are created without a precision.
	 */
	private DB_TYPES getDateType() throws EcityException
	{
		IECityDb objDb = workspace.getDb();
		List<DB_TYPES> dbtypes = objDb.getDbTypes();
		DB_TYPES retDbtype = null;
		for (DB_TYPES dbType : dbtypes)
		{
			if (dbType.name.equalsIgnoreCase("timestamp") || 
					dbType.name.equalsIgnoreCase("datetime") || 
					dbType.name.equalsIgnoreCase("timestamp without time zone"))
			{
				retDbtype = dbType;
				break;
			}
		}
		return retDbtype;
	}
	private void ensureCfgTable() throws EcityException
	{
		String cfgTableName = "tileupdate_cfg";
		DB_TYPES dbtype = null;
		try
		{
			// Any exception from the lookup, not only a missing table, leads into the create
			// branch.
			workspace.getTableClass(cfgTableName);
		}
		catch(Exception e)
		{
			//表不存在时创建
			IMetaManager metaManager = workspace.getMetaManager();
			DbMetaInfo metaInfo = new DbMetaInfo();
			List<AttField> attFields = new ArrayList<AttField>();
			metaInfo.setCode(cfgTableName);
			metaInfo.setLayername(cfgTableName);
			metaInfo.setType(7);
			// These column names must match the ones read in getTileUpdateDocInfo and written in
			// saveTileUpdateDocInfo; text columns get a fixed precision, numeric ones the
			// precision of the number type found.
			AttField attField = new AttField();
			attField.setAlias("文档名称");
			attField.setColname("docname");
			dbtype = getVarcharType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(100);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("地图缓存根目录");
			attField.setColname("cachepath");
			dbtype = getVarcharType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(200);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("服务地址");
			attField.setColname("docurl");
			dbtype = getVarcharType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(300);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("token");
			attField.setColname("token");
			dbtype = getVarcharType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(150);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("srid");
			attField.setColname("srid");
			dbtype = getNumberType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(dbtype.presicion);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("数据时长");
			attField.setColname("timelength");
			dbtype = getNumberType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(dbtype.presicion);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("执行模式");
			attField.setColname("execmode");
			dbtype = getNumberType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(dbtype.presicion);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("执行时间点");
			attField.setColname("timing");
			dbtype = getNumberType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(dbtype.presicion);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("轮询间隔");
			attField.setColname("poll");
			dbtype = getNumberType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(dbtype.presicion);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("dbtype");
			attField.setColname("dbtype");
			dbtype = getVarcharType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(250);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("dburl");
			attField.setColname("dburl");
			dbtype = getVarcharType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(250);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("dbuser");
			attField.setColname("dbuser");
			dbtype = getVarcharType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(150);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("dbpassword");
			attField.setColname("dbpassword");
			dbtype = getVarcharType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(150);
			attFields.add(attField);
			//创建表
			metaManager.createATableClass(metaInfo, attFields);	
		}
	}
	private void ensureCfgFTable() throws EcityException
	{
		String cfgTableName = "tileupdate_cfg_f";
		DB_TYPES dbtype = null;
		try
		{
			workspace.getTableClass(cfgTableName);
		}
		catch(Exception e)
		{
			//表不存在时创建
			IMetaManager metaManager = workspace.getMetaManager();
			DbMetaInfo metaInfo = new DbMetaInfo();
			List<AttField> attFields = new ArrayList<AttField>();
			metaInfo.setCode(cfgTableName);
			metaInfo.setLayername(cfgTableName);
			metaInfo.setType(7);
			// glid links each rule row to its document, and featurecfg receives the Base64 text,
			// which grows with the JSON size as shown at getBase64.
			AttField attField = new AttField();
			attField.setAlias("文档配置ID");
			attField.setColname("glid");
			dbtype = getNumberType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(dbtype.presicion);
			attFields.add(attField);
			attField = new AttField();
			attField.setAlias("要素配置");
			attField.setColname("featurecfg");
			dbtype = getVarcharType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(1000);
			attFields.add(attField);
			metaManager.createATableClass(metaInfo, attFields);	
		}
		
	}
	private void ensureRectFeatureClass() throws EcityException
	{
		DB_TYPES dbtype = null;
		String featureName = "tileupdate_rect";
		try
		{
			workspace.getFeatureClass(featureName);
		}
		catch (Exception e)
		{
			//新建一个矩形图层
			IMetaManager metaManager = workspace.getMetaManager();
			DbMetaInfo metaInfo = new DbMetaInfo();
			// The same geometry type code is set on metaInfo and on geometryColumns, the column
			// name geom matches the field added below, and both take the srid from the
			// constructor.
			GEOMETRY_COLUMNS geometryColumns = new GEOMETRY_COLUMNS();
			List<DbMetaField> attFields = new ArrayList<DbMetaField>();	
			metaInfo.setCode(featureName);
			metaInfo.setLayername(featureName);
			metaInfo.setType(2);
			metaInfo.setGeometrytype(6);
			metaInfo.setSrid(this.srid);
			geometryColumns.coord_dimension = 2;
			geometryColumns.f_geometry_column = "geom";
			geometryColumns.f_table_name = featureName;
			geometryColumns.srid =this.srid;
			geometryColumns.type = 6;
			
			DbMetaField attField = new DbMetaField();
			attField.setAlias("文档配置id");
			attField.setName("glid");
			dbtype = getNumberType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(dbtype.presicion);
			attFields.add(attField);
			attField = new DbMetaField();
			attField.setAlias("范围");
			attField.setName("geom");
			// The geometry field's type name depends on the database brand, not on the type-list
			// scans.
			setGeometryDataType(attField);
			attFields.add(attField);
			attField = new DbMetaField();
			attField.setAlias("处理时间");
			attField.setName("opertime");
			dbtype = getDateType();
			attField.setDataTypeName(dbtype.name);
			attFields.add(attField);
			attField = new DbMetaField();
			attField.setAlias("创建时间");
			attField.setName("addtime");
			dbtype = getDateType();
			attField.setDataTypeName(dbtype.name);
			attFields.add(attField);
			attField = new DbMetaField();
			attField.setAlias("是否已经处理");
			attField.setName("hasoper");
			dbtype = getNumberType();
			attField.setDataTypeName(dbtype.name);
			attField.setPrecision(dbtype.presicion);
			attFields.add(attField);
			metaManager.createAFeatureClass(metaInfo, geometryColumns, attFields);
		}

	}
	/**
	 * Encodes the UTF-8 bytes of str, which must not be null, with the MIME encoder, which breaks
	 * output into 76-character lines joined by CRLF. For example, 300 bytes give 400 characters in
	 * 6 lines, or 410 with separators. Every Java platform supports UTF-8, so the null path is not
	 * reached in practice.
	 */
	public String getBase64(String str)
    {
        byte[] b = null;
        String s = null;
        try {
            b = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (b != null) {
        	s = Base64.getMimeEncoder().encodeToString(b);
        }
        return s;
    }
	
	/**
	 * Base64解码
	 * @param s
	 * @return
	 */
	public String getFromBase64(String s) {
	        byte[] b = null;
	        String result = null;
	        if (s != null) {
	        									
	        	 // The MIME decoder skips line separators and any other characters outside the
	        	 // Base64 alphabet, so both getBase64 output and plain single-line Base64 decode;
	        	 // null input, or a decode failure (which is printed), yields null.
	        	 Base64.Decoder	decoder = Base64.getMimeDecoder();
	            try {
	                b = decoder.decode(s);
	             
	                result = new String(b, "utf-8");
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        return result;
	    }
}
