/*
 * Reads an INI-style file into memory and keeps two views of it in step: the list of trimmed file
 * lines, and parallel per-subject vectors of variable names and values. The constructor loads the
 * lines first and then parses them into the subject, variable and value vectors. setValue,
 * deleteValue and deleteSubject change both views, and saveFile writes the line list back out. A
 * subject's lines are located by scanning for its bracketed header and then calling endOfSubject.
 * When saveOnChange is set, each of those edits also writes the file at once.
 */
package com.alsalia.resource.deployment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

public class IniFile {
	/* =========================== IniFile Members ================================= */

	protected String m_fileName;
	/**
	 * One trimmed string per file line, in file order; writeFile emits exactly these, so comments
	 * and blank lines survive a save.
	 */
	protected Vector m_lines;
	/**
	 * Index i here names a subject whose variable names are the Vector at index i of m_variables
	 * and whose values are the Vector at index i of m_values, with matching positions inside those
	 * inner Vectors.
	 */
	protected Vector m_subjects;
	protected Vector m_values;
	protected Vector m_variables;
	/**
	 * When true, setValue, deleteValue and deleteSubject each call saveFile after changing memory.
	 */
	protected boolean m_saveOnChange = false;

	/* ============================ IniFile Ctors ================================= */

	public IniFile() {
		m_lines = new Vector();
		m_subjects = new Vector();
		m_variables = new Vector();
		m_values = new Vector();
	}

	public IniFile(String fileName) {
		this(fileName, false);
	}

	public IniFile(String fileName, boolean saveOnChange) {
		this();
		m_saveOnChange = saveOnChange;
		m_fileName = fileName;

		// A missing file is created holding only a comment header line, which parseLines then
		// skips. If it cannot be created, the IniFile starts empty.
		if (!(new File(fileName)).exists()) {
			if (!createFile()) {
				return;
			}
		}

		// loadFile must run before parseLines, because parseLines reads only m_lines.
		loadFile();

		parseLines();
	}

	/* ===================== IniFile Protected Methods ========================== */


	protected boolean addAssignment(String subject, String assignment) {
		// Splits at the first '=', so "a=b=c" gives variable "a" and value "b=c"; an empty name or
		// empty value is rejected, and setLine is false because the line is already in m_lines.
		int loc = assignment.indexOf("=");
		String varname = assignment.substring(0, loc);
		String value = assignment.substring(loc + 1, assignment.length());
		if (value.length() == 0 || varname.length() == 0) {
			return false;
		} else {
			return addValue(subject, varname, value, false);
		}
	}

	protected void addSubjectLine(String subjectName) {
		m_lines.addElement("[" + subjectName + "]");
	}

	protected void addSubjectLineAt(String subjectName, String afterSubject) {
		m_lines.insertElementAt("[" + subjectName + "]",
				endOfSubject(findSubjectLine(afterSubject)));
	}

	/**
	 * Returns false for a null or empty subject or name, which is how assignments seen before any
	 * header are dropped during parsing.
	 */
	protected boolean addValue(String subject, String varName, String value, boolean setLine) {
		if (subject == null || subject.length() == 0) {
			return false;
		}

		if (varName == null || varName.length() == 0) {
			return false;
		}

		Vector vars, vals;

		// A new subject gets empty inner Vectors appended at the same index, keeping the three
		// outer Vectors parallel.
		if (!m_subjects.contains(subject)) {
			m_subjects.addElement(subject);
			m_variables.addElement(new Vector());
			m_values.addElement(new Vector());
		}

		int iSubject = m_subjects.indexOf(subject);

		vars = (Vector) m_variables.elementAt(iSubject);
		vals = (Vector) m_values.elementAt(iSubject);

		if (!vars.contains(varName)) {
			vars.addElement(varName);
			vals.addElement(value);
		}

		// An existing name keeps its position and only has its value replaced, so a key repeated
		// in the file ends up holding its last value.
		vals.setElementAt(value, vars.indexOf(varName));

		if (setLine) {
			setLine(subject, varName, value);
		}

		return true;
	}

	/**
	 * Inserts an empty line right after the subject's last assignment; does nothing if the header
	 * is absent.
	 */
	protected void appendBlankLine(String afterSubject) {
		int iLoc = findSubjectLine(afterSubject);
		if (iLoc == -1) { // big problem
			return;
		}

		int iEnd = endOfSubject(iLoc);

		m_lines.insertElementAt("", iEnd);
	}

	/**
	 * Writes the in-memory lines, not the file on disk, to the name plus ".bak"; a failure is
	 * printed, not thrown.
	 */
	public void backupFile() {
		String newFileName = m_fileName + ".bak";

		try {
			writeFile(newFileName);
		} catch (IOException e) {
			System.out.println("IniFile backup failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	protected boolean createFile() {
		try {
			Writer fio = new OutputStreamWriter(new FileOutputStream(m_fileName));

			// Print Header
			fio.write(";INI File: " + m_fileName + System.getProperty("line.separator"));

			fio.close();
		} catch (IOException e) {
			System.out.println("IniFile create failed: " + e.getMessage());
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * The subject's maps are removed first, then its lines, from the header up to endOfSubject.
	 */
	public void deleteSubject(String subject) {
		int vIndex = m_subjects.indexOf(subject);
		if (vIndex == -1) {
			return;
		}

		m_values.removeElementAt(vIndex);
		m_variables.removeElementAt(vIndex);
		m_subjects.removeElementAt(vIndex);

		int begin = findSubjectLine(subject);

		int end = endOfSubject(begin);

		// Removing at begin each time works because later lines shift down; with the header at 4
		// and last assignment at 6, end is 7 and three lines go.
		for (int i = begin; i < end; i++) {
			m_lines.removeElementAt(begin);
		}

		if (m_saveOnChange) {
			saveFile();
		}
	}

	public void deleteValue(String subject, String varName) {
		int vIndex = m_subjects.indexOf(subject);
		if (vIndex == -1) {
			return;
		}

		Vector values = (Vector) m_values.elementAt(vIndex);
		Vector vars = (Vector) m_variables.elementAt(vIndex);

		int index = vars.indexOf(varName);
		if (index == -1) {
			return;
		}

		values.removeElementAt(index);
		vars.removeElementAt(index);

		int iAssign = findAssignmentLine(subject, varName);
		if (iAssign != -1) {
			m_lines.removeElementAt(iAssign);
		}

		// Removing the last variable also drops the subject and its header through deleteSubject,
		// which may save on its own as well.
		if (vars.size() == 0) { // Remove empty subject
			deleteSubject(subject);
		}

		if (m_saveOnChange) {
			saveFile();
		}
	}

	protected int endOfSubject(int begin) {
		int end = begin + 1;

		if (begin >= m_lines.size()) {
			return m_lines.size();
		} else {
			for (int i = begin + 1; i < m_lines.size(); i++) {
				if (isanAssignment((String) m_lines.elementAt(i))) {
					end = i + 1;
				}

				if (isaSubject((String) m_lines.elementAt(i))) {
					// line i starts the next subject
					return end;
				}
			}
		}

		return end;
	}

	protected int findAssignmentBetween(String variableName, int begin, int end) {
		for (int i = begin; i < end; i++) {
			// Matches by the prefix "name=", so "ab=1" is not found when looking for "a".
			if (((String) m_lines.elementAt(i)).startsWith(variableName + "=")) {
				return i; // found
			}
		}

		return -1; // not found
	}

	protected int findAssignmentLine(String subjectName, String variableName) {
		int begin = findSubjectLine(subjectName);
		int end = endOfSubject(begin);

		return findAssignmentBetween(variableName, begin, end);
	}

	/**
	 * Compares the whole trimmed line with "[name]" and returns the first match, or -1.
	 */
	protected int findSubjectLine(String subjectName) {
		String subject = "[" + subjectName + "]";

		for (int i = 0; i < m_lines.size(); i++) {
			if (subject.equals(m_lines.elementAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Built from m_lines in file order, so repeated keys appear more than once; null for an
	 * unknown subject.
	 */
	public Vector getAssignments(String subject) {
		if ((m_subjects.indexOf(subject)) == -1) {
			return null;
		}

		Vector out = new Vector();

		int begin = findSubjectLine(subject);
		int end = endOfSubject(begin);

		String line;
		for (int i = begin; i < end; i++) {
			line = (String) m_lines.get(i);
			if (isanAssignment(line)) {
				out.add(line);
			}
		}

		return out;
	}

	public String getFileName() {
		return m_fileName;
	}

	public Vector getLines() {
		// A shallow copy, so adding or removing elements does not touch the stored lines.
		return (Vector) m_lines.clone();
	}

	public Vector getLines(String subject) {
		if ((m_subjects.indexOf(subject)) == -1) {
			return null;
		}

		Vector out = new Vector();

		int begin = findSubjectLine(subject);
		int end = endOfSubject(begin);

		for (int i = begin; i < end; i++) {
			out.add(m_lines.get(i));
		}

		return out;
	}

	public String[] getSubjects() {
		String[] out = new String[m_subjects.size()];
		m_subjects.copyInto(out);
		return out;
	}

	public String getValue(String assignment) {
		// Without '=', indexOf gives -1 and the whole string is returned.
		int loc = assignment.indexOf("=");
		return assignment.substring(loc + 1, assignment.length());
	}

	/**
	 * A missing subject or variable yields an empty string rather than null.
	 */
	public String getValue(String subject, String variable) {
		int vIndex = m_subjects.indexOf(subject);

		if (vIndex == -1) {
			return "";
		}

		Vector values = (Vector) m_values.elementAt(vIndex);

		Vector vars = (Vector) m_variables.elementAt(vIndex);

		int index = vars.indexOf(variable);

		if (index != -1) {
			return (String) values.elementAt(index);
		} else {
			return "";
		}
	}

	/**
	 * Unknown subjects give an empty Vector; values come from the lines, so repeated keys repeat
	 * here.
	 */
	public Vector getValues(String subject) {
		Vector out = new Vector();

		if ((m_subjects.indexOf(subject)) == -1) {
			return out;
		}

		Enumeration e = getAssignments(subject).elements();

		while (e.hasMoreElements()) {
			out.add(getValue((String) e.nextElement()));
		}

		return out;
	}

	public String getVariable(String assignment) {
		// The argument must contain '='; otherwise substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		int loc = assignment.indexOf("=");
		return assignment.substring(0, loc);
	}

	public String[] getVariables(String subject) {
		int vIndex = m_subjects.indexOf(subject);

		if (vIndex != -1) {
			Vector vars = (Vector) m_variables.elementAt(vIndex);
			String[] out = new String[vars.size()];
			vars.copyInto(out);
			return out;
		} else {
			return new String[0];
		}
	}

	/**
	 * Loaded lines are trimmed, so the leading-space case only arises for lines added later.
	 */
	protected boolean isaBlankLine(String testString) {
		return
			testString.startsWith(" ") ||
			testString.equals("");
	}

	protected boolean isaComment(String testString) {
		return testString.startsWith(";");
	}

	protected boolean isaSubject(String testString) {
		return
			testString.startsWith("[") &&
			testString.endsWith("]");
	}

	protected boolean isanAssignment(String testString) {
		return (testString.indexOf("=") != -1 && !testString.startsWith(";"));
	}

	/**
	 * Clears all four Vectors, so the subject maps stay empty until parseLines runs again; a read
	 * failure is printed and leaves them empty.
	 */
	public void loadFile() {
		m_lines = new Vector();
		m_subjects = new Vector();
		m_variables = new Vector();
		m_values = new Vector();

		try {
			BufferedReader din = new BufferedReader(new InputStreamReader(new FileInputStream(m_fileName)));

			try {
				String inString = "";
				while (true) {
					inString = din.readLine();
					if (inString == null) {
						break;
					}
					m_lines.addElement(inString.trim()); // strip off spaces
				}
			} finally {
				din.close();
			}
		} catch (IOException e) {
			System.out.println("IniFile load failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Prints every subject followed by each of its variables and values, or a usage line when not
	 * given exactly one argument.
	 */
	public static void main(String args[]) {

		if (args.length == 1) {
			IniFile f = new IniFile(args[0]);

			String[] subjects = f.getSubjects();

			for (int i = 0; i < subjects.length; i++) {
				System.out.println(subjects[i]);
				String[] vars = f.getVariables(subjects[i]);
				for (int j = 0; j < vars.length; j++) {
					System.out.println("\t  " + vars[j] + " = " + f.getValue(subjects[i], vars[j]));
				}
			}
		} else {
			System.out.println("IniFile <filename>");
			System.exit(0);
		}
	}

	/**
	 * Re-adds the saved assignments after deleting the subject; since the header is then missing,
	 * setLine appends it at the end of the lines, followed by a blank line.
	 */
	protected void moveToEnd(String subject) {
		Vector assigns = getAssignments(subject);

		deleteSubject(subject);

		Enumeration e = assigns.elements();

		String assignment;
		while (e.hasMoreElements()) {
			assignment = (String) e.nextElement();
			setValue(subject, getVariable(assignment), getValue(assignment));
		}

		appendBlankLine(subject);
	}

	/**
	 * subject stays null until the first header, so earlier assignments are rejected by addValue.
	 */
	protected void parseLines() {
		String subject = null;
		String line;

		for (int iLoc = 0; iLoc < m_lines.size(); iLoc++) {
			line = (String) m_lines.elementAt(iLoc);

			if (isaSubject(line)) {
				subject = line.substring(1, line.length() - 1);
			} else {
				if (isanAssignment(line)) {
					addAssignment(subject, line);
				}
			}
		}
	}

	public void saveFile() {
		try {
			writeFile(m_fileName);
		} catch (IOException e) {
			System.out.println("IniFile save failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * A missing header is appended as the last line; a new assignment goes right after the
	 * subject's last assignment, while an existing one is replaced in place.
	 */
	protected void setLine(String subject, String varName, String value) {
		int begin = findSubjectLine(subject);

		if (begin == -1) {
			addSubjectLine(subject);
			begin = m_lines.size() - 1;
		}

		int end = endOfSubject(begin);

		int assignment = findAssignmentBetween(varName, begin, end);

		if (assignment == -1) { // not found
			m_lines.insertElementAt(varName + "=" + value, end);
		} else {
			m_lines.setElementAt(varName + "=" + value, assignment);
		}
	}

	/**
	 * Saves when saveOnChange is set even if addValue rejected the input and returned false.
	 */
	public boolean setValue(String subject, String varName, String value) {
		boolean okay = addValue(subject, varName, value, true);

		if (m_saveOnChange) {
			saveFile();
		}

		return okay;
	}

	protected void writeFile(String fileName) throws IOException {
		// Written in the default charset that loadFile reads with. A failure goes to the caller.
		Writer fio = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));

		try {
			for (int i = 0; i < m_lines.size(); i++) {
				fio.write(m_lines.elementAt(i) + System.getProperty("line.separator"));
			}
		} finally {
			fio.close();
		}
	}
}
