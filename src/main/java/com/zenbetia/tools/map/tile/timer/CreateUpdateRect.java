/*
 * Turns recently changed features of a map service into padded rectangles stored in the
 * tileupdate_rect feature class, marking areas whose tiles need redrawing. createRect reads the
 * service metadata over HTTP, then for each configured layer fetches changed geometries, either
 * from a database when dbInfo is set or from the layer's REST query endpoint. It pads each
 * geometry's envelope and searches tileupdate_rect for this document's recent rectangles near it.
 * insertRect then merges the matching pending rectangles (hasoper 0) with the envelope into one
 * new pending row and deletes the merged rows.
 */
package com.zenbetia.tools.map.tile.timer;

import com.zenbetia.datasource.ConnectionProperty;
import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.datasource.WorkspaceFactory;
import com.zenbetia.define.common.DB_INFO;
import com.zenbetia.define.map.SpatialReference;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.Feature;
import com.zenbetia.feature.IFeatureClass;
import com.zenbetia.feature.QueryFilter;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.geometry.Geometry;
import com.zenbetia.tools.map.tile.ITileLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CreateUpdateRect {
	/**
	 * Supplies the tileupdate_rect feature class and the edit session; createRect and insertRect
	 * both use it.
	 */
	private IWorkspace workspace = null;
	private ITileLogger logger = null;
	public CreateUpdateRect(IWorkspace workspace,ITileLogger tileLogger)
	{
		this.workspace = workspace;
		this.logger = tileLogger;
	}
	public void createRect(TileUpdateDocInfo docInfo) throws EcityException, JSONException
	{
		// Fetched once per call and used only to map each configured class name to a layer id,
		// even on the database path.
		JSONObject jsonMeta = getServiceInfo(docInfo.docUrl, docInfo.token);
		IFeatureClass fClass = workspace.getFeatureClass("tileupdate_rect");
		
		QueryFilter filter = new QueryFilter();
		int dataTimeLength = docInfo.dataTimeLength;
		// Cutoff for "recent": with dataTimeLength 24 it is the current local time minus 24 hours,
		// in the same text format as the addtime column.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, -dataTimeLength);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
		// The filter is built once and reused for every geometry; only its geometry changes inside
		// the loop, so it keeps selecting this document's rectangles added after the cutoff.
		String qyWhere = "glid="+ docInfo.docNo;
		qyWhere += " and addtime>'" + time + "'";
		filter.setWhere(qyWhere);
		boolean bUseDb = (docInfo.dbInfo != null);
		
		logger.info("开始根据更新要素生成更新区域,文档名称："+docInfo.docName);
		for(TileUpdateDocInfo.FeatureCfg fc : docInfo.featureCfgs)
		{
			int layerId = getLayerId(jsonMeta, fc.className);
			String where = fc.updateWhere;
			where = where.replace("{datetime}", time);
			List<Geometry> geometrys = null;
			if(bUseDb)
			{
				geometrys = queryGeometries(docInfo.dbInfo, fc.className, where, fc.updateGeometry, docInfo.srid);
			}
			else
			{
				JSONObject queryResult = queryLayer(docInfo.docUrl, layerId, where, fc.updateGeometry, docInfo.token);
				geometrys = parseGeometries(queryResult, docInfo.srid);
			}
			
			logger.info("图层:"+ fc.className + " 可能更新了"+ geometrys.size() + " 条数据!" + where);
			for(Geometry geometry : geometrys)
			{
				// Pads projected-looking extents by 5 units per side (xmin 1000, xmax 1010 becomes
				// 995, 1015) and smaller coordinates by 0.00005, so a point or thin line still
				// yields an area.
				Envelope envelope = geometry.getEnvelope(0.00001);
				// Both minima must exceed 100 for the larger padding; if either is 100 or below,
				// the small padding applies.
				if(envelope.xmin > 100 && envelope.ymin > 100)
				{
					envelope.xmin -= 5;
					envelope.xmax += 5;
					envelope.ymin -= 5;
					envelope.ymax += 5;
				}
				else
				{
					envelope.xmin -= 0.00005;
					envelope.xmax += 0.00005;
					envelope.ymin -= 0.00005;
					envelope.ymax += 0.00005;
				}
				filter.setGeometry(envelope);
				filter.setSpatialRel(docInfo.srid);
				// Finds the existing rectangles that insertRect may merge with or be contained by.
				List<Feature> features = fClass.search(filter);
				insertRect(fClass, docInfo.docNo, features, envelope, docInfo.srid);
			}
		}
		logger.info("根据更新要素生成更新区域完成!文档名称:"+docInfo.docName);
	}
	
	
	/**
	 * Writes one rectangle for an envelope. features are the rectangles found near it, lNo the
	 * document number and srid the spatial reference stamped on the new geometry.
	 */
	private void insertRect(IFeatureClass fClass,long lNo,List<Feature> features,Envelope envelope,int srid) throws EcityException
	{
		// A fresh envelope is grown here, so the caller's envelope stays unchanged.
		Envelope insEnvelope = new Envelope();
		insEnvelope.xmin = envelope.xmin;
		insEnvelope.xmax = envelope.xmax;
		insEnvelope.ymin = envelope.ymin;
		insEnvelope.ymax = envelope.ymax;
		insEnvelope.spatialReference = new SpatialReference();
		insEnvelope.spatialReference.wkid = srid;
		
		// Skips the insert only when exactly one rectangle, still pending (hasoper 0), strictly
		// encloses the envelope. Shared edges, more than one hit, or a rectangle being or already
		// exported (hasoper 1 or 2) go on to the merge and insert below.
		if(features.size() == 1 && features.get(0).getAttribute().getInt("hasoper") == 0)
		{
			Envelope tempEnvelope = features.get(0).getGeometry().getEnvelope(0);
			/**
			 * 数据在矩形范围内,不进行新矩形的插入
			 */
			if(tempEnvelope.xmin < insEnvelope.xmin && tempEnvelope.xmax > insEnvelope.xmax
					&& tempEnvelope.ymin < insEnvelope.ymin && tempEnvelope.ymax > insEnvelope.ymax)
			{
				return;
			}
		}
		
		/***
		 * 处理先前满足范围矩形
		 */
		String ids = "-1";
		// ids starts at -1 so the IN list is never empty; merging OIDs 7 and 9 gives "-1,7,9".
		for(Feature f : features)
		{
			int hasoper = f.getAttribute().getInt("hasoper");
			if(hasoper != 0)
				continue;
			Envelope tempEnvelope = f.getGeometry().getEnvelope(0);
			ids = ids + "," + f.getOID();
			// Grows insEnvelope to the union of itself and every pending rectangle, each of which
			// is then deleted below.
			if(tempEnvelope.xmin < insEnvelope.xmin)
				insEnvelope.xmin = tempEnvelope.xmin;
			if(tempEnvelope.ymin < insEnvelope.ymin)
				insEnvelope.ymin = tempEnvelope.ymin;
			if(tempEnvelope.xmax > insEnvelope.xmax)
				insEnvelope.xmax = tempEnvelope.xmax;
			if(tempEnvelope.ymax > insEnvelope.ymax)
				insEnvelope.ymax = tempEnvelope.ymax;
		}
		
		/**
		 * 插入新要素
		 */
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// The merged rectangle is stored as pending, with addtime and opertime both set to now, so
		// later createRect calls still find it within the time window.
		Feature newFeature = fClass.createFeature();
		newFeature.setGeometry(insEnvelope);
		newFeature.setValue("glid", lNo);
		newFeature.setValue("hasoper", "0");
		newFeature.setValue("addtime", now);
		newFeature.setValue("opertime", now);
		
		// The delete and the append share one edit, so the union replaces the merged rectangles
		// together. On failure it rolls back and logs the error without rethrowing, and createRect
		// moves to the next geometry.
		workspace.startEdit();
		try{
			/**
			 * 删除原先满足更新索引矩形
			 */
			workspace.getDb().executeSqlNoQuery("delete from tileupdate_rect where gid in ("+ids+")");
			/**
			 * 插入新的契合更新要素的包络矩形
			 */
			fClass.append(newFeature);
			workspace.endEdit();
		}
		catch(Exception e)
		{
			workspace.rollbackEdit();
			logger.error("更新区域保存失败:" + e);
		}
	}
	
	/**
	 * Reads the "geometry" member of each entry in the response's "features" array as a string and
	 * builds geometries in srid. A response without "features" throws JSONException.
	 */
	private List<Geometry> parseGeometries(JSONObject jsonObject,int srid) throws JSONException, EcityException
	{
		JSONArray array = jsonObject.getJSONArray("features");
		List<Geometry> geometrys = new ArrayList<Geometry>();
		for(int i=0;i<array.length();i++)
		{
			JSONObject jsonObject1 = array.getJSONObject(i);
			String geometry = jsonObject1.getString("geometry");
			Geometry geom = Geometry.getInstance(geometry, srid);
			geometrys.add(geom);
		}
		return geometrys;
	}
	/**
	 * Looks up the layer's object-id field first so that only that field comes back with the
	 * geometries. The where and geometry strings are URL-encoded and the token is appended as
	 * given.
	 */
	private JSONObject queryLayer(String docUrl,int layerId,String where,String geometry,String token) throws EcityException, JSONException
	{
		JSONObject jsonObject = null;
		JSONObject layerMeta = getLayerMeta(docUrl, layerId, token);
		String fieldName = getObjectIdField(layerMeta);
		String serverUrl = docUrl+"/"+layerId+"/query?token="+token+"&objectIds=&where="+URLEncoder.encode(where, StandardCharsets.UTF_8)+"&geometryType=esriGeometryEnvelope&geometry="+URLEncoder.encode(geometry, StandardCharsets.UTF_8);
		serverUrl += "&inSR=&spatialRel=esriSpatialRelIntersects&returnIdsOnly=false&returnCountOnly=false&returnGeometry=true&outSR=&outFields="+fieldName+"&f=json";
		String result = httpGet(serverUrl);
		jsonObject = new JSONObject(result);
		return jsonObject;
	}
	/**
	 * Opens a separate workspace in gdb mode on dbInfo. An empty geometry or where adds no filter
	 * of that kind, and only the first page of up to 10000 features is read.
	 */
	private List<Geometry> queryGeometries(DB_INFO dbInfo,String className,String where,String geometry,int srid) throws EcityException
	{
		List<Geometry> geometrys = new ArrayList<Geometry>();
		ConnectionProperty connProperty = new ConnectionProperty();
		connProperty.connectionmode = "gdb";
		connProperty.dbInfo = dbInfo;
		
		IWorkspace dbWorkspace = WorkspaceFactory.getWorkspace(connProperty);
		IFeatureClass featureClass = dbWorkspace.getFeatureClass(className);
		QueryFilter queryFilter = new QueryFilter();
		if(geometry != null && geometry.length() > 0)
			queryFilter.setGeometry(Geometry.getInstance(geometry,srid));
		if(where != null && where.length() > 0)
			queryFilter.setWhere(where);
		queryFilter.setReturnGeometry(true);
		queryFilter.setPageno(1);
		queryFilter.setPagesize(10000);
		List<Feature> fs = featureClass.search(queryFilter);
		for(Feature feature : fs)
		{
			geometrys.add(feature.getGeometry());
		}
		return geometrys;
	}
	
	/**
	 * Returns the name of the first field whose type is esriFieldTypeOID, ignoring case, or an
	 * empty string when there is none, which leaves outFields empty in queryLayer.
	 */
	private String getObjectIdField(JSONObject jsonMeta) throws JSONException
	{
		String fieldName = "";
		JSONArray array = jsonMeta.getJSONArray("fields");
		for(int i=0;i<array.length();i++)
		{
			JSONObject jsonObject = array.getJSONObject(i);
			String name = jsonObject.getString("name");
			String type = jsonObject.getString("type");
			if(type.equalsIgnoreCase("esriFieldTypeOID"))
				return name;
		}
		return fieldName;
	}
	private JSONObject getLayerMeta(String docUrl,int layerId,String token) throws EcityException, JSONException
	{
		JSONObject jsonObject = null;
		String result = httpGet(docUrl+"/"+layerId+"?f=json&token="+token);
		jsonObject = new JSONObject(result);
		return jsonObject;
	}
	/**
	 * Matches layer names ignoring case and returns the first matching id, or 0 when no name
	 * matches.
	 */
	private int getLayerId(JSONObject jsonMeta,String layerName) throws JSONException
	{
		int layerId = 0;
		JSONArray array = jsonMeta.getJSONArray("layers");
		for(int i=0;i<array.length();i++)
		{
			JSONObject jsonObject = array.getJSONObject(i);
			String name = jsonObject.getString("name");
			int id = jsonObject.getInt("id");
			if(layerName.equalsIgnoreCase(name))
				return id;
		}
		return layerId;
	}
	private JSONObject getServiceInfo(String docUrl,String token) throws EcityException, JSONException
	{
		JSONObject jsonObject = null;
		String result = httpGet(docUrl+"?f=json&token="+token);
		jsonObject = new JSONObject(result);
		return jsonObject;
	}
	/**
	 * Joins the response lines with no separators. Any error, including HttpURLConnection throwing
	 * on an error status, is wrapped in EcityException.
	 */
	private static String httpGet(String svrUrl) throws EcityException {
		String result = "";
		try {
			URL url = new URL(svrUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("GET");
			con.setRequestProperty("Content-Type", "text/xml");
			con.setRequestProperty("Charset", "UTF-8");
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(),"utf-8"))) {
				String line;
				while ((line = reader.readLine()) != null) {
					result += line;
				}
			}
			return result;
		} catch (Exception e) {
			throw new EcityException(e);
		}
	}
}
