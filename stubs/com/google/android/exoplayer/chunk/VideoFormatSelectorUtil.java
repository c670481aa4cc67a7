/*
 * Stand-in for ExoPlayer v1's com.google.android.exoplayer.chunk.VideoFormatSelectorUtil. With no
 * decoders to query, every format is kept.
 */
package com.google.android.exoplayer.chunk;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecUtil;

import java.util.List;

public final class VideoFormatSelectorUtil
{
	private VideoFormatSelectorUtil()
	{
	}

	public static int[] selectVideoFormatsForDefaultDisplay(Context context, List<? extends FormatWrapper> formatWrappers,
			String[] allowedContainerMimeTypes, boolean filterHdFormats) throws MediaCodecUtil.DecoderQueryException
	{
		int[] indices = new int[formatWrappers.size()];
		for(int i = 0; i < indices.length; i++)
		{
			indices[i] = i;
		}
		return indices;
	}
}
