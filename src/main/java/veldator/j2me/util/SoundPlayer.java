package veldator.j2me.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import z.veldator.j2me.util.ResourceLoader;

public final class SoundPlayer
{
	private static SoundPlayer instance;
	
	// Contient la liste des mimetypes supportés
	private String[] supportedTypes;

	// La liste des players
	private static Player[] players;
	private static byte lastSlot;
	
	private static byte playingSlot;
	private boolean enabled;
	
	private SoundPlayer()
	{
		// On alloue les players
		final int maxSounds = 12;			
		players = new Player[maxSounds];
		
		// Les mimetypes supportés
		supportedTypes = Manager.getSupportedContentTypes(null);
		
		playingSlot = -1;
		lastSlot = -1;
		
		this.enabled = true;
	}

	public static final SoundPlayer getInstance()
	{
		if (instance == null)
			instance = new SoundPlayer();

		return instance;
	}

	private final boolean isSupportedType(String mimeType)
	{
		for (int i = 0, count = this.supportedTypes.length; i < count; i++)
		{
			if (mimeType.equals(this.supportedTypes[i]))
			{
				return true;
			}
		}

		return false;
	}

	// Retourne le mimetype selon le nom de fichier de la sonnerie, dans la mesure où il existe une correspondance
	private final String getMimeType(String filename)
	{
		String mimeType = null;

		// récupère l'extension
		String ext = filename.substring(Math.max(0, filename.lastIndexOf('.'))).toLowerCase();

		// Attribue le mimetype correspondant
		if (ext.equals(".mid"))
			mimeType = "audio/midi";
		else if (ext.equals(".wav"))
			mimeType = "audio/wav";
		else if (ext.equals(".amr"))
			mimeType = "audio/amr";
		else if (ext.equals(".mp3"))
			mimeType = "audio/mp3";			
		else if (ext.equals(".mp4"))
			mimeType = "audio/mp4";	
		
		return mimeType;
	}

	/**
	 * Charge la sonnerie dans la mémoire et retourne son emplacement.
	 */
	public final byte load(String filename)
	{
		byte index = -1;

		if (filename != null)
		{
			String mimeType = getMimeType(filename);
			if (mimeType != null && isSupportedType(mimeType))
			{
				// On crée un player
				Player p = createPlayer(filename, mimeType);
				
				// On le stocke dans la liste si différent de null
				if (p != null)
				{
					// S'il reste de la place
					if(lastSlot + 1 < players.length)
					{	
						players[++lastSlot] = p;	
										
						// Son joué une seule fois
						players[lastSlot].setLoopCount(1);
						
						// Renvoie l'emplacement
						index = lastSlot;
					}
					else
						p.close();
				}
			}
		}
		
		return index;
	}

	public final Player createPlayer(String filename, String mimeType)
	{
		Player newPlayer = null;
		
		try
		{
			byte[] rawData = ResourceLoader.getInstance().loadBytes(filename);
			ByteArrayInputStream bais = new ByteArrayInputStream(rawData);

			// On crée un player et on le realize
			newPlayer = Manager.createPlayer(bais, mimeType);		
			newPlayer.realize();
		}
		catch (Exception ex)
		{
			// Supprime la ressource si problème lié au player
			if(newPlayer != null)
			{
				newPlayer.close();
				newPlayer = null;
			}
		}

		return newPlayer;
	}

	/**
	 * Joue la sonnerie de cet index
	 */
	public final void play(byte index)
	{
		if (enabled)
		{
			try
			{
				playingSlot = players[index] != null ? index : -1;
				startPlayer(players[index]);
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	private final void startPlayer(Player player)
	{
		if (player != null)
		{
			try
			{				
				switch (player.getState())
				{
					case Player.UNREALIZED:
						player.realize();
						player.prefetch();
						break;

					case Player.REALIZED:
						player.prefetch();
						break;
				}

				// Démarre la sonnerie
				player.setMediaTime(0L);
				player.start();
			}
			catch (Exception e)
			{
				playingSlot = -1;
			}
		}
	}
	
	public final int getPlayingSlot()
	{		
		if(playingSlot != -1 )
		{
			// Le slot est libéré dès que la sonnerie ne joue plus
			if(players[playingSlot].getState() != Player.STARTED)
				playingSlot = -1;
		}
		
		return playingSlot;
	}

	public final void stopAll()
	{
		for (byte i = 0; i < players.length; i++)
			stop(i);
	}

	public final void stop(byte index)
	{
		// is index valide ?
		if(index >= 0 && index < players.length )
		{
			if (players[index] != null)
			{
				while (players[index].getState() == Player.STARTED)
				{
					try
					{
						players[index].stop();
						players[index].setMediaTime(0);
						players[index].deallocate();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				
				// Le son ne joue plus
				playingSlot = -1;
			}
		}
	}
}
