package com.sellalia.common.util;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF (87a/89a) stream into one Bitmap per frame, with each frame's delay. The LZW
 * image data of every frame is drawn onto a canvas of the logical screen, honouring
 * transparency, interlacing and the frame disposal methods, so each Bitmap is a full picture.
 * A sample size above 1 keeps every n-th pixel of every n-th row. ImageDownloader reads the
 * stream, DownloadedImageView plays the frames and ImageCache sizes them.
 */
public final class GifDecoder
{
	/** The stream was read to its end. */
	public static final int STATUS_OK = 0;
	/** The stream is not a GIF or ended early; the frames read so far are kept. */
	public static final int STATUS_FORMAT_ERROR = 1;
	/** No stream was given. */
	public static final int STATUS_OPEN_ERROR = 2;

	// Longest LZW code table allowed by the format (12-bit codes).
	private static final int MAX_STACK_SIZE = 4096;
	// Browsers show frames with no or a very short delay for 100 ms.
	private static final int MIN_DELAY = 20;
	private static final int DEFAULT_DELAY = 100;

	private InputStream in;
	private int status;
	private int sampleSize;

	// logical screen
	private int width;
	private int height;
	private int[] gct;

	// current frame
	private int[] lct;
	private int ix, iy, iw, ih;
	private boolean interlace;
	private int dispose;
	private boolean transparency;
	private int transIndex;
	private int delay;

	// previous frame, for its disposal
	private int lastDispose;
	private int lrx, lry, lrw, lrh;

	private int[] canvas;
	private int[] savedCanvas;

	private final byte[] block = new byte[256];
	private int blockSize;

	// LZW decoder working arrays
	private short[] prefix;
	private byte[] suffix;
	private byte[] pixelStack;
	private byte[] pixels;

	private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> delays = new ArrayList<Integer>();
	private int frameIndex;

	/**
	 * Reads the whole stream. The stream is not closed.
	 *
	 * @param sampleSize 1 for full size, n for 1/n of the width and height
	 * @return the read status, one of the STATUS_ constants
	 */
	public int read(InputStream is, int sampleSize)
	{
		init();
		this.sampleSize = Math.max(sampleSize, 1);
		if (is == null)
		{
			status = STATUS_OPEN_ERROR;
			return status;
		}
		in = (is instanceof BufferedInputStream) ? is : new BufferedInputStream(is);
		readHeader();
		if (!err())
		{
			readContents();
		}
		if (frames.isEmpty() && status == STATUS_OK)
		{
			status = STATUS_FORMAT_ERROR;
		}
		// The working arrays are only needed while reading.
		in = null;
		canvas = null;
		savedCanvas = null;
		prefix = null;
		suffix = null;
		pixelStack = null;
		pixels = null;
		return status;
	}

	public int getStatus()
	{
		return status;
	}

	public int getFrameCount()
	{
		return frames.size();
	}

	/**
	 * Returns the current frame, or null when nothing was decoded.
	 */
	public Bitmap getFrame()
	{
		return frames.isEmpty() ? null : frames.get(frameIndex);
	}

	/**
	 * Returns the delay of the current frame, in ms.
	 */
	public int getDelay()
	{
		return delays.isEmpty() ? 0 : delays.get(frameIndex);
	}

	/**
	 * Moves to the next frame, going back to the first after the last.
	 */
	public void advance()
	{
		if (!frames.isEmpty())
		{
			frameIndex = (frameIndex + 1) % frames.size();
		}
	}

	/**
	 * Returns the first frame, or null when nothing was decoded.
	 */
	public Bitmap getImage()
	{
		return frames.isEmpty() ? null : frames.get(0);
	}

	/**
	 * Returns the memory held by all frames, in bytes.
	 */
	public int getByteCount()
	{
		int count = 0;
		for (Bitmap frame : frames)
		{
			count += frame.getRowBytes() * frame.getHeight();
		}
		return count;
	}

	private void init()
	{
		status = STATUS_OK;
		frames.clear();
		delays.clear();
		frameIndex = 0;
		gct = null;
		lct = null;
		dispose = 0;
		lastDispose = 0;
		transparency = false;
		delay = 0;
	}

	private boolean err()
	{
		return status != STATUS_OK;
	}

	private int read()
	{
		try
		{
			int value = in.read();
			if (value < 0)
			{
				status = STATUS_FORMAT_ERROR;
				return 0;
			}
			return value;
		}
		catch (IOException e)
		{
			status = STATUS_FORMAT_ERROR;
			return 0;
		}
	}

	private int readShort()
	{
		// little endian
		return read() | (read() << 8);
	}

	/**
	 * Reads the next data sub-block into block and returns its size, 0 for the terminator.
	 */
	private int readBlock()
	{
		blockSize = read();
		int n = 0;
		if (blockSize > 0)
		{
			try
			{
				while (n < blockSize)
				{
					int count = in.read(block, n, blockSize - n);
					if (count < 0)
					{
						break;
					}
					n += count;
				}
			}
			catch (IOException e)
			{
				// reported below
			}
			if (n < blockSize)
			{
				status = STATUS_FORMAT_ERROR;
			}
		}
		return n;
	}

	/**
	 * Skips the sub-blocks up to and including the terminator.
	 */
	private void skip()
	{
		do
		{
			readBlock();
		}
		while (blockSize > 0 && !err());
	}

	private int[] readColorTable(int count)
	{
		int[] table = new int[256];
		for (int i = 0; i < count && !err(); i++)
		{
			int r = read();
			int g = read();
			int b = read();
			table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
		return err() ? null : table;
	}

	private void readHeader()
	{
		StringBuilder id = new StringBuilder(6);
		for (int i = 0; i < 6; i++)
		{
			id.append((char) read());
		}
		if (err() || !id.toString().startsWith("GIF"))
		{
			status = STATUS_FORMAT_ERROR;
			return;
		}

		// logical screen descriptor
		width = readShort();
		height = readShort();
		int packed = read();
		boolean gctFlag = (packed & 0x80) != 0;
		int gctSize = 2 << (packed & 7);
		read(); // background colour index; cleared areas are left transparent
		read(); // pixel aspect ratio
		if (gctFlag && !err())
		{
			gct = readColorTable(gctSize);
		}
		if (!err())
		{
			if (width <= 0 || height <= 0)
			{
				status = STATUS_FORMAT_ERROR;
				return;
			}
			canvas = new int[width * height];
		}
	}

	private void readContents()
	{
		boolean done = false;
		while (!(done || err()))
		{
			int code = read();
			switch (code)
			{
				case 0x2C: // image descriptor
					readImage();
					break;
				case 0x21: // extension
					code = read();
					if (code == 0xF9)
					{
						readGraphicControlExt();
					}
					else
					{
						// application, comment and plain text extensions carry nothing needed here
						skip();
					}
					break;
				case 0x3B: // trailer
					done = true;
					break;
				default:
					status = STATUS_FORMAT_ERROR;
					break;
			}
		}
	}

	private void readGraphicControlExt()
	{
		read(); // block size
		int packed = read();
		dispose = (packed & 0x1c) >> 2;
		transparency = (packed & 1) != 0;
		delay = readShort() * 10;
		if (delay < MIN_DELAY)
		{
			delay = DEFAULT_DELAY;
		}
		transIndex = read();
		read(); // block terminator
	}

	private void readImage()
	{
		ix = readShort();
		iy = readShort();
		iw = readShort();
		ih = readShort();
		int packed = read();
		boolean lctFlag = (packed & 0x80) != 0;
		interlace = (packed & 0x40) != 0;
		int lctSize = 2 << (packed & 7);
		if (err())
		{
			return;
		}
		int[] act;
		if (lctFlag)
		{
			lct = readColorTable(lctSize);
			act = lct;
		}
		else
		{
			act = gct;
		}
		if (act == null)
		{
			status = STATUS_FORMAT_ERROR;
			return;
		}

		int save = 0;
		if (transparency)
		{
			save = act[transIndex];
			act[transIndex] = 0;
		}

		if (decodeImageData())
		{
			// Unless the data ended at its terminator, the rest of the sub-blocks is skipped.
			if (blockSize != 0)
			{
				skip();
			}
			// A frame cut short by the end of the stream is still shown as far as it got.
			setPixels(act);
			frames.add(createFrame());
			delays.add(delay > 0 ? delay : DEFAULT_DELAY);
		}

		if (transparency)
		{
			act[transIndex] = save;
		}

		// the graphic control extension applies to one image only
		lastDispose = dispose;
		lrx = ix;
		lry = iy;
		lrw = iw;
		lrh = ih;
		dispose = 0;
		transparency = false;
		delay = 0;
		lct = null;
	}

	/**
	 * Decodes the LZW-compressed colour indexes of the current frame into pixels. Returns false
	 * when the frame has no valid code size, and so no pixels.
	 */
	private boolean decodeImageData()
	{
		final int nullCode = -1;
		final int npix = iw * ih;
		if (pixels == null || pixels.length < npix)
		{
			pixels = new byte[npix];
		}
		if (prefix == null)
		{
			prefix = new short[MAX_STACK_SIZE];
			suffix = new byte[MAX_STACK_SIZE];
			pixelStack = new byte[MAX_STACK_SIZE + 1];
		}

		final int dataSize = read();
		if (err() || dataSize < 1 || dataSize > 11)
		{
			status = STATUS_FORMAT_ERROR;
			return false;
		}
		final int clear = 1 << dataSize;
		final int endOfInformation = clear + 1;
		int available = clear + 2;
		int oldCode = nullCode;
		int codeSize = dataSize + 1;
		int codeMask = (1 << codeSize) - 1;
		for (int code = 0; code < clear; code++)
		{
			prefix[code] = 0;
			suffix[code] = (byte) code;
		}

		int datum = 0, bits = 0, count = 0, first = 0, top = 0, pi = 0, bi = 0;
		for (int i = 0; i < npix;)
		{
			if (top == 0)
			{
				if (bits < codeSize)
				{
					// load the next byte of the code stream
					if (count == 0)
					{
						count = readBlock();
						if (count <= 0)
						{
							break;
						}
						bi = 0;
					}
					datum += (block[bi] & 0xff) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}

				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;

				if (code > available || code == endOfInformation)
				{
					break;
				}
				if (code == clear)
				{
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = nullCode;
					continue;
				}
				if (oldCode == nullCode)
				{
					pixelStack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}

				final int inCode = code;
				if (code == available)
				{
					// the code is defined by the one it completes
					pixelStack[top++] = (byte) first;
					code = oldCode;
				}
				while (code >= clear)
				{
					pixelStack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xff;
				pixelStack[top++] = (byte) first;

				if (available < MAX_STACK_SIZE)
				{
					prefix[available] = (short) oldCode;
					suffix[available] = (byte) first;
					available++;
					if ((available & codeMask) == 0 && available < MAX_STACK_SIZE)
					{
						codeSize++;
						codeMask += available;
					}
				}
				oldCode = inCode;
			}

			// pop one pixel off the stack
			top--;
			pixels[pi++] = pixelStack[top];
			i++;
		}

		// missing pixels take colour index 0
		for (int i = pi; i < npix; i++)
		{
			pixels[i] = 0;
		}
		return true;
	}

	/**
	 * Applies the previous frame's disposal, then draws the current frame onto the canvas.
	 */
	private void setPixels(int[] act)
	{
		if (lastDispose == 3 && savedCanvas != null)
		{
			// restore what was under the previous frame
			System.arraycopy(savedCanvas, 0, canvas, 0, canvas.length);
		}
		else if (lastDispose == 2)
		{
			// clear the previous frame's area to transparent
			for (int y = lry; y < lry + lrh && y < height; y++)
			{
				int start = y * width + lrx;
				int end = Math.min(start + lrw, (y + 1) * width);
				for (int k = start; k < end; k++)
				{
					canvas[k] = 0;
				}
			}
		}
		if (dispose == 3)
		{
			if (savedCanvas == null)
			{
				savedCanvas = new int[canvas.length];
			}
			System.arraycopy(canvas, 0, savedCanvas, 0, canvas.length);
		}

		// interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th
		// from 2, every 2nd from 1
		int pass = 1;
		int inc = 8;
		int iline = 0;
		for (int i = 0; i < ih; i++)
		{
			int line = i;
			if (interlace)
			{
				// a short frame may have no rows in a pass, which is then skipped
				while (iline >= ih && pass < 4)
				{
					pass++;
					switch (pass)
					{
						case 2:
							iline = 4;
							break;
						case 3:
							iline = 2;
							inc = 4;
							break;
						case 4:
							iline = 1;
							inc = 2;
							break;
						default:
							break;
					}
				}
				line = iline;
				iline += inc;
			}
			line += iy;
			if (line < height)
			{
				int k = line * width;
				int dx = k + ix;
				int dlim = Math.min(dx + iw, k + width);
				int sx = i * iw;
				while (dx < dlim)
				{
					int c = act[pixels[sx++] & 0xff];
					// transparent pixels leave the canvas as it is
					if (c != 0)
					{
						canvas[dx] = c;
					}
					dx++;
				}
			}
		}
	}

	private Bitmap createFrame()
	{
		if (sampleSize <= 1)
		{
			return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
		}
		int w = Math.max(width / sampleSize, 1);
		int h = Math.max(height / sampleSize, 1);
		int[] sampled = new int[w * h];
		for (int y = 0; y < h; y++)
		{
			int row = y * sampleSize * width;
			for (int x = 0; x < w; x++)
			{
				sampled[y * w + x] = canvas[row + x * sampleSize];
			}
		}
		return Bitmap.createBitmap(sampled, w, h, Bitmap.Config.ARGB_8888);
	}
}
