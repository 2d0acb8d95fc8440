/*
 * Generates an XSD from Java code on the command line: the first argument is the output XSD path,
 * the second the root Java package, and any further arguments are import XSD and package pairs.
 * Each path becomes a schema declared in one SchemasManager under a prefix taken from its file
 * name. The main schema is then built from the classpath and written to the output file.
 */
package org.ow2.opensuit.xmlmap;

import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ow2.opensuit.xmlmap.schema.ISchema;
import org.ow2.opensuit.xmlmap.schema.SchemasManager;
import org.ow2.opensuit.xmlmap.utils.XmlHelper;
import org.w3c.dom.Document;

/**
 * XSD generation main class, generates an XSD schema from source code using:
 * <code>java org.ow2.opensuit.xmlmap.XsdGenerator [output_xsd_file] [java_package] ( [import_xsd_file] [import_package] )*</code>
 */
public class XsdGenerator
{
	public static void main(String[] args)
	{
		// With fewer than two arguments, only the usage line is printed and nothing is written.
		if (args.length < 2)
		{
			System.out.println("usage: GenXSD [output_xsd_file] [java_package] ( [import_xsd_file] [import_package] )*");
			
			return;
		}
		
		String xsdFile = args[0];
		String javaPackage = args[1];

		try
		{
			System.out.println("Generate XSD schema from code");
			System.out.println("-----------------------------");
			System.out.println("  - output file           : " + xsdFile);
			System.out.println("  - root code package     : " + javaPackage);
			
			SchemasManager schemas = new SchemasManager();

			ISchema mainSchema = schemas.declareSchema(getPrefix(xsdFile), xsdFile, javaPackage);
			
			// Imports are read in pairs from index 2 on, stepping by two.
			for (int i = 2; i < args.length; i+=2)
			{
				String importXsd = args[i];
				String importPrefix = getPrefix(importXsd);
				String importPack = args[i+1];
				System.out.println("  --> import file : " + importXsd + ", prefix : " + importPrefix + ", Java package: " + importPack);
				
				schemas.declareSchema(importPrefix, importXsd, importPack);
			}
			
			System.out.println("");

			mainSchema.buildFromClassPath();
			
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			Document xmlDoc = docBuilder.newDocument();

			mainSchema.generateXSD(xmlDoc);

			XmlHelper.serializeXml(xmlDoc, new FileOutputStream(xsdFile));
			
			System.out.println("... Done.");
		}
		catch (Exception e)
		{
			// Any exception is printed rather than rethrown, so main still returns normally.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the file name without directory and extension.
	 */
	private static String getPrefix(String iXsdFile)
	{
		// Only '/' counts as a directory separator, and the name is cut at its first dot:
		// "schemas/core.v1.xsd" gives "core.v1.xsd", then "core".
		String prefix = iXsdFile;
		int idx = prefix.lastIndexOf('/');
		if (idx >= 0)
		{
			prefix = prefix.substring(idx+1);
		}
		
		idx = prefix.indexOf('.');
		if (idx >= 0)
		{
			prefix = prefix.substring(0, idx);
		}
		
		return prefix;
	}
}
