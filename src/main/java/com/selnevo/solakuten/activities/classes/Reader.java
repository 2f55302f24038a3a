/*
 * Holds a reader's ID, name and occupied flag, plus a finish-reader string that only the
 * four-argument constructor sets. The three-argument form leaves it null. Values are fixed after
 * construction and read through getters.
 */
package com.selnevo.solakuten.activities.classes;

public class Reader {
	private String ReaderID;
	private String Name;
	/**
	 * This is a boxed Boolean, so a null occupied value is stored as given and throws
	 * NullPointerException if a caller unboxes it.
	 */
	private Boolean Occupied;
	private String FinishReader;
	
	public Reader (String readerID, String name, Boolean occupied) {
		setReaderID(readerID);
		setName(name);
		setOccupied(occupied);
	}
	
	public Reader (String readerID, String name, Boolean occupied, String finishReader) {
		setReaderID(readerID);
		setName(name);
		setOccupied(occupied);
		setFinishReader(finishReader);
	}

	public String getReaderID() {
		return ReaderID;
	}

	public String getName() {
		return Name;
	}

	public Boolean getOccupied() {
		return Occupied;
	}
	
	public String getFinishReader() {
		return FinishReader;
	}

	private void setReaderID(String readerID) {
		ReaderID = readerID;
	}

	private void setName(String name) {
		Name = name;
	}

	private void setOccupied(Boolean occupied) {
		Occupied = occupied;
	}
	
	private void setFinishReader(String finishReader) {
		FinishReader = finishReader;
	}
}
