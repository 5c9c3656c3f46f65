/*
 * Holds one document's settings as TileUpdateCfgManager reads and writes them, with its feature
 * rules kept as a list of FeatureCfg items.
 */
package com.zenbetia.tools.map.tile.timer;

import com.zenbetia.define.common.DB_INFO;

import java.util.ArrayList;
import java.util.List;

public class TileUpdateDocInfo
{
	/**
	 * Each field is written to and read from the JSON key of the same name in a rule row.
	 */
	public static class FeatureCfg
	{
		public String className = "";
		public String updateTimeField="";
		public String updateWhere = "";
		public String updateGeometry = "";
	}
	public long docNo = 0;
	public String docName = "";//文档名称
	public String cachePath = "";//缓存根目录
	public String token = "";
	public int dataTimeLength = 24 * 7;//数据时长
	//缓存切片对应的srid
	public int srid = 2437;
	//数据库链接信息
	public DB_INFO dbInfo = null;
	//服务发布地址
	public String docUrl = "";
	//执行方式：0--每天固定点执行一次  1--开启轮询  2--只执行一次
	public int execMode = 0;
	//执行时间点
	public int timing = 0;
	//轮询间隔(分钟)
	public int poll = 30;
	public List<FeatureCfg> featureCfgs = new ArrayList<TileUpdateDocInfo.FeatureCfg>();
}
