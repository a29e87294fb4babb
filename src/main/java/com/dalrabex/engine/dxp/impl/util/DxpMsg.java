/*
 * Reads single values out of an already parsed DxpMsg XML document by evaluating an XPath
 * expression against it. The prefixes ns, ds and xsi are bound to fixed namespace URIs so
 * expressions can address namespaced elements. Each call builds its own XPath object, so calls
 * share no state.
 */
package com.dalrabex.engine.dxp.impl.util;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/** 
 * 
 * DxpMsg Message Body定义
 * <p>
 * 这个类只能进行解析，不能用于创建对象
 *
 */
public class DxpMsg {
	
	public static final String RootNodeName = "DxpMsg";
	
	protected static final String NS = "http://www.chinaport.gov.cn/dxp";
	protected static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	protected static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/** 
	 * 取得xpath指定的XML元素
	 * <p>
	 * 直接根据xpath获得XML元素值，无需反序列化各种元素对象
	 * 
	 * @param doc XML Document
	 * @param xpath DxpMsg内XML Element的XPath
	 * @return xpath指定的XML Element的值
	 * @throws XPathExpressionException 
	 */
	public String get(Document doc, String xpath) throws XPathExpressionException {
		XPath xp = XPathFactory.newInstance().newXPath();
		xp.setNamespaceContext(new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				String uri = null;
				if(null == prefix) {
					return uri;
				}
				// Any other prefix falls through and returns null, the same as a null prefix.
				switch(prefix) {
				case "ns":
					uri = NS;
					break;
				case "ds":
					uri = DS;
					break;
				case "xsi":
					uri = XSI;
					break;
				}
				return uri;
			}
			@Override
			public String getPrefix(String namespaceURI) {
				return null;
			}

			@Override
			public Iterator getPrefixes(String namespaceURI) {
				return null;
			}
			
		});
		// Evaluating without a return type yields the string value of the first matching node, or
		// an empty string when nothing matches.
		return xp.evaluate(xpath, doc);
	}
}
