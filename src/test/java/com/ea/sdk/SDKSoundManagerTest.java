package com.ea.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import testing.Phone;

/**
 * Whatever the data, playing never throws into the game.
 */
public class SDKSoundManagerTest
{
	@BeforeClass
	public static void boot()
	{
		Phone.boot();
	}

	/** Sound i is data[i]; index 15 makes the loader itself throw. Counts the loads. */
	private static final class Loader implements ResourceLoader
	{
		final byte[][] m_data;
		int m_loads;

		Loader(byte[][] data)
		{
			m_data = data;
		}

		public byte[] loadResource(int id)
		{
			m_loads++;
			if (id == 15)
			{
				throw new RuntimeException("broken loader");
			}
			return id < m_data.length ? m_data[id] : null;
		}
	}

	/** A short valid PCM WAV file (8 kHz, 8 bit, mono). */
	private static byte[] wav() throws IOException
	{
		int samples = 800;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++)
		{
			out.writeByte(128);
		}
		return bytes.toByteArray();
	}

	@Test
	public void playingNeverThrows() throws IOException
	{
		byte[][] data = {
				null, // loader returns null
				new byte[0], // empty file
				"#!AMR\n....".getBytes(), // AMR: the emulator has no player for it
				"MThd garbage".getBytes(), // MIDI header, broken content
				"RIFF garbage".getBytes(), // WAV header, broken content
				"ZZZZ".getBytes(), // unknown type
				wav(), // a real WAV, which needs a sound device
		};
		Loader loader = new Loader(data);
		SDKSoundManager sound = new SDKSoundManager();
		sound.setLoader(loader);
		sound.setPlaybackType(1);
		sound.setSoundEnabled(true);
		for (int i = -1; i <= 16; i++)
		{
			sound.loadSound(i);
		}
		sound.setCurrentLoop(-1);
		for (int i = -1; i <= 16; i++)
		{
			sound.playSound(i);
			sound.setSoundVolume(40);
			sound.stopSound(i);
			sound.playSound(i);
		}
		sound.setCurrentLoop(0);
		sound.playSound(6);
		sound.setCurrentLoop(1);
		sound.playSound(6);
		sound.setSoundVolume(0);
		sound.stopSounds();
		for (int i = -1; i <= 16; i++)
		{
			sound.unloadSound(i);
		}
		// after unloading, playing reads the data again
		sound.playSound(3);
		sound.vibrate(100);
		sound.setSoundEnabled(false);
		sound.playSound(6);
		sound.stopSounds();
	}

	@Test
	public void soundsAreCachedAndVolumeIsKeptInRange()
	{
		Loader loader = new Loader(new byte[][] { "ZZZZ".getBytes() });
		SDKSoundManager sound = new SDKSoundManager();
		sound.setLoader(loader);
		sound.setSoundEnabled(true);
		sound.loadSound(0);
		sound.loadSound(0);
		sound.playSound(0);
		assertEquals(1, loader.m_loads);
		sound.unloadSound(0);
		sound.loadSound(0);
		assertEquals(2, loader.m_loads);

		assertEquals(100, sound.getSoundVolume());
		sound.setSoundVolume(120);
		assertEquals(100, sound.getSoundVolume());
		sound.setSoundVolume(-20);
		assertEquals(0, sound.getSoundVolume());

		assertSame(SDKSoundManager.getManager(), SDKSoundManager.getManager());
	}
}
