package z.veldator.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite set of RLE compressed, palette indexed frames, together with
 * part lists and timed shapes built from those frames. Frames are unpacked
 * into an ARGB pixel cache the first time they are drawn.
 */



public final
class PackedSprite
{
	
    public static Vector instances;
	boolean sharedCache = false; // true if the pixel cache is shared by all instances

    /**
     * Holds the size of the pixelCache
     */
    int cacheSize;

    /**
     * Holds the unpacked ARGB pixels of the cached frames.
     */
    int[] pixelCache = null;

	static int[] sharedPixelCache = null;
	
    /**
     * Holds the pixels handed to drawRGB
     */
    int[] drawBuffer;

    /**
     * Holds the offset in the pixelCache of each frame for each palette,
     * followed by the offsets of the mirrored frames. -1 marks a frame that
     * is not cached.
     */
    int[] cacheOffsets;

    /**
     * Points to the next available slot in the Pixel Cache
     */
    
	static int sharedCacheTop;
    int cacheTop;

    /**
     * This stores the palette colors converted to 24bit ARGB format. Every
     * color is repeated expansion times so that a run of pixels can be copied
     * straight into the pixelCache.
     */
    int[] colorTable;

    /**
     * Holds information needed for quick access to the RLE data of each frame.
     * This is where each frame RLE starts.
     */
    int[] frameIndex;

    /**
     * Holds the RLE data for compressed data frames
     */
    byte[] rleData;

    
    /**
     * Right shift that extracts the run length from the most significant bits
     * of each RLE element.
     */
    byte countShift;
    
    /**
     * Determines the color index. This is the least significant bit of each RLE
     * element There are a maximum of 8 bits (256 indexed colors) for each 8 bit
     * element.
     */
    int indexMask;

    /**
     * The number of colors in a palette. This is used to access the current
     * palette being used through color indexing.
     */
    public int paletteSize;

    /**
     * Indicates the color depth of all images in this spriteset. It determines
     * the countShift and indexMask
     */
    public int depthBits;

    /**
     * The expansion factor is the number of times each palette color is
     * duplicated in the colorTable.
     */
    public int expansion;

    /**
     * Holds the palette colors in the raw byte format when they are kept.
     */
    byte[] rawPalettes = null;

    /**
     * Holds all the unpacked Images for every frame.
     */
    public Image[] images;

    /**
     * Holds the number of palettes loaded into the colorTable.
     */
    public byte paletteCount;

    /**
     * Allows for easy multiple palette handling. This will be used as an index
     * into the colorTable to retrieve the correct palette.
     */
    public byte currentPalette = 0;

    public int entryCount;
    byte[] entryInfo;
    

    short[] partOffsets;
    
    byte[] partData;
    public short[] shapeOffsets;
    public byte[] shapeData;
    
    
    public int[] shapeLengths;
    public short shapeCount;
    
    boolean ended;
    int lastIndex;
    
    boolean useImages;
    boolean wideEntries;
    
    

    public
        PackedSprite(byte[] pack, int minCacheSize, boolean useSharedCache)
    {
        this(pack,0, null, false, minCacheSize,false,false,useSharedCache);
    }

    public
        PackedSprite(byte[] pack, int packOffset, int[] palettes,
                     boolean keepRawPalettes, int minCacheSize, boolean useSharedCache)
    {
    	this(pack,packOffset, palettes, keepRawPalettes, minCacheSize,false,false,useSharedCache);
    }

    public
        PackedSprite(byte[] pack, int packOffset, int[] palettes,
                boolean keepRawPalettes,int minCacheSize, boolean raft,boolean lite,
                boolean useSharedCache)
    {
    	sharedCache = useSharedCache;
        try
        {
            ByteArrayInputStream in = new ByteArrayInputStream(pack,
                    packOffset, pack.length - packOffset);
            DataInputStream din = new DataInputStream(in);

            useImages = false;
            
            byte reserved;
            int maxArea = 0;

            // wideEntries is only read when the format byte is 1. Otherwise it stays false and
            // every entry is one byte.
            if ((reserved = din.readByte()) == 1) // indicates a format change
                wideEntries = din.readByte()==1;
            short entries = din.readShort();
            entryCount = entries;
            // read in width and heights
            if (wideEntries)
                entryInfo = new byte[entries<<2];
            else
                entryInfo = new byte[entries<<1];
            for (int i = 0; i < entries; i++)
            {
            	// n is a logical entry index. readEntry and readUnsigned double it to a byte
            	// position in wide mode, so wide width/height pairs take 4 bytes.
            	int n = i<<1;
                readEntry(din,entryInfo, n);
                
                readEntry(din,entryInfo, n+1);
                
                int  area =  readUnsigned(entryInfo, n) * readUnsigned(entryInfo,n+1);
                maxArea = (area > maxArea) ? area : maxArea;
            }

            reserved = din.readByte();
            paletteSize = 0xFF & din.readByte();
            depthBits = 0xFF & din.readByte();
            // 2^depthBits for depthBits of 1 or more, e.g. 3 gives 8, which is the longest
            // possible run. depthBits 0 gives 1, and every byte is then a single pixel.
            expansion = (depthBits == 0) ? 1 : (2 << (depthBits - 1));

            if (palettes == null)
            {
                palettes = new int[reserved];
                for (int i = 0; i < reserved; i++)
                {
                    palettes[i] = i;
                }
            }
            // Wraps past 127 palettes because of the byte cast.
            paletteCount = (byte) palettes.length;

            // store all the colors and frames
            colorTable = new int[paletteCount * paletteSize * expansion];
            // Holds every palette in the pack, 2 bytes per color, even when palettes picks only
            // some. Each palettes value must be below the palette count read just above.
            rawPalettes = new byte[(reserved) * paletteSize * 2];
            din.read(rawPalettes);
            if (palettes != null)
            {
                for (int j = 0; j < palettes.length; j++)
                {

                    int index = palettes[j] * paletteSize * 2;
                    for (int i = 0; i < paletteSize; i++, index += 2)
                    {
                        int rgb = expandColor(rawPalettes, index);

                        for (int k = 0; k < expansion; k++)
                        {
                            colorTable[j * expansion * paletteSize + i
                                    * expansion + k] = rgb;
                        }
                    }
                }
            }
            // keep the raw palette colors only when requested
            if (!keepRawPalettes)
            {
                rawPalettes = null;
            }

            // resize the cache offsets array to frames times palettes
            cacheOffsets = new int[(entries * paletteCount << 1)];

            // make sure the array doesn't have junk in it
            clearOffsets();


            int rleLength = din.readInt(); // the length of the pixels if
                                                // packed together

            // start retrieving each frame size
            // store the rle pixels in a continuous byte array. This saves a
            // lot of space.
            // frameIndex[i+1]-frameIndex[i] indicates the number of bytes in
            // one rle frame's data.
            frameIndex = new int[(entries + 1)];
            for (int i = 0; i < entries; i++)
            { // store each frame index
                frameIndex[i] = din.readInt();
            }
            // Frame i spans frameIndex[i] up to frameIndex[i + 1]. The extra last entry is the
            // total RLE length, so the last frame needs no special case.
            frameIndex[entries] = rleLength; // fill the last entry with
                                                // the cumulative offset

            rleData = new byte[rleLength];
            for (int i = 0; i < rleLength; i++)
            {
                rleData[i] = din.readByte();
            }

            // Each RLE byte holds the run count in its top depthBits bits and the color index in
            // the rest. With depthBits 3, 0xA5 gives count 5, a run of 6 pixels, and color index 5
            // of 31.
            countShift = (byte) (8 - depthBits);
            indexMask = 0xFF >>> depthBits;

            short partListCount = din.readShort();

            // load the part lists: frame, x and y for every part

            partOffsets = new short[partListCount + 1];

            int j = 0;
            partOffsets[j] = 0;
            for (; j < partListCount; j++)
            {
                // Each part takes 3 entries: frame, x and y. The stored count is multiplied by 3,
                // and the short cast limits the total to 32767 entries.
                partOffsets[j + 1] = (short) (3 * din.readShort());
            }

            if (wideEntries)
            {
                // In wide mode each entry is 2 bytes, so the byte length doubles and the part
                // count is length / 6.
                partData = new byte[partOffsets[j]<<1];
                for (int i=0; i<partData.length/6; i++)
                {
                	int index = 3*i;
                	readEntry(din,partData, index);
                	readEntry(din,partData, index+1);
                	readEntry(din,partData, index+2);
                }
            }
            else
            {
	            partData = new byte[partOffsets[j]];
	
	            for (int i=0; i<partData.length/3; i++)
	            {
	            	int index = 3*i;
	            	readEntry(din,partData, index);
	            	readEntry(din,partData, index+1);
	            	readEntry(din,partData, index+2);
	            }
            }

            shapeCount = din.readShort();

            shapeOffsets = new short[shapeCount + 1];
            shapeOffsets[0] = 0;

            // Shape frames are 3 bytes each: part list index, duration, and flip flag.
            for (j = 0; j < shapeCount; j++)
            {
                shapeOffsets[j + 1] = (short) (3 * din.readShort());
        	}
        	
        	shapeData =  new byte[shapeOffsets[j]];
        	din.read(shapeData);

            //
            // load an array of shape lengths for use with animations without having to do math every loop
            //
            
            shapeLengths = new int[shapeOffsets.length-1];
            for (int i=0; i<shapeLengths.length; i++)
            {
            	shapeLengths[i] = 0;
            	int numberOfFrames = (shapeOffsets[i+1]-shapeOffsets[i])/3;
            	for (j=0; j<numberOfFrames; j++)
            	{
            		// The duration byte is unsigned, in units of 10 ms of clock, so one frame
            		// lasts at most 2550 ms.
            		shapeLengths[i]+= 0xff & shapeData[shapeOffsets[i]+ j*3+1]; 
            	}
            }

            // allocate the memory for the pixel cache
            cacheSize = (useSharedCache)? 16000  : maxArea > minCacheSize ? maxArea : minCacheSize;
            
            if (useSharedCache)
            {
            	// The first sharing instance allocates the shared cache. Later ones reuse it and
            	// leave its top untouched.
            	if (sharedPixelCache==null)
            	{
            		sharedPixelCache = new int[cacheSize];
            		sharedCacheTop = 0;
            	}
            	pixelCache = sharedPixelCache;
            }
            else
            {
	            pixelCache = new int[cacheSize];
            }
            if (useSharedCache)
            {
            	if (instances==null)
            		instances = new Vector();
            	// Registered so that resetting the shared cache can invalidate this sprite's
            	// offsets too.
            	instances.addElement(this);
            }
            
			System.gc();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Indicates that the cache needs to be emptied and reset. It simply resets
     * the cache pointer to zero.
     */
    public final void
        resetCache()
    {
    	// A shared cache holds pixels of every registered instance, so all their offsets must be
    	// dropped, not only this one's.
    	if (sharedCache)
    	{
    		clearAllCaches();
    		sharedCacheTop = 0;
    	}
    	else
    	{
	        clearOffsets();
	        cacheTop = 0;
    	}
    }

    /**
     * Sets the array to -1 so that all entries are invalid
     */
    public final void
        clearOffsets()
    {
        int len = cacheOffsets.length;
        for (int i = 0; i < len; i++)
        {
            cacheOffsets[i] = -1;
        }
    }
    
    /**
     * instances is only created for sprites built with a shared cache, and only those have sharedCache
     * set, so only they reach this.
     */
    public final void clearAllCaches()
    {
    	PackedSprite s;
    	for (Enumeration e=instances.elements(); e.hasMoreElements();)
    	{
    		s= (PackedSprite)e.nextElement();
    		s.clearOffsets();
    	}
    		
    }

    // used during each frame copy for mirroring
    int[] scratchRow;

    /**
     * Mirrors every row of a cached frame horizontally in the pixel cache.
     * 
     * @param index
     * @param width
     * @param height
     */
    public final void
    flipRows(int index, int width, int height)
    {
    	// The scratch row only grows and is reused across frames.
    	if (scratchRow == null || scratchRow.length<width)
    	{
    		scratchRow = new int[width];
    	}
    	int start = cacheOffsets[index];

        int srcIndex = 0;
        int dstIndex = 0;

        for (int k = 0; k < height; k++)
        {
            // Each row is copied out first, because reversing it in place would overwrite pixels
            // not yet read.
            System.arraycopy(pixelCache, start + k * width, scratchRow, 0, width);

            // Copy the row pixels back in reverse order.
			dstIndex = start + k*width;
			srcIndex = 0;
            for (int l = 0; l < width; l++)
            {
                
                pixelCache[dstIndex+l] = scratchRow[width-srcIndex-1] ;
                srcIndex++;
            }
        }
    }

    /**
     * Draws a frame, unpacking its RLE data into the pixel cache first if it
     * is not cached yet.
     * 
     * @param g
     * @param rle
     * @param x
     * @param y
     * @param mod
     */
    public final void
        drawFrame(Graphics g, int rle, int x, int y, byte mod)
    {
        
		int offsetX = 0, offsetY = 0;
		boolean translated;
		
    	if (sharedCache)
    	{
    		// Another instance may have advanced the shared cache since this one last drew.
    		cacheTop = sharedCacheTop;
    	}

        int width = frameWidth(rle);
        int height = frameHeight(rle);

        int orgRle = rle;

        // mirrored frames are cached after the normal ones
        if (mod == 1) rle += entryCount * paletteCount;

        int color;

        // if the rle is not cached then we need to cache it here
        int start;
        // Slot layout is palette * entryCount + frame. Mirrored frames use the upper half, past
        // entryCount * paletteCount. The value is -1 until the frame is unpacked with this palette
        // and mirroring.
        if ((start = cacheOffsets[entryCount * currentPalette + rle]) == -1)
        {

            // We need to check the size of the rle to determine if it will fit
            // into what's left of the cache. If it doesn't then reset the cache.
            int c = (width) * (height);
            // A frame that does not fit after cacheTop empties the whole cache and is placed at 0.
            // Every offset handed out before is then invalid.
            if ((cacheSize - (cacheTop + c)) < 0)
            {
                resetCache();
                start = 0;
            }
            else
            {
                start = cacheTop;
            }

            // set the offset to the new location
            cacheOffsets[entryCount * currentPalette + rle] = start;

            // copy RLE data into an unrolled frame of pixels in the pixel cache
            // at the current position
            int i = start;
            for (int index = frameIndex[orgRle]; index < frameIndex[orgRle + 1]; index++)
            {
                color = (indexMask & rleData[index]);
                c = (0xFF & rleData[index]) >>> countShift;

                int colori = currentPalette  * expansion *
                        paletteSize + color * expansion;

                // Runs never spill into the next color: the run length is 1 plus a count of at
                // most 2^depthBits - 1, so it never exceeds expansion, which is how many copies of
                // each color the colorTable holds.
                System.arraycopy(colorTable, colori, pixelCache, i, 1 + c);
                // update the current position in the pixelCache by the
                // current RLE repeat length
                i += 1 + c;
            }

            if (mod == 1)
            {
            	// Mirroring is done in place after unpacking, on the slot just filled.
            	flipRows(entryCount*currentPalette+rle,width,height);
            }

            // the new cacheTop is the end of the most recently allocated block
            cacheTop = i;
            if (sharedCache)
            	sharedCacheTop = cacheTop;

        }
        drawBuffer = pixelCache;
        
        // With a negative x or y the graphics origin is moved there and the frame is drawn at 0,0.
        // The screen position is unchanged, and the translation is undone after drawing.
        if( x < 0 || y < 0 )
        {
            offsetX = x;
            offsetY = y;
            x = y = 0;
            translated = true;
            g.translate( offsetX, offsetY );
        }
        else
        	translated = false;
        
        g.drawRGB(drawBuffer,start,width,x,y,width,height,true);
        
        // undo translation
        if( translated )
            g.translate( -offsetX, -offsetY );
        
    }
    
    

    public final void
    drawFrameAnchored(Graphics g, int rle, int x, int y, byte mod, int anchor)
    {

        // Moves x and y to the top-left corner. HCENTER wins over RIGHT, and VCENTER wins over
        // BOTTOM.
        int width = frameWidth(rle);
        int height = frameHeight(rle);
        // we know how big the Image is, so we can shift the start accordingly
        //

        // center x
        if( (anchor & Graphics.HCENTER) != 0 )
            x -= width >> 1;

        // right x
        else if( (anchor & Graphics.RIGHT) != 0 )
            x -= width;

        // center y
        if( (anchor & Graphics.VCENTER) != 0 )
            y -= height >> 1;

        // bottom y
        else if( (anchor & Graphics.BOTTOM) != 0 )
            y -= height;
        
    	drawFrame(g,rle,x,y,mod);
   }
    
    public final void
    drawImageFrame(Graphics g, int rle, int x, int y, byte mod)
    {
    	if (mod == 1)
    	{
    		// Falls back to the unmirrored image when no mirrored one exists.
    		if (images[rle+entryCount]!=null)
    			rle+=entryCount;
    	}
    	g.drawImage(images[rle],x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void
    drawImageAnchored(Graphics g, int rle, int x, int y, byte mod, int anchor)
    {

        // we know how big the Image is, so we can shift the start accordingly
        //
        
        // center x
        if( (anchor & Graphics.HCENTER) != 0 )
            x -= images[rle].getWidth() >> 1;

        // right x
        else if( (anchor & Graphics.RIGHT) != 0 )
            x -= images[rle].getWidth();

        // center y
        if( (anchor & Graphics.VCENTER) != 0 )
            y -= images[rle].getHeight() >> 1;

        // bottom y
        else if( (anchor & Graphics.BOTTOM) != 0 )
            y -= images[rle].getHeight();
        
    	drawImageFrame(g,rle,x,y,mod);
    }	

    /**
     * Reads a big endian short from a byte array.
     * 
     * @param data
     * @param offset
     * @return the short value
     */

    static final short
        readShort(byte[] data, int offset)
    {

        return (short) (((0xFF & data[offset]) << 8) | ((0xFF & data[offset + 1])));
    }
    
    final int
    readEntry(DataInputStream din, byte data[], int offset)
    {

    	try
    	{
	    	if (wideEntries)
	    	{
	    		// In wide mode offset is a logical index, and 2 bytes are stored at offset * 2.
	    		// Returns the number of bytes read, or 0 on failure.
	    		int n = offset<<1;
	    		data[n] = din.readByte();
	    		data[n+1] = din.readByte();
	    		return 2;
	    	}
	    	else
	    	{
	            data[offset] = din.readByte();
	            return 1;
	    	}
    	}
	    catch (Exception e)
		{
			e.printStackTrace();
		}
	    return 0;
    }


    static final int
        expandColor(byte[] data, int offset)
    {

        // Expands four 4-bit channels, A R G B, to 8 bits each by multiplying by 17. Bytes 0xF8
        // 0x4C give 0xFF8844CC.
        return ((((0xF0 & data[offset]) * 17) << 20)
                | (((0x0F & data[offset]) * 17) << 16)
                | (((0xF0 & data[offset + 1]) * 17) << 4) | (((0x0F & data[offset + 1]) * 17)));
    }
    
    
    public final int
	frameWidth( int entry ){
	    
	    return readUnsigned(entryInfo,entry<<1);
	}

    public final int
        frameHeight(int entry)
    {
    	return readUnsigned(entryInfo,(entry<<1)+1);
    }
    
    // width covered by all parts of a part list
    public final int spanWidth( int sequenceNumber )
    {
        // Parts may have negative offsets, so the span is measured from the smallest left edge.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        
        for( int offset=partOffsets[sequenceNumber]; offset < partOffsets[sequenceNumber+1]; offset+=3 )
        {
            int xPos = readSigned(partData,offset+1);
            int width = frameWidth(readUnsigned(partData,offset));
            
            minX = Math.min( minX, xPos );
            maxX = Math.max( maxX, xPos + width );
        }
        
        return maxX - minX;
    }

    private int readSigned(byte data[],int index)
    {
    	if (wideEntries)
    	{
    		int pos = index<<1;
    		// The high byte is sign-extended, so 0xFF 0xFE reads as -2.
    		return (data[pos]<<8 | (0xff & data[pos+1]));
    	}
    	else
    	{
    		return data[index];
    	}
    }
    
    private int readUnsigned(byte data[],int index)
    {
    	if (wideEntries)
    	{
    		int pos = index<<1;
    		// The mask keeps 16 bits, 0 to 65535.
    		return (0xffff&(data[pos]<<8 | (0xff & data[pos+1])));
    	}
    	else
    	{
    		return (0xff&data[index]);
    	}
    }

    // height covered by all parts of a part list
    public final int spanHeight( int sequenceNumber )
    {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        for( int offset=partOffsets[sequenceNumber]; offset < partOffsets[sequenceNumber+1]; offset+=3 )
        {
            int yPos = readSigned( partData, offset+2 );
            int height = frameHeight( readUnsigned(partData,offset ) );

            minY = Math.min( minY, yPos );
            maxY = Math.max( maxY, yPos + height);
        }

        return maxY - minY;
    }

    
    public final void drawAuto(Graphics g,int rle,int x,int y,byte modifier)
    {
    	if (useImages) drawImageFrame(g,rle,x,y,modifier);
    	if (!useImages)drawFrame(g,rle,x,y,modifier);
    }

    public final void drawAutoAnchored(Graphics g,int rle,int x,int y,byte modifier,int anchor)
    {
    	if (useImages)drawImageAnchored(g,rle,x,y,modifier,anchor);
    	if (!useImages)drawFrameAnchored(g,rle,x,y,modifier,anchor);
    }

    
    /**
     * Draws all parts of a part list.
     * 
     * @param g - Graphics used for drawing
     * @param partList - The part list to draw
     * @param x - The x coordinate to draw at
     * @param y - The y coordinate to draw at
     * @param mod - The modifier used to flip the sprite 0=normal, 1=flip region
     */
	public final void drawParts(Graphics g,int partList,int x,int y,byte mod)
    {

    	
    	int offset = partOffsets[partList];

    	while (offset<partOffsets[partList+1])
    	{
    		int part = readUnsigned(partData,offset);
    		
    		// When mirrored, each part is reflected around x. A part at +4 with width 10 covers x
    		// - 14 to x - 4 instead of x + 4 to x + 14.
    		if (mod!=1)
    			drawAuto(g,part,x+readSigned(partData,offset+1),y+readSigned(partData,offset+2),mod);
    		else
    			drawAuto(g,part,x-readSigned(partData,offset+1)-frameWidth(part),y+readSigned(partData,offset+2),mod);
    		offset+=3;
    	}
    	
    }
    /**
     * Draws the frame of a shape that is current at the given clock.
     * 
     * @param g - Graphics used for drawing
     * @param shape - The shape to draw
     * @param clock - The time in milliseconds
     * @param x - The x coordinate to draw at
     * @param y - The y coordinate to draw at
     * @param mod - The modifier used to flip the sprite 0=normal, 1=flip region
     * @param loop - Whether the shape repeats
     * @return the index of the drawn frame, or -1 once a shape that does not
     *         loop has ended
     */
    public final int
    drawAnimation(
		Graphics g,
		int shape,
		long clock,
		int x,
		int y,
		byte mod,
		boolean loop)
    {
	    int frame = locateFrame(shape,clock,loop);
	    // The frame's own flip flag is XORed with mod, so a flipped frame inside a flipped shape
	    // draws unflipped.
	    byte flip = (byte)(shapeData[frame+2]^mod);
	    
	    drawParts(g, shapeData[frame]&0xff, x, y, flip);
	    
	    // ended and lastIndex are left by the locateFrame call above, so they must be read before
	    // another shape is located.
	    if (ended)
	    	return -1;
	    return lastIndex;
    }
	

    public final void drawAnimationTransformed(Graphics g,int index,long clock,int x,int y,byte mod)
    {
    	drawAnimation(g,index,clock,x,y,mod,true);
    }

    public final void drawAnimationUnflipped(Graphics g,int index,long clock,int x,int y,boolean loops)
    {
    	drawAnimation(g,index,clock,x,y,(byte)0,loops);
    }

	// returns the offset in shapeData of the frame current at the given time
	final int locateFrame( int index, long time, boolean loop )
	{
		ended = false;
	    // The clock is in milliseconds, and durations count tens of them.
	    long centiseconds = time/10;
	    
	    // A looping shape needs a nonzero total length, or the modulo throws ArithmeticException.
	    if(loop )
	    	centiseconds	= (centiseconds % shapeLengths[index]);
	    else
	    {
	    	// A shape that does not loop stays on its last frame once its length is reached.
	    	if (centiseconds>=shapeLengths[index])
	    	{
	    		ended = true;
	    		centiseconds = shapeLengths[index];
	    	}
	    }
	    
	    int current = 0;
		int frameIndex = 0;
		
	    // A time on a boundary belongs to the earlier frame. With durations 5, 3, 4, time 5 gives
	    // frame 0, time 7 gives frame 1, and time 12 gives frame 2.
	    while ( current < centiseconds )
	    {
	        current += shapeData[shapeOffsets[index]+frameIndex*3+1] & 0xff;
	        if ( current < centiseconds )
	            frameIndex++;
	    }
	    
	    lastIndex = frameIndex;
	    
	    return shapeOffsets[index] + frameIndex*3;
	}
	
    /**
     * Extracts the palettes from a pack and returns them as ARGB colors.
     * 
     * @param pack
     * @return int[][] - the palette colors.
     */
    public final static int[][]
        preload(byte[] pack)
    {

        int offset = 0;

        boolean wide = false;
        if (pack[offset++] == 1) // the format byte; 1 adds the wide-entries flag
            wide = pack[offset++] == 1;

        // skip the width and height table
        short imageCount = readShort(pack, offset++);
        offset++;
        for (int i = 0; i < imageCount; i++)
            offset += wide ? 4 : 2;

        byte paletteCount;
        int paletteSize;
        // Here the palette count is the count stored in the pack, not a selected subset.
        paletteCount = pack[offset++]; // the number of palettes

        paletteSize = 0xFF & pack[offset++]; // the number of colors in each
                                              // palette
        offset++; // skip the depth bits

        int[][] pal = new int[paletteCount][];

        for (int h = 0; h < paletteCount; h++)
        {
            pal[h] = new int[(paletteSize)];
            for (int i = 0; i < (paletteSize); i++, offset += 2)
            {
                pal[h][i] = expandColor(pack, offset);
            }
        }
        return pal;
    }

}
