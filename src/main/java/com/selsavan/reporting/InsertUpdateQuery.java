/*
 * Builds and runs a parameterized SQLite upsert. Callers register column/value pairs, some marked
 * as key columns, and Perform then selects by the keys and either inserts every column or updates
 * them in place. Values are kept as strings and bound as ? arguments in registration order, so
 * placeholder order and argument order match.
 */
package com.selsavan.reporting;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.ListIterator;

public class InsertUpdateQuery {
	/**
	 * One registered column: its name, its value as text, and whether an update adds the value to
	 * the stored one instead of replacing it.
	 */
	class ColumnValue
	{
		public String strColumn;
		public String strValue;
		public boolean bIncrement;
	}
	String m_strTable = "";
	ArrayList<ColumnValue> m_ColumnsValues = new ArrayList<ColumnValue>();
	/**
	 * Holds the same ColumnValue objects as m_ColumnsValues for key columns, so a key column also
	 * appears in the SET and INSERT lists.
	 */
	ArrayList<ColumnValue> m_ColumnsValuesKey = new ArrayList<ColumnValue>();
	
	public InsertUpdateQuery(String table)
	{
		m_strTable = table;
	}

	void AddColumnValue(String column, String value, boolean key, boolean increment)
	{
		ColumnValue columnvalue = new ColumnValue();
		columnvalue.strColumn = column;
	        columnvalue.strValue = value;
		columnvalue.bIncrement = increment;

		m_ColumnsValues.add(columnvalue);
	
		if(key)
			m_ColumnsValuesKey.add(columnvalue);
	}

	void AddColumnValue(String column, long value, boolean key, boolean increment)
	{
		AddColumnValue(column, String.valueOf(value), key, increment);
	}

	void AddColumnValue(String column, int value, boolean key, boolean increment)
	{
		AddColumnValue(column, String.valueOf(value), key, increment);
	}	

	void AddColumnValue(String column, boolean value, boolean key, boolean increment)
	{
		// The byte widens to the int overload, so true is stored as "1" and false as "0".
		AddColumnValue(column, value ? (byte)1 : (byte)0, key, increment);
	}

	String GetQueryString(ArrayList<ColumnValue> columnvalue)
	{
		StringBuilder query_col = new StringBuilder();
		boolean first = true;
		
		ListIterator<ColumnValue> iterateur;
		iterateur = columnvalue.listIterator();

		while(iterateur.hasNext())
		{
			ColumnValue element = iterateur.next();

			if (first)
				first = false;
			else
			{
				query_col.append(" AND ");
			}
			query_col.append("`" + element.strColumn + "` = ? ");
		}

		return query_col.toString();
	}

	String GetUpdateString(ArrayList<ColumnValue> columnvalue)
	{
		StringBuilder query_col = new StringBuilder();
		boolean first = true;
		
		ListIterator<ColumnValue> iterateur;
		iterateur = columnvalue.listIterator();

		while(iterateur.hasNext())
		{
			ColumnValue element = iterateur.next();

			if (first)
				first = false;
			else
			{
				query_col.append(" , ");
			}

			// An increment column becomes `count` = `count` + ?, so on update its value is a
			// delta, while Perform's INSERT stores the same value as the starting total.
			if(element.bIncrement)
				query_col.append("`" + element.strColumn + "` = `" + element.strColumn + "` + ? ");
			else
				query_col.append("`" + element.strColumn + "` = ? ");
		}

		return query_col.toString();
	}

	String[] GetColumnsValues(ArrayList<ColumnValue> columnvalue)
	{
		return GetColumnsValues(columnvalue, null);
	}

	String[] GetColumnsValues(ArrayList<ColumnValue> columnvalue, ArrayList<ColumnValue> columnvalue2)
	{
		String[] values;
		ListIterator<ColumnValue> iterateur;
		int i = 0;

		// The second list's values follow the first's, which matches an UPDATE whose SET
		// placeholders come before its WHERE placeholders.
		if(columnvalue2 == null)
			values = new String[columnvalue.size()];
		else
			values = new String[columnvalue.size() + columnvalue2.size()];

		iterateur = columnvalue.listIterator();
		while(iterateur.hasNext())
		{
			ColumnValue element = iterateur.next();

			values[i] = element.strValue;
			i++;			
		}

		if(columnvalue2 != null)
		{
			iterateur = columnvalue2.listIterator();
			while(iterateur.hasNext())
			{
				ColumnValue element = iterateur.next();

				values[i] = element.strValue;
				i++;			
			}
		}

		return values;	
	}

	// Updates the row matching the key columns, or inserts a new one if none exists
	boolean Perform(SQLiteDatabase pDatabase)
	{
		// Example: table stats, key day=5, increment count=1. The select binds ["5"]. With no row
		// it runs INSERT INTO `stats` (`day`,`count`) with ["5","1"]; otherwise it runs UPDATE SET
		// `day` = ? , `count` = `count` + ? WHERE `day` = ? with ["5","1","5"].
		String ssString = "SELECT * FROM " + m_strTable + " WHERE " + GetQueryString(m_ColumnsValuesKey);
		Cursor c = pDatabase.rawQuery(ssString, GetColumnsValues(m_ColumnsValuesKey));	 
		
		// A null cursor and an empty result both mean no matching row. The cursor is closed before
		// the write in either case.
		if(c==null || !c.moveToFirst())
		{
			if(c != null)
				c.close();

			StringBuilder insert_col = new StringBuilder();
			StringBuilder insert_val = new StringBuilder();
			boolean first = true;
			
			ListIterator<ColumnValue> iterateur;
			iterateur = m_ColumnsValues.listIterator();

			while(iterateur.hasNext())
			{
				ColumnValue element = iterateur.next();

				if (first)
					first = false;
				else
				{
					insert_col.append(",");
					insert_val.append(",");
				}

				insert_col.append("`" + element.strColumn + "`");
				insert_val.append(" ? ");
			}

			ssString = "INSERT INTO  `" + m_strTable + "` (" + insert_col.toString() + ") VALUES (" + insert_val.toString() + ")";
			pDatabase.execSQL(ssString, GetColumnsValues(m_ColumnsValues));
		}
		else
		{
			c.close();
			
			ssString = "UPDATE `" + m_strTable + "` SET " + GetUpdateString(m_ColumnsValues) + " WHERE " + GetQueryString(m_ColumnsValuesKey);
			pDatabase.execSQL(ssString, GetColumnsValues(m_ColumnsValues, m_ColumnsValuesKey));

		}

		// Always returns true; database errors from rawQuery or execSQL propagate as exceptions
		// instead.
		return true;
	}
}
