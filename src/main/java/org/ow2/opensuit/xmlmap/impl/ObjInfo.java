package org.ow2.opensuit.xmlmap.impl;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What is known of one object of a model: its parent's info, where it was read from, and the
 * messages gathered on it. Levels 0 and 1 are errors, 2 and 3 warnings, 4 and 5 infos.
 */
public class ObjInfo {

	private static final String[] LEVEL_NAMES = { "ERROR", "ERROR", "WARNING", "WARNING", "INFO", "INFO" };

	private ObjInfo parent;
	private Object object;
	private URL location;
	private int line;
	/**
	 * Hashtable rejects null keys, so setMappingLocation needs a non-null mapping name;
	 * getLine(String) checks for null before looking one up.
	 */
	private Hashtable mappingLines = new Hashtable();
	private List messages = new ArrayList();

	public ObjInfo(ObjInfo iParent, Object iObject) {
		parent = iParent;
		object = iObject;
	}

	public ObjInfo getParent() {
		return parent;
	}

	public Object getObject() {
		return object;
	}

	public void setLocation(URL iLocation, int iLine) {
		location = iLocation;
		line = iLine;
	}

	public URL getLocation() {
		return location;
	}

	public int getLine() {
		return line;
	}

	/**
	 * Records the line where the named mapping (attribute or child) was read.
	 */
	public void setMappingLocation(String iMappingName, int iLine) {
		mappingLines.put(iMappingName, Integer.valueOf(iLine));
	}

	/**
	 * The line of the named mapping, or the object's own line when unknown.
	 */
	public int getLine(String iMappingName) {
		Integer mappingLine = iMappingName == null ? null : (Integer) mappingLines.get(iMappingName);
		// Falls back to the object's line. For example, an unrecorded mapping gives the line of
		// its object, which is 0 when setLocation was never called.
		return mappingLine == null ? line : mappingLine.intValue();
	}

	public void addMessage(String iMappingName, int iLevel, String iText) {
		addMessage(iMappingName, iLevel, iText, null);
	}

	public void addMessage(String iMappingName, int iLevel, String iText, Throwable iCause) {
		messages.add(new Message(iMappingName, iLevel, iText, iCause));
	}

	/**
	 * The list of {@link Message}s, in the order they were added.
	 */
	public List getMessages() {
		// The list itself is returned, so changing it changes this object's messages.
		return messages;
	}

	/**
	 * True when a message of a level lower than or equal to iMaxLevel exists.
	 */
	public boolean hasMessages(int iMaxLevel) {
		for (int i = 0; i < messages.size(); i++) {
			// Lower levels are more severe: hasMessages(1) is true for levels 0 and 1, the errors.
			if (((Message) messages.get(i)).getLevel() <= iMaxLevel)
				return true;
		}
		return false;
	}

	/**
	 * Prints the messages of a level lower than or equal to iMaxLevel, with file, line, class and
	 * mapping name.
	 */
	public void dumpMessages(int iMaxLevel, PrintWriter iWriter) {
		for (int i = 0; i < messages.size(); i++) {
			Message msg = (Message) messages.get(i);
			if (msg.getLevel() > iMaxLevel)
				continue;
			// Levels outside 0..5 are clamped to index the names: -3 prints ERROR and 9 prints
			// INFO.
			iWriter.print(LEVEL_NAMES[Math.min(Math.max(msg.getLevel(), 0), 5)]);
			iWriter.print(" in ");
			iWriter.print(location == null ? "?" : location.toExternalForm());
			iWriter.print(" line ");
			// Each message is reported at its own mapping's line when that line is known.
			iWriter.print(getLine(msg.getMappingName()));
			iWriter.print(" - ");
			iWriter.print(object == null ? "?" : object.getClass().getName());
			if (msg.getMappingName() != null)
				iWriter.print(" [" + msg.getMappingName() + "]");
			iWriter.print(": ");
			iWriter.println(msg.getText());
			if (msg.getCause() != null)
				iWriter.println("\tcaused by: " + msg.getCause());
		}
	}

	/**
	 * One message on an object.
	 */
	public static class Message {
		private String mappingName;
		private int level;
		private String text;
		private Throwable cause;

		public Message(String iMappingName, int iLevel, String iText, Throwable iCause) {
			mappingName = iMappingName;
			level = iLevel;
			text = iText;
			cause = iCause;
		}

		public String getMappingName() {
			return mappingName;
		}

		public int getLevel() {
			return level;
		}

		public String getText() {
			return text;
		}

		public Throwable getCause() {
			return cause;
		}
	}
}
