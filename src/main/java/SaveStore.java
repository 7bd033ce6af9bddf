import javax.microedition.rms.RecordStore;

/**
 * Record slots over a RecordStore: slot N is record id N. Empty records are added up to N before
 * the first write, and a missing or empty record reads as null.
 */
public final class SaveStore
{

	private String lastStore;

	public byte[] readRecord(String store, int slot)
	{
		lastStore = store;
		try
		{
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try
			{
				byte[] data = rs.getRecord(slot);
				if (data == null || data.length == 0)
				{
					return null;
				}
				return data;
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public void writeRecord(String store, int slot, byte[] data)
	{
		lastStore = store;
		try
		{
			RecordStore rs = RecordStore.openRecordStore(store, true);
			try
			{
				while (rs.getNextRecordID() <= slot)
				{
					rs.addRecord(null, 0, 0);
				}
				rs.setRecord(slot, data, 0, data.length);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Empties the slot in the store last used, so it reads as null and can be written again.
	 */
	public void deleteRecord(int slot)
	{
		if (lastStore != null)
		{
			writeRecord(lastStore, slot, new byte[0]);
		}
	}
}
