/*
 * Synchronizes a local SQLite database with a server by exchanging XML batches. SyncToServer
 * loops: it reads the sync cursor row from ZZ_SYNC and builds an <ss> request carrying
 * credentials, the cursor, pending local changes and classes to resync. It sends the request
 * through MainSvc, parses the <ss> reply and applies its md (table metadata, cached in MDMap) and
 * do (row variation) children, then stores the new cursor. Each batch runs inside one transaction,
 * and the loop repeats until the server reports completion or the run aborts. Progress, counters
 * and elapsed times are updated inside synchronized(this) blocks so that GetProgress and
 * GetElapsedTimes can read them during a run. SetSyncDB must open the database before each run,
 * because SyncToServer closes it and sets DB to null when it ends.
 */
package com.Selsavan;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SyncService {
	protected Service MainSvc;
	/**
	 * Opened by SetSyncDB; SyncToServer closes it and sets it to null at the end of a run, so it
	 * must be reopened before the next one.
	 */
	public SQLiteDatabase DB;
	/**
	 * Set when a DO_SCHEME or DO_PROPSCHEME element is applied, and reported as "1" in the final
	 * SYNC event.
	 */
	protected boolean ResetSchemaCache;
	public String ServerURL;
	public String ClientUsername;
	public String ClientPassword;
	public boolean IsSynchronizing;
	/**
	 * Class names sent as <rs cls> elements; GetClientVariations holds back local changes whose
	 * dna matches one of them.
	 */
	protected LinkedList ClassToResync;
	public int ResponseFormat;
	protected Date StartSyncTS;
	public int ConnectionTimeout;
	public String CancelReason;
	/**
	 * StringToValue maps this exact value to SQL null.
	 */
	public static final String NULL_Marker = "~~NULL~~";
	
	/**
	 * Child "client" of a per-run DOM that collects local SQL failures; ServerErrList is its
	 * sibling "server", which collects documents the server flagged with ss_err.
	 */
	protected Element ErrList;
	protected Element ServerErrList;
	
	/**
	 * Bit set of FL_ values; ResetSessionFlags turns on all eight low bits, so every flag is on by
	 * default.
	 */
	protected int SessionFlags;
	public static final int FL_SYNCME = 1;
	public static final int FL_SYNCPARTNER = 2;
	public static final int FL_RESYNCPARTNER = 4;
	public static final int FL_USEOPTLOCK = 8;
	
	public int MaxDocuments;
	/**
	 * -1 means the total is not known yet.
	 */
	public int TotalDocuments;
	public int ActualDocument;
	/**
	 * Set by GetProgress(true) or by a failure; the sync loop stops once the current batch has
	 * been handled.
	 */
	public volatile boolean Aborted;
	public boolean Completed;
	/**
	 * When true, the first request asks for a precount and the reply's total attribute fills
	 * TotalDocuments; the flag is then cleared.
	 */
	public boolean PreCount;
	public int ProcessedDocs;
	public String LastDocument;
	
	/**
	 * Keyed by table name without any schema prefix; ProcessVariation looks entries up by a
	 * document's ss_dna attribute.
	 */
	protected HashMap<String, TableMD> MDMap;
	
	/**
	 * Milliseconds: server time comes from elapsedMS, network time is the round trip minus server
	 * time, and client time is wall time minus both.
	 */
	protected int ServerElapsedTime;
	protected int NetworkElapsedTime;
	protected int ClientElapsedTime;
	
	protected int TotalChanges;
	
	/**
	 * Fraction done: below 1 while running, 1 at the end, and -1 once GetProgress has seen
	 * Aborted.
	 */
	protected float iProgress; 
	protected int iProgressTotal; 

	/**
	 * Metadata of one table taken from an md element. Fields are addressed by 1-based position n,
	 * which maps to DbCodes[n-1] and Types[n-1]; Pks holds the positions of the key fields.
	 */
	private class TableMD {
		String TableName;
		String[] DbCodes;
		int[] Pks;
		int[] Types;
		String Dna;
		String DeleteSQL;

		public TableMD(String table, String codes, String pks, String types, String dna) {
			DeleteSQL = null; 
			// Drops everything up to the first dot, so "main.ORDERS" becomes "ORDERS"; a name
			// without a dot is kept whole because indexOf returns -1.
			TableName = table.substring(table.indexOf('.') + 1);
			DbCodes = codes.split(",");
			Dna = dna;

			// "1,3" gives {1,3}; every entry must be an integer, or Integer.valueOf throws.
			String[] aux = pks.split(",");
			Pks = new int[aux.length];
			for (int i=0; i<aux.length; i++)
				Pks[i] = Integer.valueOf(aux[i]);

			aux = types.split(",");
			Types = new int[aux.length];
			for (int i=0; i<aux.length; i++)
				Types[i] = Integer.valueOf(aux[i]);
		}

		/**
		 * Columns follow the SparseArray key order (ascending field position), so callers binding
		 * valueAt(i) line up with them. With keys {1,3} and DbCodes {ID,NAME,QTY} this gives
		 * INSERT OR REPLACE INTO T(ID,QTY) VALUES (?,?), which replaces any row with the same key.
		 */
		public String getInsertSQL(SparseArray<Object> values) {
			StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ");
			sql.append(TableName);
			sql.append('(');
			for (int i=0, first=1; i<values.size(); i++, first=0) {
				if (first == 0)
					sql.append(',');
				sql.append(DbCodes[values.keyAt(i)-1]);
			}
			sql.append(") VALUES (");
			for (int i=0, first=1; i<values.size(); i++, first=0) {
				if (first == 0)
					sql.append(',');
				sql.append('?');
			}
			sql.append(')');
			return sql.toString();
		}

		/**
		 * Cached after the first call because it depends only on the table and its key fields; for
		 * Pks {1} it is DELETE FROM T WHERE ID=?.
		 */
		public String getDeleteSQL() {
			if (DeleteSQL != null)
				return DeleteSQL;
			StringBuilder sql = new StringBuilder("DELETE FROM ");
			sql.append(TableName);
			int first = 1;
			for (int pk : Pks) {
				sql.append(first == 1 ? " WHERE " : " AND ");
				sql.append(DbCodes[pk-1]);
				sql.append("=?");
				first = 0;
			}
			DeleteSQL = sql.toString();
			return DeleteSQL;
		}

		/**
		 * SET columns come in key order, then a WHERE clause on the key fields; callers bind the
		 * values first and the key values after. Keys {1,2} with Pks {1} give UPDATE T SET
		 * ID=?,NAME=? WHERE ID=?.
		 */
		public String getUpdateSQL(SparseArray<Object> values) {
			StringBuilder sql = new StringBuilder("UPDATE ");
			sql.append(TableName);
			sql.append(" SET ");
			for (int i=0, first=1; i<values.size(); i++, first=0) {
				if (first == 0)
					sql.append(',');
				sql.append(DbCodes[values.keyAt(i)-1]);
				sql.append("=?");
			}

			int first = 1;
			for (int pk : Pks) {
				sql.append(first == 1 ? " WHERE " : " AND ");
				sql.append(DbCodes[pk-1]);
				sql.append("=?");
				first = 0;
			}
            return sql.toString();
		}
	}

	/**
	 * Counters start at -1 meaning "not measured"; ResetSessionFlags enables every flag.
	 */
	public SyncService(Service svc) {
		MainSvc = svc;
		DB = null;
		ResetSchemaCache = false;
		ServerURL = "";
		ClientUsername = "";
		ClientPassword = "";
		IsSynchronizing = false;
		ResponseFormat = 0;
		ConnectionTimeout = 0;
		CancelReason = "";

		ClassToResync = new LinkedList<String>();
		ErrList = null;
		ServerErrList = null;
		ResetSessionFlags();
		
		MaxDocuments = 0;
		TotalDocuments = -1;
		ActualDocument = 0;
		Aborted = false;
		Completed = false;
		PreCount = false;
		ProcessedDocs = -1;
		LastDocument = "";
		
		MDMap = new HashMap<String, TableMD>();
		
		ServerElapsedTime = -1;;
		NetworkElapsedTime = -1;
		ClientElapsedTime = -1;
		TotalChanges = -1;
		
		iProgress = 0;
		iProgressTotal = 0;
	}
	
	/**
	 * Doubles as a cancel request: passing true sets Aborted, and passing false never clears it.
	 * Once aborted, the method overwrites the progress with -1 and returns it.
	 */
	public float GetProgress(boolean aCancel) {
		synchronized (this) {
			if (! Aborted)
				Aborted = aCancel;
			if (Aborted)
				iProgress = -1;
			return iProgress;
		}
	}
	
	/**
	 * Passing -1 as aTotal keeps the previous total. The value is capped just below 1 so that only
	 * the end of SyncToServer reports 1: 150 of 200 gives 0.75, and 300 of 200 gives 0.99999994.
	 */
	public void SetProgress(int aDone, int aTotal) {
		synchronized (this) {
			if (aTotal != -1)
				iProgressTotal = aTotal;
			iProgress = Math.min((float) aDone / iProgressTotal, .99999994f);
		}
	}
	
	/**
	 * On failure it only logs, so DB keeps its previous value; after a finished run that is null,
	 * and SyncToServer then aborts at once.
	 */
	public void SetSyncDB(String aDB) {
		String dbName = MainSvc.dbSQLiteDBPath(aDB);
		try {
            DB = SQLiteDatabase.openOrCreateDatabase(dbName, null);
        } catch (Exception e) {
    		Glb.DLog(String.format("[SyncService::SetSyncDB] Can't open database with path = %s. Error = %s", dbName, e.getLocalizedMessage()));
        }
	}

	public void ResetSessionFlags() {
		SessionFlags = 0xff;
	}

	/**
	 * True if any bit of aFlag is set.
	 */
	public boolean TestSessionFlag(int aFlag) {
		return (aFlag & SessionFlags) != 0;
	}

	public void ResetSessionFlag(int aFlag) {
		SessionFlags = SessionFlags & ~aFlag;
	}

	public void SetSessionFlag(int aFlag) {
		SessionFlags = SessionFlags | aFlag;
	}
	
	/**
	 * Clearing Aborted here stops a cancel from the previous run from carrying over into the next
	 * one.
	 */
	protected void ClearPartialCounters() {
		synchronized (this) {
			TotalDocuments = -1;
			ActualDocument = 0;
			Aborted = false;
			Completed = false;
			ProcessedDocs = 0;
			ServerElapsedTime = 0;
			NetworkElapsedTime = 0;
			ClientElapsedTime = 0;
			TotalChanges = 0;
		}
	}
	
	/**
	 * Each iteration is one request and response. Failure paths call endTransaction without
	 * setTransactionSuccessful, which rolls back that batch's changes. The finally block closes
	 * the DB and raises a SYNC event in JavaScript whatever the outcome.
	 */
	public void SyncToServer() {
		StartSyncTS = new Date();
		iProgress = 0;
		MDMap.clear();
		IsSynchronizing = true;
		ResetSchemaCache = false;
		ClearPartialCounters();
		Glb.DLog("[SyncService::SyncToServer] Starting synchronization");
		boolean success = true;

		try
		{
			// A new error DOM is built for each run, so GetAllDocsInError reflects only the latest
			// run.
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.newDocument();
			Element syncInfo = doc.createElement("root");
			doc.appendChild(syncInfo);
			ErrList = doc.createElement("client");
			syncInfo.appendChild(ErrList);
			ServerErrList = doc.createElement("server");
			syncInfo.appendChild(ServerErrList);
			
			// With no database the loop below never runs, and the run goes straight to the finally
			// block.
			if (DB == null) {
				synchronized (this) {
					Aborted = true;
				}
			}

			// Result of the last local save; kept across iterations
			boolean saved = true;
			while (! Completed && ! Aborted) {
				DB.beginTransaction();

				String dom = "";
				String ts = "";
				String content = "";
				int from = 0;
				// Row ID=1 with STATUS '.' holds the cursor: DNA is the last server id, plus
				// DOCDOM, TS and CONTENT. If the row is missing, the request starts from 0 with
				// empty strings.
				Cursor cr = DB.rawQuery("select DNA,DOCDOM,TS,CONTENT from ZZ_SYNC where ID=1 and STATUS='.'", null);
				if (cr.getCount() > 0) {
					cr.moveToFirst();
					from = cr.getInt(0);
					dom = cr.getString(1);
					ts = cr.getString(2);
					content = cr.getString(3);
				}

				Glb.DLog(String.format("[SyncService::SyncToServer] Start synchronization from ID = %d", from));
				Glb.DLog(String.format("[SyncService::SyncToServer]   Server = %s", ServerURL));
				Glb.DLog(String.format("[SyncService::SyncToServer]   UserName = %s", ClientUsername));
				Glb.DLog("[SyncService::SyncToServer]   Password = ******");
				Glb.DLog(String.format("[SyncService::SyncToServer]   Last Dom = %s", dom));
				Glb.DLog(String.format("[SyncService::SyncToServer]   Last Doc = %s", content));
				Glb.DLog(String.format("[SyncService::SyncToServer]   Time Stamp = %s", ts));
				Glb.DLog(String.format("[SyncService::SyncToServer]   Pre Count = %b", PreCount));

				StringBuffer stream = new StringBuffer();
				// User-supplied strings are HTML-encoded for the attribute values; ts and the
				// numbers are inserted as they are.
				stream.append("<ss username=\"" + Glb.HTMLEncode(ClientUsername) + "\" ");
				stream.append("password=\"" + Glb.HTMLEncode(ClientPassword) + "\" ");
				stream.append("dom=\"" + Glb.HTMLEncode(dom) + "\" ");
				stream.append("lastdoc=\"" + Glb.HTMLEncode(content) + "\" ");
				stream.append("ts=\"" + ts + "\" ");
				stream.append("native=\"1\" ");
				stream.append("from=\"" + from + "\" ");
				if (PreCount)
					stream.append("precount=\"1\" ");
                // The device notification id is sent combined with the service GUID, as
                // AND_<id>_<GUID>.
                if (Glb.getDevNotifID().length() > 0)
                	stream.append("dnid=\"" + String.format("AND_%s_%s", Glb.getDevNotifID(), MainSvc.GUID) + "\" ");
				stream.append("max=\"" + MaxDocuments + "\">");

				// Pending local changes are added as do children only when FL_SYNCPARTNER is set.
				if (TestSessionFlag(FL_SYNCPARTNER))
					GetClientVariations(stream);

				for (ListIterator s = ClassToResync.listIterator(); s.hasNext();)
					stream.append("<rs cls=\"" + Glb.HTMLEncode((String) s.next()) + "\" />");

				stream.append("</ss>");

				String sXMLToServer = stream.toString();
				HashMap<String, String> parms = new HashMap<String, String>();
				parms.put("SYNCDATA", sXMLToServer);
				parms.put("WCI", "SYNC");
				parms.put("FTR", Integer.toString(ResponseFormat));
				parms.put("ID_RESPONSETYPE", "TEXT");
				String aux = ServerURL;
				parms.put("URL", aux);
				if (ConnectionTimeout > 0)
					parms.put("ID_TIMEOUT", Integer.toString(ConnectionTimeout));

				// dt1 and dt2 bracket the round trip that UpdateElapdedTimes splits into server
				// and network time.
				Date dt1 = new Date();
				String content2 = MainSvc.HTTPREQ(parms, false);

				Date dt2 = new Date();
				Glb.DLog(String.format("[SyncService::SyncToServer] Received %d bytes from server", content2.length()));
				// The reply body is logged only in debug mode and only under 20000 characters.
				if (content2.length() < 20000 && Glb.debug)
					Glb.DLog(String.format("[SyncService::SyncToServer] Content = %s", content2));

				Element ss = null;
				try {
					InputSource is = new InputSource(new StringReader(content2));
					ss = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
				} catch (Exception e) {
					Glb.DLog("[SyncService::SyncToServer] Parse XML failed");
				}
				// After Aborted is set, continue re-tests the loop condition, so the loop exits
				// with this batch rolled back.
				if (ss == null || ! ss.getNodeName().equals("ss")) {
					synchronized (this) {
						Aborted = true;
					}
					DB.endTransaction();
					success = false;
					continue;
				}
				if (ss != null) {
					if (ss.getNodeName().equals("ss")) {
						UpdateElapdedTimes(ss, (int) (dt2.getTime() - dt1.getTime()));

						// A server cancel or error reply aborts the run the same way.
						if (! CheckResponse(ss, "SyncToServer")) {
							synchronized (this) {
								Aborted = true;
							}
							DB.endTransaction();
							success = false;
							continue;
						}
						
						// An empty lastdoc or resync="yes" clears the resync list, so later
						// requests stop sending rs elements.
						if (! PreCount &&
							(ss.getAttribute("lastdoc").length() == 0 || ss.getAttribute("resync").equals("yes")))
							ClassToResync.clear(); 
						
						if (PreCount) {
							TotalDocuments = Integer.valueOf(ss.getAttribute("total"));
							PreCount = false;
						}
						else if (TotalDocuments == -1 && MaxDocuments == 0) {
							TotalDocuments = 0;
							NodeList docs = ss.getChildNodes();
							// Count only non-rejected document.
							for (int z=0, siz=docs.getLength(); z<siz; ++z) {
								Node n = docs.item(z);
								if (n.getNodeName().equals("do") && (n instanceof Element)) {
									Element d = (Element)n;
									if (! d.getAttribute("ss_err").equals("2"))
										TotalDocuments++;
								}
							}
						}
							
						if (TotalDocuments != -1)
							Glb.DLog(String.format("[SyncService::SyncToServer] Total documents to sync = %d", TotalDocuments));

						// Documents are applied only when FL_SYNCME is set; otherwise saved keeps
						// its value from the previous batch.
						if (TestSessionFlag(FL_SYNCME))
							saved = ProcessAndSave(ss, "", 11);

						// Any value other than "no", including a missing attribute, ends the loop.
						Completed = ! ss.getAttribute("completed").equals("no");
						success = success && saved && ! Aborted;
						String dna = ss.getAttribute("maxid");

						aux = ss.getAttribute("dom");

						SimpleDateFormat sdt = new SimpleDateFormat();
						sdt.applyPattern("yyyy-MM-dd HH:mm:ss");
						// The timestamp moves forward only when the run completes successfully, so
						// a partial or failed run sends the old ts again.
						String ts2 = ts;
						if (Completed && success) 
							ts2 = sdt.format(new Date());
						Object[] bind = { dna, aux, ts2, ss.getAttribute("lastdoc") };
						// Stores the server's maxid, dom and lastdoc in row 1; the next iteration
						// reads them back as from, dom and lastdoc.
						DB.execSQL("update ZZ_SYNC set DNA=?, DOCDOM=?, TS=?, CONTENT=? where ID=1", bind);
						// Deletes every local change row, that is every status outside the listed
						// set, whether or not GetClientVariations included it in the request.
						DB.execSQL("delete from ZZ_SYNC where STATUS NOT IN ('.','0','1','2')");
						
						Glb.DLog(String.format("[SyncService::SyncToServer] End synchronization. Server MaxID=%s", ss.getAttribute("maxid")));
						if (! Completed) {
							Glb.DLog("[SyncService::SyncToServer] Synchronization is not yet completed. Running again.");
							Glb.DLog(String.format("[SyncService::SyncToServer]   Aborted = %b", Aborted));
						}
					}
				}
				DB.setTransactionSuccessful();
				DB.endTransaction();
			}
		} catch (Exception e) {
			Glb.DLog(String.format("[SyncService::SyncToServer] Error: %s, %s", e.toString(), 
					e.getLocalizedMessage()));
			// An exception ends the open transaction without committing, so the current batch is
			// rolled back.
			DB.endTransaction();
			synchronized (this) {
				Aborted = true;
			}
			success = false;
		} finally {
			// The database is closed even after success, so SetSyncDB must run before the next
			// SyncToServer.
			if (DB != null) {
				DB.close();
				DB = null;
			}
			
			synchronized (this) {
				// GetProgress still returns -1 afterwards if the run was aborted.
				iProgress = 1;
			}
			IsSynchronizing = false;

			synchronized (this) {
				// Example: 10000 ms of wall time with 3000 ms server and 2000 ms network time
				// leaves 5000 ms client time.
				ClientElapsedTime = 
					(int) (new Date().getTime() - StartSyncTS.getTime()) - (ServerElapsedTime + NetworkElapsedTime);
			}
			int tt = TotalDocuments;
			// Falls back to ProcessedDocs when no total was ever known.
			if (tt == -1)
				tt = ProcessedDocs;
			// The event arguments are the success flag, the schema-reset flag, the comma-joined
			// table names seen in this run, the document count, the change count and the cancel
			// reason.
			MainSvc.ExecuteJS(String.format("new IDEvent(\"SYNC\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"%s\", \"%s\", \"%s\", %d, null, null, %d, \"%s\");", 
					success ? "1" : "0", ResetSchemaCache ? "1" : "0", TextUtils.join(",", MDMap.keySet()), 
					tt, TotalChanges, CancelReason));
			
			ResetSchemaCache = false;
			ClassToResync.clear();
		}
		Glb.DLog(String.format("[SyncService::SyncToServer] Synchronization completed in %.1f seconds", (System.currentTimeMillis() - StartSyncTS.getTime()) / 1000.0F));
	}

	/**
	 * Appends one do element per pending local row, in ID order. CONTENT past its first three
	 * characters is appended right after the ss_stt attribute, so it must continue the open tag;
	 * content of three characters or fewer closes the tag as empty.
	 */
	protected void GetClientVariations(StringBuffer stream) {
		Cursor cr = DB.rawQuery("select ID, DNA, STATUS, CONTENT from ZZ_SYNC where STATUS NOT IN ('.','0','1','2')" + " order by ID", null);
		if (cr.getCount() > 0) 
			cr.moveToFirst();
		// An empty result counts as after-last, so the loop body never runs.
		while (!cr.isAfterLast()) {
			String id = cr.getString(0);
			String dna = cr.getString(1);
			String stat = cr.getString(2);
			String notSent = cr.getString(3);
			cr.moveToNext();

			boolean send = true;
			// A row is held back when its dna contains a resync class name in quotes and no "}{"
			// follows that match: with Orders listed, {"Orders"} is held back but {"Orders"}{"X"}
			// is sent.
			for (ListIterator ls = ClassToResync.listIterator(); ls.hasNext(); ) {
				int p = dna.indexOf("\"" + ls.next() + "\"");
				if (p > -1 && dna.indexOf("}{", p) == -1) {
					send = false;
					break;
				}
			}
			if (send) {
				stream.append("<do ss_id=\"" + id + "\"");
				stream.append(" " + "ss_dna=\"" + Glb.HTMLEncode(dna) + "\"");
				stream.append(" " + "ss_stt=\"" + stat + "\"");
				if (Glb.debug) 
					Glb.DLog(String.format("[SyncService::GetClientVariations] Send ID=%s, ST=%s, dna=%s", id, stat, dna));
				if (Glb.debug)
					Glb.DLog(String.format("[SyncService::GetClientVariations] Content = %s", notSent));
				if (notSent.length() > 3)
					stream.append(notSent.substring(3));
				else
					stream.append("/>");
			}
		} // while documents
	}

	/**
	 * Walks the reply's children in order. md elements register table metadata and must come
	 * before the do elements that use it; every other element goes to ProcessVariation. Returns
	 * false if any variation failed, but still processes the rest.
	 */
	protected boolean ProcessAndSave(Element ss, String dnaList, int aKind) {
		boolean success = true;
		Element eET;

		for (int i=0, siz=ss.getChildNodes().getLength(); i<siz; ++i) {
			Node node = ss.getChildNodes().item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			eET = (Element) node;
			if (eET.getNodeName().equals("md")) { // New metadata
				TableMD tbl = new TableMD(eET.getAttribute("table"),
							eET.getAttribute("dbcodes"), 
							eET.getAttribute("pk"),
							eET.getAttribute("types"),
							eET.getAttribute("dna"));
				// Only the first md for a table in a run is kept; on a resync reply that table is
				// emptied once, before its rows are applied.
				if (! MDMap.containsKey(tbl.TableName)) {
					MDMap.put(tbl.TableName, tbl);
					if (ss.getAttribute("resync").equals("yes"))
						DB.execSQL("delete from " + tbl.TableName);
				}
			} // if "md"
			else {
				// ProcessVariation is called before the && so that every element is applied even
				// after an earlier failure.
				boolean res = ProcessVariation(eET);
				success = success && res;
				if (res) {
					if (! ResetSchemaCache && (eET.getNodeName().equals("DO_SCHEME") || eET.getNodeName().equals("DO_PROPSCHEME")))
						ResetSchemaCache = true;
					// Counts every element that returns true, including non-do elements, which
					// ProcessVariation accepts without doing anything.
					ActualDocument++;
				}
				UpdateProgressBar(aKind);
			} // else eET
		} // for each child
		return success;
	}

	/**
	 * Acts only for kind 11 and only when the combined count is a multiple of 100. A known total
	 * is doubled; otherwise the estimate is done plus twice MaxDocuments. Example: total 400,
	 * ProcessedDocs 100 and ActualDocument 100 give SetProgress(200, 800), which is 0.25.
	 */
	protected void UpdateProgressBar(int aKind) {
		
		// Not internal synchronization?
		if (aKind != 11)
			return;
		
    	// Not time to update yet?
    	if ((ProcessedDocs + ActualDocument) % 100 > 0)
    		return;
    	
    	synchronized (this) {
			ClientElapsedTime = 
				(int) (new Date().getTime() - StartSyncTS.getTime()) - 
				(ServerElapsedTime + NetworkElapsedTime);
		}
    	
    	// Estimation of document to sync.
    	int aTotal = TotalDocuments;
    	if (aTotal == -1)
    		aTotal = ProcessedDocs + ActualDocument + MaxDocuments * 2;
    	else
    		aTotal *= 2;
    	SetProgress(ProcessedDocs + ActualDocument, aTotal);
	}
	
	/**
	 * Non-do elements, and documents whose ss_dna has no metadata, are skipped and return true.
	 * ss_stt "D" deletes by key, "U" updates, and any other value inserts or replaces. ss_id "0"
	 * sets the insert flag passed to StringToValue.
	 */
	protected boolean ProcessVariation(Element eDO) {
		if (! eDO.getNodeName().equals("do"))
			return true;

		String dna = eDO.getAttribute("ss_dna");
		String stat = eDO.getAttribute("ss_stt");
		String server_id = eDO.getAttribute("ss_id");
		String error = eDO.getAttribute("ss_err");

		boolean insert = server_id.equals("0");
		TableMD tbl = MDMap.get(dna);
		// ss_err "2" documents are left out of the count, matching how SyncToServer counts
		// TotalDocuments.
		if (! error.equals("2"))
			ProcessedDocs++;
		if (tbl == null) {
			Glb.DLog(String.format("[SyncService::ProcessVariation] Cannot process data for document %s", dna));
			return true;
		}
		
		// Is there an error on the document? -> Create a log
		Element serverError = null;
		// A server error record is created only when the document carries an error and the table
		// has a Dna prefix.
		if (error.length() > 0 && tbl.Dna.length() > 0) {
			serverError = ServerErrList.getOwnerDocument().createElement("do");
			serverError.setAttribute("ss_stt", stat);
			ServerErrList.appendChild(serverError);
		}

		boolean success = true;
		if (stat.equals("D")) {
			String sql = tbl.getDeleteSQL();

			// Key values come from P<n> attributes in Pks order: Pks {1,3} reads P1, then P3.
			Object[] params = new Object[tbl.Pks.length];
			for (int d = 0; d < tbl.Pks.length; d++) {
				int pk = tbl.Pks[d];
				params[d] = StringToValue(eDO.getAttribute("P" + Integer.toString(pk)), tbl.Types[pk - 1], insert);
			}

			if (Glb.debug)
				Glb.DLog(String.format("[SyncService::ProcessVariation] %s, %s", sql, Arrays.toString(params)));
			try {
				DB.execSQL(sql, params);
			} catch (Exception e) {
				Glb.DLog(String.format("[SyncService::ProcessVariation] Can't execute %s (Params = %s). Error = %s", sql, Arrays.toString(params), e.getLocalizedMessage()));
				success = false;
			}
		}
		else { // Insert or update
			// Collect field values by field position
			SparseArray<Object> dest = new SparseArray<Object>();
			for (int t = 0; t < eDO.getAttributes().getLength(); t++) {
				String k = eDO.getAttributes().item(t).getNodeName();
				String v = eDO.getAttributes().item(t).getNodeValue();
				// Attributes starting with ss_ or ending in _old are internal. "P2_err" reports a
				// field error, do_err... reports a document error, and P<n> carries field n's
				// value; names such as "P0" or "Px" give n = 0 and are ignored.
				if (! k.startsWith("ss_") && ! k.endsWith("_old")) {
					if (k.endsWith("_err")) {
						String pn = k.substring(0, k.length()-4);
						String sv = Glb.HTMLDecode(v, true);
						Glb.DLog(String.format("[SyncService::ProcessVariation] Property %s error: %s", pn, sv));
						if (serverError != null)
							serverError.setAttribute(k, sv);
						success = false;
					}
					else if (k.startsWith("do_err")) {
						String sv = Glb.HTMLDecode(v, true);
						Glb.DLog(String.format("[SyncService::ProcessVariation] Document error: %s", sv));
						if (serverError != null)
							serverError.setAttribute(k, sv);
						success = false;
					}
					else { // Field data
						int n = 0;
						if (k.length() > 1 && k.startsWith("P")) {
							try {
								n = Integer.parseInt(k.substring(1));
							} catch (java.lang.NumberFormatException e) {
								n = 0;
							}
						}
						if (n != 0) {
							TotalChanges++;
							// n must not exceed the number of entries in Types, or the index
							// throws.
							dest.put(n, StringToValue(v, tbl.Types[n - 1], insert));
						}
					}
				} // not an internal field
			} // for each field
			
			// Update the document id array in case of error
			if (tbl.Dna.length() > 0) {
				// The document id is the Dna prefix plus the key values: prefix "ORD" with key 7
				// gives "ORD,7", and a missing key value appears as "null".
				dna = tbl.Dna;
				for (int d=0; d<tbl.Pks.length; d++)
					dna += "," + dest.get(tbl.Pks[d]); 
				if (serverError != null)
					serverError.setAttribute("ss_dna", dna);
			}

		// Execute the SQL
			if (! error.equals("2")) {
				String sql;
				Object[] bind;
				// Update
				if (stat.equals("U")) {
					sql = tbl.getUpdateSQL(dest);
					// The bind order matches getUpdateSQL: values in key order, then key values.
					// dest {1:7, 2:"A"} with Pks {1} gives [7,"A",7].
					bind = new Object[dest.size() + tbl.Pks.length];
					for (int i=0; i<dest.size(); i++)
						bind[i] = dest.valueAt(i);
					for (int d=0; d<tbl.Pks.length; d++)
						bind[dest.size() + d] = dest.get(tbl.Pks[d]);
				} else { // Insert
					sql = tbl.getInsertSQL(dest);
					bind = new Object[dest.size()];
					for (int i=0; i<dest.size(); i++)
						bind[i] = dest.valueAt(i);
				}

				if (Glb.debug)
					Glb.DLog(String.format("[SyncService::ProcessVariation] %s, %s", sql, Arrays.toString(bind)));
				// Exec the SQL
				try {
					DB.execSQL(sql, bind);
				} catch (Exception e) {
					Glb.DLog(String.format("[SyncService::ProcessVariation] Can't execute %s (Params = %s). Error = %s", sql, Arrays.toString(bind), e.getLocalizedMessage()));
					// Local SQL failures are recorded in the client error list under the document
					// id.
					Element aux2 = ErrList.getOwnerDocument().createElement("do");
					aux2.setAttribute("ss_dna", dna);
					aux2.setAttribute("do_err1", e.getLocalizedMessage());
					ErrList.appendChild(aux2);
					success = false;
				}
			}
		}
		return success;
	}

	/**
	 * Type 3 text is HTML-decoded only on insert. Types 1 and 5 become Double when they contain
	 * '.' or ',' (a comma counts as the decimal point), otherwise Long, and BigDecimal if either
	 * parse fails: "3,5" gives 3.5, "42" gives 42, and a number too large for Long gives a
	 * BigDecimal. Any other type is returned as the string.
	 */
	private Object StringToValue(String value, int type, boolean insert) {
		if (NULL_Marker.equals(value))
			return null;
		Object result;
		switch (type) {
			case 3:
				if (insert)
					value = Glb.HTMLDecode(value, true);
				result = value;
				break;
			case 1:
			case 5:
				try {
					if (value.indexOf('.') >= 0 || value.indexOf(',') >= 0)
						result = Double.valueOf(value.replace(',', '.'));
					else
						result = Long.valueOf(value);
				}
				catch (Exception e) {
					result = new BigDecimal(value);
				}
				break;
			default:
				result = value;
		}
		return result;
	}

	private boolean CheckResponse(Element el, String caller) {

		// CancelReason is overwritten on every response, even with an empty value.
		CancelReason = el.getAttribute("cancelReason");
		if (el.getAttribute("canceled").equals("yes")) {
			Glb.DLog(String.format("[SyncService::%s] Synchronization canceled by the server", caller));
			return false;
		}

		String res = el.getAttribute("error");
		if (res.length() > 0) {
			Glb.DLog(String.format("[SyncService::%s] Synchronization failed with error: %s", caller, Glb.HTMLDecode(res, true)));
			return false;
		}

		return true;
	}

	protected void UpdateElapdedTimes(Element ss, int aTotalTime) {

		// A missing elapsedMS leaves both totals unchanged; a 1200 ms round trip with elapsedMS
		// 800 adds 800 to server time and 400 to network time.
		if (ss.getAttribute("elapsedMS").length() > 0) {
			int x = Integer.valueOf(ss.getAttribute("elapsedMS"));
			synchronized (this) {
				ServerElapsedTime += x;
				NetworkElapsedTime += aTotalTime - x;
			}
		}
	}

	public String GetElapsedTimes() {
		String s;
		synchronized (this) {
			// "final" is 1 once no run is in progress.
			s = String.format("{\"server\": %d, \"network\": %d, \"client\": %d, \"final\": %d }",
				ServerElapsedTime, NetworkElapsedTime, ClientElapsedTime, ! IsSynchronizing ? 1 : 0);
		}
        return s;
	}

   	/**
   	 * Serializes the whole root document, both the client and server lists; if anything throws,
   	 * the exception's message is returned instead.
   	 */
   	public String GetAllDocsInError() {
		String s;
		try { 
			StringWriter sw = new StringWriter();
			Result output = new StreamResult(sw);
			Transformer tr = TransformerFactory.newInstance().newTransformer();
			Source input = new DOMSource(ServerErrList.getOwnerDocument());
			tr.transform(input, output);
			s = sw.toString();
		} catch (Exception ex) {
	    	s = ex.getLocalizedMessage();
		}
	    return s;
	}
}
