/*
 * Stand-in for the comScore Streaming Tag's (3.x API) com.comscore.streaming.StreamingTag: keeps
 * what is playing (ad or content part, with its metadata) until stop(); nothing is sent anywhere.
 */
package com.comscore.streaming;

import java.util.HashMap;
import java.util.Map;

public class StreamingTag
{
	private Map<String, String> metadata;
	private Object playing;

	public StreamingTag()
	{
	}

	public synchronized void playVideoAdvertisement(HashMap<String, String> metadata, AdType type)
	{
		this.metadata = metadata;
		this.playing = type;
	}

	public synchronized void playAudioContentPart(HashMap<String, String> metadata, ContentType type)
	{
		this.metadata = metadata;
		this.playing = type;
	}

	public synchronized void playVideoContentPart(HashMap<String, String> metadata, ContentType type)
	{
		this.metadata = metadata;
		this.playing = type;
	}

	public synchronized void stop()
	{
		this.playing = null;
	}
}
