package z.veldator.lils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Mid extends MIDlet implements Runnable
{
	public static String zedId = "";
	public static String savedUserId = "";
	public static String pendingNickname = "";
	public static String savedCarrierId = "";
	public static String savedToken = "";
	public static String sourceId = "";
	public static String rapsCode = "";
	public static String sourceCountry = "";
	public static String infoUrl = "";

	public static String extendedData = "";
	public static boolean gmgMode = false;
	public static String gmgModeValue = "";
	public static String gmgUrl = "";
	public static String zggwOperation;
	public static String serviceId = "";

	public static long savedTime = 0L;
	public static String cuCode;

	public static Mid app;
	public static Display display;
	public static Thread thread;
	
	public static MainCanvas canvas;
	public static String version;
	public static String appName;
	public static Vector localScores;
	public static String pgServer;
	public static String urlMain;
	public static String urlAlt;

	public static boolean recordsEnabled = false;
	public static boolean moreGamesEnabled = false;
	public static boolean canOpenUrl = true;
	public static boolean flagFour = false;
	public static boolean pending;
	public static boolean musicEnabled;
	public static boolean debugEnabled = false;
	
	public static short[] languageItems = { 0, 1, 2, 3, 4 };
	public static final String[] languageTitles = { "Language", "Langue", "Sprache", "Lingua", "Idioma" };
	public static final String[] languageNames = { "English", "Français", "Deutsch", "Italiano", "Español" };
	public static String[] languageSuffixes = { "en", "fr", "de", "it", "es" };
	
	public static int language = -1;
	
	// Clé XTEA
	static int[] xteaKey = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };

	public final void startApp()
	{
		if (Mid.app == null)
		{
			Mid.app = this;
			Mid.display = Display.getDisplay(this);
	
			Mid.thread = new Thread(this);
			Mid.thread.start();
		}

		if (canvas != null)
			Mid.display.setCurrent(canvas);
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		Mid.canvas.releaseFont();
		Mid.canvas.releaseMenu(true);
		Mid.canvas.releaseBigHeads(true);
		Mid.canvas = null;
		
		veldator.j2me.util.SoundPlayer.getInstance().stopAll();
	}

	protected final void quit()
	{
		try
		{
			destroyApp(true);
			notifyDestroyed();
		}
		catch (MIDletStateChangeException e)
		{
			e.printStackTrace();
		}

		Mid.app = null;
	}

	public final void pauseApp()
	{
		if (canvas != null)
			canvas.hideNotify();
	}

	public final void run()
	{
		Mid.loadProperties();

		// On initialise le moteur
		if (Mid.canvas == null)
		{
			Mid.canvas = new MainCanvas();
			Mid.display.setCurrent(Mid.canvas);
		}

		Mid.canvas.runLoop();
		quit();
	}

	public static final void saveState()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.write(encodeString(savedUserId));
			dos.write(encodeString(savedToken));
			dos.writeLong(savedTime);
			dos.writeInt(language);

			saveRecord("ud", baos);

			dos.close();
			baos.close();

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static final void loadState()
	{
		try
		{
			DataInputStream dis = openRecord("ud");

			if (dis != null)
			{
				savedUserId = readPrefixedString(dis);
				savedToken = readPrefixedString(dis);
				savedTime = dis.readLong();				
				language = dis.readInt();
			}
			else
			{
				// On initialise les valeurs car la rms n'existe pas donc premiere pg

				// Supprime le zed id
				zedId = "";

				/* Initialise toutes les variables */

				savedUserId = "";
				savedToken = "";
				savedTime = System.currentTimeMillis();
				language = -1;
				
				saveState();
			}
		}
		catch (Exception ex)
		{
			zedId = "";

			savedUserId = "";
			savedToken = "";
			savedTime = System.currentTimeMillis();
			language = -1;
			saveState();
		}
	}

	public static final void saveGameData()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(localScores.size());

			for (int i = 0; i < localScores.size(); i++)
			{
				if (i < localScores.size())
					dos.writeInt(((Integer) localScores.elementAt(i)).intValue());
			}

			saveRecord("gd", baos);

			dos.close();
			baos.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static final void loadGameData()
	{
		try
		{
			DataInputStream dis = openRecord("gd");

			localScores = new Vector();

			for (int i = 0, count = dis.readInt(); i < count; i++)
			{
				localScores.addElement(new Integer(dis.readInt()));
			}

			// Modifie le curseur
			if (localScores.size() >= 4)
				MainCanvas.listBlockHeight = 11 * 4 + (localScores.size() - 1) * 6;
			else
			{
				MainCanvas.listBlockHeight = (localScores.size()) * 11 + (localScores.size() - 1) * 6;
			}
		}
		catch (Exception ex)
		{
			localScores = new Vector();
			saveGameData();
		}

	}

	public static final void loadProperties()
	{
		loadState();

		loadGameData();

		version = app.getAppProperty("MIDlet-Version");
		appName = app.getAppProperty("MIDlet-Name");

		// Operator Config
		cuCode = app.getAppProperty("pw_cu");
		if (cuCode == null)
			cuCode = "NONE";
		
		// Load GMG
		gmgModeValue = app.getAppProperty("GMG-Mode");
		if (gmgModeValue == null)
		{
			gmgModeValue = "";
		}

		gmgUrl = app.getAppProperty("GMG-URL");
		if (gmgUrl == null)
		{
			gmgUrl = "";
		}

		// GMG
		if (gmgModeValue.equals("on") && gmgUrl.length() > 0)
			gmgMode = true;
		else
			gmgMode = false;

		// Load zedId
		zedId = app.getAppProperty("zedid");
		if (zedId == null)
			zedId = "";

		serviceId = app.getAppProperty("serviceid");
		if (serviceId == null)
			serviceId = "2";


		pgServer = app.getAppProperty("pg_server");

		// Load opSettings
		String opSettings = app.getAppProperty("sflags");

		// Load rapsCode
		sourceId = app.getAppProperty("sourceid");
		rapsCode = app.getAppProperty("rapscode");

		// Load extended data
		extendedData = app.getAppProperty("optextendeddata");
		if (extendedData == null)
			extendedData = "";

		sourceCountry = app.getAppProperty("sourcecountry");

		infoUrl = app.getAppProperty("mg_infourl");
		if (infoUrl == null)
			infoUrl = "WWW.GAMES.EXAMPLE";

		// Loads zggw operation param
		zggwOperation = app.getAppProperty("zggwoperation");
		if (zggwOperation == null)
			zggwOperation = "5";

		// Set User variables
		if (opSettings != null && opSettings.length() >= 3)
		{
			recordsEnabled = opSettings.charAt(0) == '1';
			moreGamesEnabled = opSettings.charAt(1) == '1';
			flagFour = opSettings.charAt(2) == '1';
		}

		if (zedId == null)
			Mid.recordsEnabled = false;

		if (pgServer == null)
		{
			Mid.recordsEnabled = false;
			Mid.canOpenUrl = false;
		}

		if (gmgMode)
		{
			Mid.canOpenUrl = true;
			Mid.moreGamesEnabled = true;
		}

		urlMain = buildServerUrl(0);

		if (gmgMode)
		{
			urlAlt = gmgUrl;
			infoUrl = gmgUrl;
		}
		else
		{
			urlAlt = buildServerUrl(1);
			urlAlt = buildQueryUrl(urlAlt);
		}

		adjustMenuTables();

		if (language == -1 && detectLanguage() != -1)
			saveState();
	}

	public static final String buildQueryUrl(String url)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(zggwOperation);
		buffer.append('&');
		buffer.append(119);
		buffer.append('&');

		if (zedId != null && !zedId.equals(""))
		{
			buffer.append(zedId.substring(0, 3));
			byte[] b = hexToBytes(zedId.substring(3));

			buffer.append(toHex(encryptBlocks(b), false));
		}
		
		buffer.append('&');

		if (rapsCode != null)
			buffer.append(rapsCode);
		
		buffer.append('&');

		if (sourceId != null)
			buffer.append(sourceId);
		
		buffer.append('&');

		if (sourceCountry != null)
			buffer.append(sourceCountry);
		
		buffer.append('&');
		
		buffer.append(serviceId);
		
		buffer.append('&');

		if (extendedData != null)
			buffer.append(extendedData);

		url = new StringBuffer().append(url).append("?").append(buffer.toString()).toString();

		System.out.println(url);

		return url;
	}
	
	public static final byte[] hexToBytes(String string)
	{
		byte[] bytes = new byte[string.length() / 2];

		for (int i = 0; i < bytes.length; i++)
		{
			int beginIndex = i * 2;
			String s = string.substring(beginIndex, beginIndex + 2);
			bytes[i] = (byte) Integer.parseInt(s, 16);
		}

		return bytes;
	}
	
	public static final void adjustMenuTables()
	{
		// Rebuild table 0 without the entries of disabled features
		int newLength = MainCanvas.menus[0].length;
		if (!recordsEnabled)
			newLength--;
		if (!moreGamesEnabled)
			newLength--;

		short[] clone = new short[newLength];
		int index = 0;
		
		// Entry 10 needs recordsEnabled, entry 11 needs moreGamesEnabled
		for (int i = 0; i < MainCanvas.menus[0].length; i++)
		{
			if (recordsEnabled || MainCanvas.menus[0][i] != 10)
			{
				if (moreGamesEnabled || MainCanvas.menus[0][i] != 11)
				{
					clone[index] = MainCanvas.menus[0][i];
					index++;
				}
			}
		}
		
		MainCanvas.menus[0] = clone;
		
		// Copy table 5		
		clone = new short[MainCanvas.menus[5].length];
		index = 0;
		
		for (int i = 0; i < MainCanvas.menus[5].length; i++)
		{
			clone[index] = MainCanvas.menus[5][i];
			index++;
		}
		
		MainCanvas.menus[5] = clone;
	}

	public static final String buildServerUrl(int operation) 
	{
		StringBuffer buffer = new StringBuffer("http://");

		buffer.append(pgServer);

		buffer.append("/pg/");

		switch (operation)
		{
			case 0:
				buffer.append("miv3");
				break;

			case 1:
				buffer.append("dg");
				break;
		}

		return buffer.toString();
	}

	// Deduces the language index from the zedId's country prefix
	public static final int detectLanguage()
	{
		
		if (zedId == null || zedId.length() == 0)
			return -1;

		switch (Integer.parseInt(zedId.substring(0, 3)))
		{
			case 353: // Ireland
			case 44: // United Kingdom
			case 1: // United States of America
			case 27: // South Africa
				language = 0;
				break;

			case 33: // France
				language = 1;
				break;

			case 49: // Germany
				language = 2;
				break;

			case 39: // Italy
				language = 3;
				break;

			case 34: // Spain
				language = 4;
				break;
		}

		return language;
	}

	// encrypte et écrit la rms
	public static final void saveRecord(String recordName, ByteArrayOutputStream baos)
	{
		writeRecord(recordName, baos.toByteArray());
		
		try
		{
			baos.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	// Encrypt and store data into a recordStore
	public static final void writeRecord(String recordName, byte[] data)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(recordName, true);

			// deletes records stored in the current record store
			RecordEnumeration enumm = rs.enumerateRecords(null, null, false);

			while (enumm.hasNextElement())
			{
				rs.deleteRecord(enumm.nextRecordId());
			}

			// encrypts data and adds it as a new record in the current record store
			byte[] encryptedData = encryptBlocks(data);
			rs.addRecord(encryptedData, 0, encryptedData.length);
			rs.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			closeStore(rs);
		}
	}

	// Closes a store that a failed read or write left open
	private static void closeStore(RecordStore rs)
	{
		try
		{
			rs.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}
	
	/* Opens, decrypts and reads the content of the first record pointed to a record enumeration
	 * initialized with all records stored in the current record store
	 * NOTE : only the first element  will be retrieved */
	public static final DataInputStream openRecord(String recordName)
	{
		DataInputStream dis;
		RecordStore rs = null;
		
		try
		{
			rs = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration enumm = rs.enumerateRecords(null, null, false);			
			byte[] record = enumm.nextRecord();

			ByteArrayInputStream bais = new ByteArrayInputStream(decryptBlocks(record));
			dis = new DataInputStream(bais);
	
			rs.closeRecordStore();
		}
		catch (Exception ex)
		{
			closeStore(rs);
			return null;
		}

		return dis;
	}

	// Reads a String object stored in a stream
	public static final String readString(ByteArrayInputStream bais)
	{
		String string = null;
		
		try
		{
			DataInputStream dis = new DataInputStream(bais);			
			string = readPrefixedString(dis);			
			dis.close();			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return string;
	}

	// Reads a prefixed String object
	public static final String readPrefixedString(DataInputStream dis)
	{
		String string = null;
		
		try
		{
			int len = dis.readByte() & 0xFF;
			
			// empty string
			if (len <= 0)
				return "";

			byte[] data = new byte[len];
			
			for (int i = 0; i < len; i++)
				data[i] = dis.readByte();
			
			string = new String(data, "UTF-8");
		}
		catch (Exception ex)
		{
			return "";
		}
		
		return string;
	}

	// Writes a prefixed String object into a byte array
	public static final byte[] encodeString(String string)
	{
		if (string == null)
			string = "";
		
		byte[] rawValue;
		
		try
		{
			rawValue = string.getBytes("UTF-8");
		}
		catch (Exception ex)
		{
			rawValue = string.getBytes();
		}
		
		byte[] data = new byte[rawValue.length + 1];
		data[0] = (byte)rawValue.length;
		
		for (int i = 0; i < rawValue.length; i++)
			data[i + 1] = rawValue[i];
		
		return data;
	}
	
	/**
	 * Encrypts the content of the input array using XTEA algorithm
	 *
	 * @param	data	The content to encrypt. The size of the array will be adjusted if needed
	 * @return	The ciphered array
	 */
	static final byte[] encryptBlocks(byte[] data)
	{
		// computes blocks count to encrypt
		int count = (data.length / 8);
		int padding = (data.length % 8);	// not multiple of block size ?
	
		if (padding > 0)					// we need only one more block
			count++;
	
		// resized data array to handle all blocks
		byte[] copy = new byte[count * 8];
	
		// copy data to resized array
		System.arraycopy(data, 0, copy, 0, data.length);
		byte[] encryptedData = new byte[copy.length];
	
		// encrypts each block and stores it in the encrypted data array
		for (int i = 0; i < count; i++)
		{
			System.arraycopy(xteaBlock(copy, i * 8, false), 0, encryptedData, i * 8, 8);
		}
		return encryptedData;
	}
	
	/**
	 * (En|De)crypts a block of data using XTEA algorithm
	 *
	 * @param	values	The data to process
	 * @param	offset	The offset in the data array of the block
	 * @param	decrypt	true to decrypt, false to encrypt
	 * @return	The output array containing the processed data
	 */
	static final byte[] xteaBlock(byte[] values, int offset, boolean decrypt)
	{
		// One value fits 32 bits
		int value0 = (values[offset++] & 0xFF | (values[offset++] & 0xFF) << 8 |
				(values[offset++] & 0xFF) << 16 | (values[offset++]) << 24);

		int value1 = (values[offset++] & 0xFF | (values[offset++] & 0xFF) << 8 |
				(values[offset++] & 0xFF) << 16 | (values[offset]) << 24);
	
		int[] data = new int[] { value0, value1 };
		int counter = 32;
	
		if (!decrypt)			/* encrypts block */
		{
			final int delta = 0x9E3779B9;
			int sum = 0;
	
			while (counter-- > 0)
			{
				data[0] += (data[1] << 4 ^ data[1] >> 5) + data[1] ^ sum + xteaKey[sum & 3];
	
				sum += delta;
	
				data[1] += (data[0] << 4 ^ data[0] >> 5) + data[0] ^ sum + xteaKey[sum >> 11 & 3];
			}
		}
		else					/* decrypts block */
		{
			final int delta = 0x9E3779B9;
			int sum = 0xC6EF3720;
	
			while (counter-- > 0)
			{
				data[1] -= (data[0] << 4 ^ data[0] >> 5) + data[0] ^ sum + xteaKey[sum >> 11 & 3];
	
				sum -= delta;
	
				data[0] -= (data[1] << 4 ^ data[1] >> 5) + data[1] ^ sum + xteaKey[sum & 3];
			}
		}
	
		byte[] copy = new byte[8];
		offset = 0;
		copy[offset++] = (byte)data[0];
		copy[offset++] = (byte)(data[0] >>> 8);
		copy[offset++] = (byte)(data[0] >>> 16);
		copy[offset++] = (byte)(data[0] >>> 24);
		copy[offset++] = (byte)data[1];
		copy[offset++] = (byte)(data[1] >>> 8);
		copy[offset++] = (byte)(data[1] >>> 16);
		copy[offset]   = (byte)(data[1] >>> 24);
	
		return copy;
	}
	
	/**
	 * Decrypts the content of the input array using XTEA algorithm
	 *
	 * @param	data	The content to decrypt
	 * @return	The deciphered array
	 */
	public static final byte[] decryptBlocks(byte[] data)
	{
		byte[] deciphered = new byte[data.length];
		int count = data.length / 8;
	
		// decrypts each block and stores it in the deciphered data array
		for (int i = 0; i < count; i++)
		{
			System.arraycopy(xteaBlock(data, i * 8, true), 0, deciphered, i * 8, 8);
		}
	
		return deciphered;
	}
	
	/**
	 * Converts a byte array to upper case hex format
	 * 
	 * @param	bytes	The array to convert
	 * @param	showSpace	true to separate bytes with a space
	 */
	static final String toHex(byte[] bytes, boolean showSpace)
	{
		StringBuffer hex  = new StringBuffer(bytes.length * 2);
		
		for (int i = 0; i < bytes.length; i++)
		{
			int value = bytes[i] & 0xFF;
			
			if (value < 0x10)
				hex.append('0');
			
			hex.append(Integer.toHexString(value));
			
			if (showSpace)
				hex.append(' ');
		}
		
		return hex.toString().toUpperCase();
	}
	
	/**
	 * Keys configuration mapping: device key code to internal key character
	 */
	public static final char keyToChar(int key)
	{
		switch (key)
		{		
			case -8:
				return '\t';
	
			case -7:
				return '\u0001';
	
			case -6:
				return '\0';
	
			case -5:
				return '\u0002';

			case -4:
				return '\u0004';
	
			case -3:
				return '\u0003';
	
			case -2:
				return '\u0006';
	
			case -1:
				return '\u0005';
		}	
		
		return '\b';
	}
}
