/*
 * Redraws cached tiles for the pending rectangles that CreateUpdateRect stored in tileupdate_rect.
 * updateTileByDoc selects a document's rectangles with hasoper 0 and marks them 1 in one edit. It
 * exports tiles for each rectangle through updateTileByRect, then writes 2 for exported and 0 for
 * failed rectangles in a second edit. updateTileByRect asks ArcServerTile for the service's
 * default tile parameters and exports compact tiles inside the envelope at all of those scales.
 */
package com.zenbetia.tools.map.tile.timer;

import com.zenbetia.datasource.IWorkspace;
import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.Feature;
import com.zenbetia.feature.IFeatureClass;
import com.zenbetia.feature.QueryFilter;
import com.zenbetia.geometry.Envelope;
import com.zenbetia.tools.map.tile.ITileLogger;
import com.zenbetia.tools.map.tile.arcgis.ArcServerTile;
import com.zenbetia.tools.tile.define.EnumExportMode;
import com.zenbetia.tools.tile.define.TileMapParams;

import java.util.List;

import org.codehaus.jettison.json.JSONException;

public class TileUpdateByRect {
	private IWorkspace workspace = null;
	private List<TileUpdateDocInfo> docInfos = null;
	private ITileLogger logger = null;
	public TileUpdateByRect(IWorkspace workspace,ITileLogger tileLogger)
	{
		this.workspace = workspace;
		this.logger = tileLogger;
	}
	
	public void updateTileByDoc(TileUpdateDocInfo doc) throws EcityException, JSONException
	{
		long lNo = doc.docNo;
		IFeatureClass featureClass = workspace.getFeatureClass("tileupdate_rect");
		QueryFilter filter = new QueryFilter();
		// Only pending rectangles of this document; those marked 1 or 2 are left alone.
		filter.setWhere("glid="+lNo+" and hasoper=0");
		List<Feature> features = featureClass.search(filter);
		if(features.size()==0)return;
		logger.info("查询到 "+ features.size() + " 个区域需要更新瓦片!");
    	// Marks every selected rectangle 1 before any tiles are drawn. The export loop below works
    	// from the same in-memory features whether or not this edit commits.
    	workspace.startEdit();
    	try{
    		for(Feature feature : features)
		    {
    			feature.setValue("hasoper", "1");
    			featureClass.updateAtt(feature.getOID(), feature);
		    }
    		workspace.endEdit();
    	}
    	catch(Exception e)
    	{
    		workspace.rollbackEdit();
    	}
    	
    	for(Feature feature : features)
	    {
		    // The cast relies on the rectangles being written as envelopes, as insertRect does.
		    Envelope envelope = (Envelope)feature.getGeometry();
		    try{
			    updateTileByRect(doc, envelope);
			    // setValue changes only the in-memory feature; the status reaches the table in the
			    // edit after the loop.
			    feature.setValue("hasoper", "2");
			    logger.info("更新完成 区域："+envelope.xmin + "," + envelope.ymin + "," + envelope.xmax + "," + envelope.ymax+" !");
		    }
		    catch(Exception e)
		    {
			    // A rectangle whose export failed goes back to pending, so a later run exports it.
			    feature.setValue("hasoper", "0");
			    logger.error("更新失败 区域："+envelope.xmin + "," + envelope.ymin + "," + envelope.xmax + "," + envelope.ymax+" "+e);
		    }
	    }
    	
    	// Stores each rectangle's outcome: 2 when exported, 0 when its export failed.
    	workspace.startEdit();
    	try{
    		for(Feature feature : features)
		    {
    			featureClass.updateAtt(feature.getOID(), feature);
		    }
    		workspace.endEdit();
    	}
    	catch(Exception e)
    	{
    		workspace.rollbackEdit();
    		logger.error("更新区域状态失败:" + e);
    	}
    	logger.info("更新瓦片完成!");
	}
	
	/**
	 * Exports a single envelope for a document, using the service URL with its token appended for
	 * both the tile parameters and the export.
	 */
	public void updateTileByRect(TileUpdateDocInfo doc,Envelope envelope) throws EcityException, JSONException
	{
		String workDir = doc.cachePath;
		String mapName = doc.docName;
	    String serverUrl = doc.docUrl + "?token=" + doc.token;
	    TileMapParams desMapParams = ArcServerTile.getArcgisDefaultTileMapParams(serverUrl);
	    ArcServerTile serverTile = new ArcServerTile(workDir, mapName, desMapParams, serverUrl);
	    // Covers every scale of the service's default tile scheme within the envelope, replacing
	    // existing tiles in the cache at cachePath.
	    serverTile.exportCompactTileOfPartMap(envelope, desMapParams.scales, EnumExportMode.enumExportMode_NewOverride);
	}
}
