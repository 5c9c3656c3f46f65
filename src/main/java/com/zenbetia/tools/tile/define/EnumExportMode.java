package com.zenbetia.tools.tile.define;

/**
 * @demo
 * @brief 枚举：导出模式
 */
public class EnumExportMode {
        // 新增量的替换 
	public static String enumExportMode_NewOverride = "newoverride";
        // 全部拷贝 旧的先拷贝，新的在替换 
	public static String enumExportMode_NewCopy = "newcopy";
        // 部分范围的复制，指定范围外的不拷贝
	public static String enumExportMode_PartCopy = "partcopy";
         // 部分范围的替换
	public static String enumExportMode_PartOverride = "partoverride";
        // 只增量，不替换
	public static String enumExportMode_NewOnly = "newonly";
}
