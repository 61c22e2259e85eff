/*
 * Loads a multi-frame sprite from a stream, then draws it or reads its pixels through MIDP
 * Graphics and Image. fromStream calls load, which first reads header entries: frame size,
 * coordinate pairs, id and slot tables, a raw palette block, a tile size and text. It then reads
 * one record per frame with bounds, outlines, regions and image data. makeImage turns each image's
 * data into a full PNG byte array and decodes it once per palette. With several palettes,
 * paletteVariants gets one extra SpriteResource per palette after the first; these share the frame
 * tables with this one and differ only in their images. Frame numbers passed to the drawing and
 * lookup methods start at 1, 0 means no frame, and drawFrame treats a negative number as mirrored.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteResource {

    /**
     * Written as the first bytes of every buffer makeImage builds; its length also makes up part
     * of IMAGE_DATA_OFFSET.
     */
    private static final byte[] PNG_SIGNATURE = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };

    /**
     * Copied after the frame's data as the last 12 bytes of each buffer makeImage builds.
     */
    private static final byte[] IEND_CHUNK = new byte[]{
        0, 0, 0, 0,
        'I', 'E', 'N', 'D',
        (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82
    };

    // position in the rebuilt PNG where the palette chunk is written
    private static final int IMAGE_DATA_OFFSET = PNG_SIGNATURE.length + 25;

    /**
     * One SpriteResource per palette after the first, or null when at most one palette is given;
     * each has its own images and overlayImages but receives this instance's frame tables at the
     * end of load.
     */
    public SpriteResource[] paletteVariants = null;

    /**
     * Indexed by frame number minus one, and a null entry is a frame without an image; with a tile
     * sheet only index 0 is filled until expandTiles runs.
     */
    private Image[] images = null;

    /**
     * Created only when some frame record has a tag -4 block; one slot per frame, null where the
     * frame has none.
     */
    private Image[] overlayImages = null;

    /**
     * Either {0, 0, width, height} from the header or the shared Screen.EMPTY when either header
     * dimension is zero; drawFrame and getFrameBounds compare it to Screen.EMPTY by reference.
     */
    public short[] frameSize = null;

    /**
     * Per-frame {x, y, width, height}; a null entry makes getFrameBounds fall back to frameSize,
     * and Screen.EMPTY marks a frame with no image.
     */
    public short[][] frameBounds = null;

    /**
     * Per-frame four-value regions from tag 1 or 8 blocks, allocated only when some frame has one.
     */
    private short[][] frameRegions = null;

    /**
     * Parallel to frameIds; an entry is null when its stored slot count is zero or less.
     */
    public int[][] frameSlots = null;

    public int[] frameIds = null;

    /**
     * Pairs from header entry 2 (short values) or -8 (int values cut to short).
     */
    public short[][] frameCoords = null;

    /**
     * Per-frame point lists from tag 2 or -8 blocks, allocated on the first such block.
     */
    private short[][][] frameOutlines = null;

    public int frameCount = 0;

    /**
     * Tile {width, height} from header entry 3 or 10; expandTiles sets it back to null once the
     * sheet is cut.
     */
    private short[] tileSize = null;

    /**
     * Each entry packs a source x in the upper 16 bits and a y in the lower 16, as drawFrame
     * unpacks them.
     */
    private int[] tilePositions = null;

    /**
     * Static, so each load that meets a -3 entry overwrites it for every instance.
     */
    public static String metadataText = null;

    /**
     * Reads the sprite header entries and then one record per frame. The progress share in
     * remainingProgress is split among the frames, and whatever is left is handed to
     * Screen.advanceProgress at the end.
     */
    private void load(InputStream in, byte[][] secondaryPalettes, int remainingProgress) throws IOException {

        // The primary palette counts as one, so a call without secondaryPalettes yields one image
        // per frame and no variants.
        int numPaletteVariants = secondaryPalettes == null ? 1 : secondaryPalettes.length;
        this.frameCount = ItemTable.readShort(in);

        // Both dimensions are stored as ints and truncated to short.
        short cx= (short) ItemTable.readInt(in);
        short cy = (short)ItemTable.readInt(in);

        frameSize = ((cx != 0) && (cy != 0)) ? new short[]{ 0, 0, cx, cy } : Screen.EMPTY;

        // Each header entry is a type byte then a length: negative types carry an int length, the
        // others a short one.
        int entryCount = ItemTable.readShort(in);
        byte[] clut = null;

        while (entryCount-- > 0) {
            byte type = (byte) in.read();
            int len = type < 0 ? ItemTable.readInt(in) : (int) ItemTable.readShort(in);

            // Types 3 and 10 both set the tile size in the else branch below, 3 as shorts and 10
            // as ints.
            if (type != 3 && type != 10) {
                if (type == 2) {
                    // The pair count is len / 2 here and len / 4 for type -8, so len 12 gives 6
                    // pairs here and 3 there.
                    frameCoords = new short[len / 2][2];
                    for (int i = 0; i < frameCoords.length; ++i) {
                        frameCoords[i][0] = (short) ItemTable.readShort(in);
                        frameCoords[i][1] = (short) ItemTable.readShort(in);
                    }
                } else if (type == -8) {
                    frameCoords = new short[len / 4][2];
                    for (int i = 0; i < frameCoords.length; ++i) {
                        frameCoords[i][0] = (short) ItemTable.readInt(in);
                        frameCoords[i][1] = (short) ItemTable.readInt(in);
                     }
                } else if (type == 1) {
                    short[] bounds = {  (short) ItemTable.readShort(in),
                                        (short) ItemTable.readShort(in),
                                        (short) ItemTable.readShort(in),
                                        (short) ItemTable.readShort(in) };
                } else if (type == 8) {
                   short[] bounds = {   (short)ItemTable.readInt(in),
                                        (short)ItemTable.readInt(in),
                                        (short)ItemTable.readInt(in),
                                        (short)ItemTable.readInt(in) };
                } else if (type == -1) {
                    // This entry carries its own count, then for each item an id and a slot count
                    // followed by that many ints.
                    int size = ItemTable.readShort(in);
                    frameIds = new int[size];
                    frameSlots = new int[size][];
                    for (int i = 0; i < size; i++) {
                        frameIds[i] = (byte) ItemTable.readShort(in);

                        short slots;
                        if ((slots = (short) ItemTable.readShort(in)) > 0) {
                            frameSlots[i] = new int[slots];
                            ItemTable.readFully(in, frameSlots[i], 0, frameSlots[i].length, 0);
                        } else {
                            frameSlots[i] = null;
                        }
                    }

                } else if (type == -2) {
                    // Kept raw and passed to makeImage as its ihdr argument, which places it after
                    // the first 33 bytes of every rebuilt image.
                    clut = new byte[len];
                    ItemTable.readFully(in, clut, 0, clut.length, 0);
                } else if (type != 5) {
                    if (type == 6) {
                        // Type 6 only checks: the first short is dropped, and the int after it
                        // must equal the length of every secondary palette, or load throws before
                        // any image is decoded.
                        ItemTable.readShort(in);
                        int paletteSize = ItemTable.readInt(in);
                        if (secondaryPalettes == null)
                            throw new IllegalArgumentException("Palette error");
                        for (int i = 0; i < secondaryPalettes.length; ++i)
                            if (secondaryPalettes[i].length != paletteSize)
                                throw new IllegalArgumentException("Palette size error");
                    } else if (type == -3) {

                        // Characters are two bytes each, low byte first, hence the capacity of len
                        // / 2.
                        StringBuffer sb=new StringBuffer(len>>1);

                        for(int i=0;i<len;i+=2)
                            sb.append((char)(in.read()+(in.read()<<8)));

                        metadataText=sb.toString();
                    } else
                        ItemTable.skipBytes( in, len );
                }
            } else {
                tileSize = new short[2];
                if (type == 3) {
                    tileSize[0] = (short) ItemTable.readShort(in);
                    tileSize[1] = (short) ItemTable.readShort(in);
                } else {
                    tileSize[0] = (short) ItemTable.readInt(in);
                    tileSize[1] = (short) ItemTable.readInt(in);
                }
            }
        }

        // Each variant gets its own images array of the same length, filled as frames are decoded.
        images = new Image[frameCount];
        if (numPaletteVariants > 1) {
            paletteVariants = new SpriteResource[numPaletteVariants - 1];
            for (int i = 0; i < paletteVariants.length; ++i) {
                paletteVariants[i] = new SpriteResource();
                paletteVariants[i].images = new Image[images.length];
            }
        }

        // A scratch array reused for every image: makeImage fills it with the images for palettes
        // 2 to n, and the caller copies them into paletteVariants right after.
        Image[] extraImages = null;
        if (secondaryPalettes != null && secondaryPalettes.length > 1)
            extraImages = new Image[secondaryPalettes.length - 1];

        frameBounds = new short[frameCount][];
        for (int i = 0; i < frameBounds.length; ++i)
            frameBounds[i] = null;

        // Each frame record is an origin pair, a block list, then, unless tiled with f > 0, a
        // variable-length image size and its data.
        for (int f = 0; f < frameCount; ++f) {
            int frameProgress;
            if (tileSize == null) {
                // Dividing what is left by the frames still to go spreads it evenly and gives the
                // last frame the rest; 10 over 3 frames gives 3, then 7/2 = 3, then 4.
                frameProgress = remainingProgress / (frameCount - f);
            }
            else {
                // With a tile sheet, only frame 0 carries image data, so it takes all remaining
                // progress and later frames get 0.
                frameProgress = remainingProgress;
            }
            remainingProgress -= frameProgress;

            // A tag 11 block later in the record replaces this origin with int-sized values.
            short originX = (short) ItemTable.readShort(in);
            short originY = (short) ItemTable.readShort(in);
            short myW = 0;
            short myH = 0;
            short[] fReg = null;

            // Blocks use the same tag and length layout as the header entries; tags 4 and 9 give
            // the frame's width and height as shorts and ints.
            int juCount = ItemTable.readShort(in);
            for (int t = 0; t < juCount; ++t) {
                byte tag = (byte) in.read();
                int blockLen = tag < 0 ? ItemTable.readInt(in) : (int) ItemTable.readShort(in);
                if (tag != 4 && tag != 9) {
                    if (tag == 2 || tag == -8) {
                        short[][] jujLine;
                        if (tag == 2) {
                            jujLine = new short[blockLen / 2][2];
                            for (int i = 0; i < jujLine.length; ++i) {
                                jujLine[i][0] = (short) ItemTable.readShort(in);
                                jujLine[i][1] = (short) ItemTable.readShort(in);
                            }
                        } else {
                            jujLine = new short[blockLen / 4][2];
                            for (int i = 0; i < jujLine.length; ++i) {
                                jujLine[i][0] = (short) ItemTable.readInt(in);
                                jujLine[i][1] = (short) ItemTable.readInt(in);
                            }
                        }
                        if (frameOutlines == null) {
                            frameOutlines = new short[frameCount][][];
                            for (int i = 0; i < frameOutlines.length; ++i)
                                frameOutlines[f] = null;
                        }
                        // If a frame has several outline blocks, only the last is kept.
                        frameOutlines[f] = jujLine;
                    }
                   else if (tag == 1) {
                        // A later tag 1 or 8 block in the same frame replaces an earlier region.
                        fReg = new short[]{     (short) ItemTable.readShort(in),
                                                (short) ItemTable.readShort(in),
                                                (short) ItemTable.readShort(in),
                                                (short) ItemTable.readShort(in) };
                    }
                    else if (tag == 8) {
                        fReg = new short[]{     (short)ItemTable.readInt(in),
                                                (short)ItemTable.readInt(in),
                                                (short)ItemTable.readInt(in),
                                                (short)ItemTable.readInt(in)  } ;

                    } else if (tag == -4) {
                        // This instance and every variant get their overlay arrays together on the
                        // first overlay block, so the variant copy below always has a target.
                        if (overlayImages == null) {
                            overlayImages = new Image[images.length];
                            if (paletteVariants != null) {
                                for (int i = 0; i < paletteVariants.length; ++i)
                                    paletteVariants[i].overlayImages = new Image[images.length];
                            }
                        }
                        // The overlay takes half the frame's progress share and the main image the
                        // rest; a share of 7 gives 3 here and 4 to the image.
                        int progress = frameProgress / 2;
                        frameProgress -= progress;
                        overlayImages[f] = makeImage(in, blockLen, clut, secondaryPalettes, extraImages, progress);
                        // extraImages is non-null only with two or more palettes, and then its
                        // length equals paletteVariants.length, so index i is valid in both.
                        if (overlayImages[f] != null && extraImages != null) {
                            for (int i = 0; i < extraImages.length; ++i)
                                paletteVariants[i].overlayImages[f] = extraImages[i];
                        }
                    } else if (tag == 11) {
                        originX = (short) ItemTable.readInt(in);
                        originY = (short) ItemTable.readInt(in);

                        System.out.println("SpriteResource._load() read large offset: left="+originX+", top="+originY);

                    } else {
                       // Unknown tags are skipped by their length.
                       ItemTable.skipBytes( in, blockLen );
                    }
                } else if (tag == 4) {
                    myW = (short) ItemTable.readShort(in);
                    myH = (short) ItemTable.readShort(in);
                } else {
                    myW = (short)ItemTable.readInt(in);
                    myH = (short)ItemTable.readInt(in);
                }
            }
            // The OR is zero only when all four values are zero, so a frame keeps explicit bounds
            // if any of them is set.
            if ((myW | myH | originX | originY) != 0)
                frameBounds[f] = new short[]{ originX, originY, myW, myH };
            if (fReg != null) {
                if (frameRegions == null) {
                    frameRegions = new short[frameCount][];
                    for (int i = 0; i < frameCount; ++i)
                        frameRegions[i] = null;
                }
                frameRegions[f] = fReg;
            }

            // with a tile sheet only the first frame carries image data
            if (tileSize == null || f == 0) {
                int sizePNG;
                // A size of zero or less means the frame has no image; the else branch then marks
                // it empty in this instance and every variant.
                if ((sizePNG = ItemTable.readVarLength(in)) > 0) {
                    images[f] = makeImage(in, sizePNG, clut, secondaryPalettes, extraImages, frameProgress);
                    if (extraImages != null) {
                        for (int j = 0; j < extraImages.length; ++j)
                            paletteVariants[j].images[f] = extraImages[j];
                    }
                    // For untiled sprites, bounds are stored when the frame had its own or its
                    // image size differs from frameSize, and width and height always come from the
                    // decoded image; a 32x32 header with a 20x12 image and no bounds gives {0, 0,
                    // 20, 12}.
                    if (tileSize == null && (frameBounds[f] != null || images[f].getWidth() != frameSize[2] || images[f].getHeight() != frameSize[3])) {
                        if (frameBounds[f] == null)
                            frameBounds[f] = new short[]{ 0, 0, (short) images[f].getWidth(), (short) images[f].getHeight() };
                        else {
                            frameBounds[f][2] = (short) images[f].getWidth();
                            frameBounds[f][3] = (short) images[f].getHeight();
                        }
                    }
                } else {
                    if (paletteVariants != null) {
                        for (int j = 0; j < paletteVariants.length; ++j)
                            paletteVariants[j].images[f] = null;
                    }
                    images[f] = null;
                    // drawFrame returns at once for this marker, found by reference comparison.
                    frameBounds[f] = Screen.EMPTY;
                }
            }
        }

        // Variants get the same array references, so a later change to a table such as frameBounds
        // is seen by all of them.
        if (paletteVariants != null) {
            for (int f = 0; f < paletteVariants.length; ++f) {
                paletteVariants[f].frameSize = frameSize;
                paletteVariants[f].frameBounds = frameBounds;
                paletteVariants[f].frameRegions = frameRegions;
                paletteVariants[f].frameSlots = frameSlots;
                paletteVariants[f].frameIds = frameIds;
                paletteVariants[f].frameCoords = frameCoords;
                paletteVariants[f].frameOutlines = frameOutlines;
                paletteVariants[f].frameCount = frameCount;
                paletteVariants[f].tileSize = tileSize;
            }
        }

        // Expansion runs after the tables are shared because expandTiles reads frameBounds through
        // getFrameBounds; each variant cuts its own sheet.
        if (tileSize != null) {
            expandTiles();
            if (paletteVariants != null) {
                for (int f = 0; f < paletteVariants.length; ++f)
                    paletteVariants[f].expandTiles();
            }
        }

        // Leftover progress from every frame's share is advanced in one call here.
        Screen.advanceProgress(remainingProgress);
    }

    /**
     * totalProgress is the progress share spread over this sprite's frames and palette images.
     */
    public static SpriteResource fromStream(InputStream in, byte[][] secondaryPalettes, int totalProgress) throws IOException {
        // The stream must be at the sprite's frame count; load consumes the whole sprite, through
        // the last frame's image data.
        SpriteResource s;
        (s = new SpriteResource()).load(in, secondaryPalettes, totalProgress);
        return s;
    }

    // Rebuilds a PNG from the stored header and data, inserting the palette;
    // with several palettes one image is created per palette.
    private static Image makeImage(InputStream in, int contentLength, byte[] ihdr, byte[][] secondaryPalettes, Image[] secondaryImages, int progress) throws IOException {
        Image mainImage = null;
        int bytesRead = 0;


        // Room left after byte 33 for the palette block: the clut length if one was read, else the
        // first secondary palette's length, else 0; with only secondary palettes the gap is filled
        // by the copy in the loop below.
        int ihdrLen = ihdr != null ? ihdr.length : (secondaryPalettes != null ? secondaryPalettes[0].length : 0);

        int remainingProgress = progress;
        // Half the progress share goes to readFully during the bulk read, and the rest is split
        // over the decodes.
        int reserved = progress / 2;
        // With contentLength 500 and ihdrLen 48 the buffer is 500 + 8 + 12 + 48 = 568 bytes; the
        // first 25 content bytes go before the inserted block and the other 475 after it.
        byte[] data = new byte[ contentLength + PNG_SIGNATURE.length + IEND_CHUNK.length + ihdrLen ];

        System.arraycopy(PNG_SIGNATURE, 0, data, bytesRead, PNG_SIGNATURE.length);
        bytesRead += PNG_SIGNATURE.length;
        // contentLength must be at least 25, since the rest of the content is read as
        // contentLength - 25 bytes.
        ItemTable.readFully(in, data, bytesRead, 25, 0);
        bytesRead += 25;
        if (ihdr != null)
            System.arraycopy(ihdr, 0, data, bytesRead, ihdr.length);
        bytesRead += ihdrLen;
        ItemTable.readFully(in, data, bytesRead, contentLength -  25, reserved);
        bytesRead += contentLength -  25;
        remainingProgress -= reserved;

        System.arraycopy(IEND_CHUNK, 0, data, bytesRead, IEND_CHUNK.length);

        if (secondaryPalettes != null) {
            // remainingProgress drops by what each advanceProgress call returns, and the call
            // after the loop advances whatever is left.
            int paletteProgress = remainingProgress / secondaryPalettes.length;
            for (int i = 0; i < secondaryPalettes.length; ++i) {
                // Each palette overwrites the same 33-byte offset where the ihdr copy went, and
                // the same buffer is decoded again; a type 6 header entry, when present, makes
                // load check that all palettes have this length.
                System.arraycopy(secondaryPalettes[i], 0, data, IMAGE_DATA_OFFSET, secondaryPalettes[i].length);
                Image img = Image.createImage(data, 0, data.length);

                // Palette 0 gives the returned image, and palette i > 0 goes to secondaryImages[i
                // - 1], which the caller copies to paletteVariants[i - 1].
                if (i == 0)
                    mainImage = img;
                else
                    secondaryImages[i - 1] = img;
                remainingProgress -= Screen.advanceProgress(paletteProgress);
            }
        } else
            mainImage = Image.createImage(data, 0, data.length);

        Screen.advanceProgress(remainingProgress);

        return mainImage;
    }

    // Cuts the single tile sheet into one image per frame.
    private void expandTiles() {
        if (tileSize == null) return;

        // source keeps the whole sheet, because images[0] is replaced in the first pass of the
        // loop.
        Image source = images[0];

        for (int f = 0; f < frameCount; ++f) {
            short[] bounds;
            // getFrameBounds takes 1-based numbers, hence f + 1; a zero width leaves the frame
            // without an image.
            if ((bounds = getFrameBounds(f + 1))[2] != 0) {


                int tx, ty;
                if (tileSize != null) {
                    // Tiles run row by row: a 64-pixel-wide sheet with 16x16 tiles has 4 per row,
                    // so frame 5 is cut from (16, 16).
                    int tilesPerRow = source.getWidth() / tileSize[0];
                    tx = (f % tilesPerRow) * tileSize[0];
                    ty = (f / tilesPerRow) * tileSize[1];
                }
                else {
                    tx = ty = 0;
                    source = images[f];
                }

                // The cut size comes from the frame's bounds, not from the tile size.
                images[f] = Image.createImage(source, tx, ty, bounds[2], bounds[3], 0);
            } else images[f] = null;
        }

        // With tileSize cleared, drawFrame and getPixels take their per-frame image paths.
        tileSize = null;
    }

    /**
     * The sign is dropped and the number is 1-based: 0 gives Screen.EMPTY, and -3 reads
     * frameBounds[2]; with no bounds table or no entry, frameSize is returned.
     */
    public final short[] getFrameBounds(int frame) {
        short[] bounds;
        if (frame != 0) {
            if (frame < 0)
                frame = -frame;
            frame--;
            if(frameBounds!=null)
                if((bounds=frameBounds[frame])!=null)
                    return bounds;
        }else {
            return Screen.EMPTY;
        }
        return frameSize;
    }

    /**
     * Draws every copy of a frame that meets Screen's view; minTiles limits columns and maxTiles
     * limits rows, where a positive n keeps indices 0 to n - 1, a negative n keeps n to -1, and 0
     * sets no limit.
     */
    public final void drawTiled(Graphics g, int x, int y, int frame, int transform, int minTiles, int maxTiles) {
        int first, last;
        // first holds the view's left edge relative to x here and is reused for the first row
        // below; last holds the top edge before becoming the last row.
        int viewRight = (first = -x + Screen.viewX) + Screen.viewWidth;
        int viewBottom = (last = -y + Screen.viewY) + Screen.viewHeight;

        // With width 16, a left edge of -20 gives (-35)/16 = -2, and a left edge of 20 gives 5/16
        // = 0.
        int firstCol = (first - (frameSize[2] - 1)) / frameSize[2];
        // With width 16, a right edge of 40 gives 39/16 = 2, so columns up to 2 are drawn.
        int lastCol = (viewRight - 1) / frameSize[2];
        if (minTiles > 0) {
            if (firstCol < 0)
                firstCol = 0;
            if (lastCol > minTiles - 1)
                lastCol = minTiles - 1;
        } else if (minTiles < 0) {
            if (firstCol < minTiles)
                firstCol = minTiles;
            if (lastCol > -1)
                lastCol = -1;
        }

        // Rows use the same arithmetic with the frame height.
        first = (last - (frameSize[3] - 1)) / frameSize[3];
        last = (viewBottom - 1) / frameSize[3];
        if (maxTiles > 0) {
            if (first < 0)
                first = 0;
            if (last > maxTiles - 1)
                last = maxTiles - 1;
        } else if (maxTiles < 0) {
            if (first < maxTiles)
                first = maxTiles;
            if (last > -1)
                last = -1;
        }

        for (int v = first; v <= last; ++v) {
            for (int u = firstCol; u <= lastCol; ++u)
                drawFrame(g, x + u * frameSize[2], y + v * frameSize[3], frame, transform);
        }
    }

    // A negative frame number draws the frame mirrored.
    public final void drawFrame(Graphics g, int x, int y, int frame, int transform) {
        if (frame != 0) {
            short[] bounds;
            if ((bounds = getFrameBounds(frame)) == Screen.EMPTY)
                return;
            // mirror is used only by the tile-sheet path below; the image path folds the frame's
            // sign into transform instead.
            boolean mirror = transform == 2;
            int index;
            if (frame < 0) {
                mirror = !mirror;
                index = -frame - 1;
            } else {
                index = frame - 1;
            }
            // y is always offset by bounds[1], while mirroring moves only x.
            int drawY = y + bounds[1];
            if (tileSize == null) {
                // Bit 2 is the mirror bit of every transform (0 and 2, 5 and 7, ...), so a negative
                // frame turns the transform into its mirrored form.
                if (frame < 0)
                    transform ^= 2;
                if (transform != 0) {
                    // For a transformed draw, x is measured from frameSize's right edge so the
                    // frame lands in its reflected place; width 32 with bounds x 4 and width 10
                    // gives dx = 32 - 14 = 18.
                    int dx = frameSize == Screen.EMPTY ? bounds[0] : frameSize[2] - (bounds[0] + bounds[2]);
                    g.drawRegion(images[index], 0, 0, bounds[2], bounds[3], transform, x + dx, drawY, 0);
                    return;
                }
                int drawX = x + bounds[0];
                g.drawImage(images[index], drawX, drawY, 0);
                return;
            }
            // Tile-sheet path: the frame's source corner in images[0] comes from tilePositions.
            int srcX = tilePositions[index] >>> 16;
            int srcY = tilePositions[index] & 0xffff;
            int regionTransform = 0;
            int drawX;
            if (mirror) {
                drawX = x + (frameSize == Screen.EMPTY ? bounds[0] : frameSize[2] - (bounds[0] + bounds[2]));
                regionTransform = 2;
            } else {
                drawX = x + bounds[0];
            }
            g.drawRegion(images[0], srcX, srcY, bounds[2], bounds[3], regionTransform, drawX, drawY, 0);
        }
    }

    /**
     * Copies ARGB pixels of a rectangle given in sprite coordinates into pixels, making a new
     * width-by-height array when pixels is null; parts outside the frame's bounds are returned as
     * 0.
     */
    public final int[] getPixels(int frame, int ox, int oy, int width, int height, int[] pixels, int offset, int scanlength) {
        int x0 = ox;
        int y0 = oy;
        int x1 = ox + width;
        int y1 = oy + height;
        // The rectangle must lie within frameSize and scanlength must be at least width, or
        // IllegalArgumentException is thrown.
        if (x0 < 0 || y0 < 0 || width < 0 || height < 0 || x1 > frameSize[2] || y1 > frameSize[3] || scanlength < width)
            throw new IllegalArgumentException();
        if (width > 0 && height > 0) {
            if (pixels == null) {
                pixels = new int[width * height];
                scanlength = offset = 0;
                scanlength = width;
            }
            short[] bounds;
            short fX = (bounds = frame != 0 ? getFrameBounds(frame) : Screen.EMPTY)[0];
            short fY = bounds[1];
            // Bounds {4, 2, 10, 8} cover x 4 to 13 and y 2 to 9, giving fX1 = 14 and fY1 = 10.
            int fX1 = bounds[0] + bounds[2];
            int fY1 = bounds[1] + bounds[3];
            // When the request reaches past the frame, the whole output area is cleared first and
            // the request is clipped; x 0 to 16 against a frame at 4 to 14 becomes 4 to 14.
            if (x0 < fX || y0 < fY || x1 > fX1 || y1 > fY1) {
                int yy = offset;
                for (int y = 0; y < height; ++y) {
                    for (int x = 0; x < width; ++x)
                        pixels[yy + x] = 0;
                    yy += scanlength;
                }

                if (x0 < fX)
                    x0 = fX;
                if (y0 < fY)
                    y0 = fY;
                if (x1 > fX1)
                    x1 = fX1;
                if (y1 > fY1)
                    y1 = fY1;
            }
            // No overlap with the frame leaves the cleared pixels as the result.
            if (x0 >= x1 || y0 >= y1)
                return pixels;

            // Moves the request into image coordinates, so x0 = 4 with fX = 4 becomes 0.
            x0 -= fX;
            x1 -= fX;
            y0 -= fY;
            y1 -= fY;

            frame--;
            if (tileSize == null)
                images[ frame ].getRGB(pixels, offset, scanlength, x0, y0, x1 - x0, y1 - y0);
            else {
                // Same row-by-row tile layout as expandTiles, offset to the frame's tile.
                int tilesPerRow = images[0].getWidth() / tileSize[0];
                x0 += (frame % tilesPerRow) * tileSize[0];
                y0 += (frame / tilesPerRow) * tileSize[1];
                images[0].getRGB(pixels, offset, scanlength, x0, y0, x1 - x0, y1 - y0);
            }
            return pixels;
        }
        return pixels;
    }

    public final int getFrameWidth(int frame) {
        // frame must be 1 or more and frameBounds non-null; with no entry the sprite's frameSize
        // width is returned.
        if(frameBounds[frame-1]!=null)
            return frameBounds[frame-1][2];
        return frameSize[2];
    }

    public final int getFrameHeight(int frame) {
        // Same rules as getFrameWidth, using the height.
        if(frameBounds[frame-1]!=null)
            return frameBounds[frame-1][3];
        return frameSize[3];
    }

    public final int getImageCount() {
        // Counts frame slots, including those with no image.
        return images.length;
    }
}
