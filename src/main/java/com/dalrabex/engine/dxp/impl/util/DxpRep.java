/*
 * Holds only the root element name of a DxpRep reply document.
 */
package com.dalrabex.engine.dxp.impl.util;

/** 
 * 
 * Dxp<b>Rep</b>ly文件定义
 *
 */
public class DxpRep {
	public static final String RootNodeName = "DxpRep";
}
