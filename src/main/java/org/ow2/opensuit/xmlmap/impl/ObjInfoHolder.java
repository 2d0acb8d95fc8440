package org.ow2.opensuit.xmlmap.impl;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Holds the infos of the objects of a model, in registration order, and dumps their messages.
 */
public class ObjInfoHolder {

	private List infos = new ArrayList();
	/**
	 * Keyed by identity, so distinct but equal objects keep separate infos.
	 */
	private IdentityHashMap obj2Info = new IdentityHashMap();

	/**
	 * Registers an info; the first info registered for an object is the one found for it.
	 */
	public void addInfo(ObjInfo iInfo) {
		infos.add(iInfo);
		// An info for a null object, or a later info for an already known object, is still listed
		// and dumped, but getInfo never returns it.
		if (iInfo.getObject() != null && !obj2Info.containsKey(iInfo.getObject()))
			obj2Info.put(iInfo.getObject(), iInfo);
	}

	public void removeAllInfo() {
		infos.clear();
		obj2Info.clear();
	}

	/**
	 * Returns the info of an object, or null.
	 */
	public ObjInfo getInfo(Object iObject) {
		return (ObjInfo) obj2Info.get(iObject);
	}

	/**
	 * The list of registered {@link ObjInfo}s.
	 */
	public List getInfos() {
		// The list itself is returned. InitializableObjInfoHolder.initializeAll relies on infos
		// added during its loop being reached.
		return infos;
	}

	/**
	 * True when an object has a message of a level lower than or equal to iMaxLevel.
	 */
	public boolean hasMessages(int iMaxLevel) {
		for (int i = 0; i < infos.size(); i++) {
			if (((ObjInfo) infos.get(i)).hasMessages(iMaxLevel))
				return true;
		}
		return false;
	}

	/**
	 * Prints every message of a level lower than or equal to iMaxLevel, then flushes the writer.
	 */
	public void dumpMessages(int iMaxLevel, PrintWriter iWriter) {
		for (int i = 0; i < infos.size(); i++) {
			((ObjInfo) infos.get(i)).dumpMessages(iMaxLevel, iWriter);
		}
		iWriter.flush();
	}
}
