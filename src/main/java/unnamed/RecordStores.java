/*
 * Provides two helpers that open a named record store, creating it if absent. Each then reads or
 * writes one record by ID and closes the store, and errors are printed. loadRecord returns null on
 * any exception. It returns a one-byte array when the store is empty or the ID is past the record
 * count.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class RecordStores {
	public static byte[] loadRecord(String name, int index) {

		RecordStore rs = null;
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			int numRecords = rs.getNumRecords();
			// Record IDs start at 1, so with three records, index 4 is treated as absent.
			if ((numRecords == 0) || (index > numRecords)) {
				data = new byte[1];
				System.out.println("loadRec index pb");
			} else {
				data = rs.getRecord(index);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("loadRec:" + e.toString());
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e2) {
			}
			return null;
		}
		return data;
	}

	public static void saveRecord(String name, int index, byte[] data) {
		RecordStore rs = null;
		if (data == null) {
			return;
		}
		try {
			rs = RecordStore.openRecordStore(name, true);
			int numRecords = rs.getNumRecords();
			// A record that is absent is added instead of replaced. In a new empty store with
			// index 1, addRecord creates record ID 1, so later loads at index 1 find it.
			if ((numRecords == 0) || (index > numRecords)) {
				rs.addRecord(data, 0, data.length);
			} else {
				System.out.println("replacing record:" + index + "/" + numRecords);
				rs.setRecord(index, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("saveRec:" + e.toString());
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e2) {
			}
		}
	}
}
