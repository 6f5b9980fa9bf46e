import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-layer map renderer.
 * 
 * Renders a 99-column tile map plus a scaled floor overlay onto a
 * 144×144-pixel wrap-around buffer, redrawing only the bands that
 * became visible since the last frame, and copies the buffer to the
 * screen in up to four pieces.
 */
public final class MapRenderer {

    /** 18 bytes copied into the map data at offset 44 before loading. */
    public static final byte[] header = new byte[18];
    /** Offsets, lengths and sizes of the floor overlay images */
    private static final int[] tileSetInfo;
    /** Maps setting 16 to an entry of tileSetInfo */
    private static final byte[] tileSetIndex;
    /** Tile images for layerA */
    private static Image baseTiles;
    /** First layer of tile indices (255 = empty) */
    private static byte[] layerA;
    /** Draw transforms for the layerA tiles */
    private static byte[] transformsA;
    /** Tile images for layerB */
    private static Image tileSheetB;
    /** Second layer of tile indices (255 = empty) */
    private static byte[] layerB;
    /** Draw transforms for the layerB tiles */
    private static byte[] transformsB;
    /** Tile images for layerC */
    private static Image tileSheetC;
    /** Third layer of tile indices (255 = empty) */
    private static byte[] layerC;
    /** Overlay size - 4; larger source offsets are folded back by 4 */
    private static int tileLimit;
    /** Bitmask = overlay size - 1 */
    private static int tileMask;
    
    /* Clipping */
    /** First row drawn by the floor overlay */
    private static int clipTop;
    /** Row at which the floor overlay stops */
    private static int clipBottom;
    /** Image drawn as the floor overlay */
    private static Image overlayImage;
    
    /** Double-buffer image for the map display */
    private static Image buffer;
    /** Graphics context for the double buffer */
    private static Graphics graphics;

    /** Last drawn map bounds (from previous frame) */
    private static int lastX0, lastX1;
    /**
     * Bounds are in 4-pixel units, with the right and bottom edges exclusive.
     */
    private static int lastY0, lastY1;

    /**
     * Loads map data, tile images, and sets up the 144×144 double buffer.
     */
    public MapRenderer() throws IOException {
        GameCanvas.openResource("/w"); // open map resource
        // The first 6457 bytes hold an image that is patched before decoding. The header goes at
        // 44 and a 522-byte variant block at 62.
        GameCanvas.loadChunk(0, 6457); // read map data
        // copy header into map data
        System.arraycopy(header, 0, GameCanvas.chunk, 44, 18);
        
        // map variant from settings
        int idx = GameCanvas.settings[12];
        if (1 == idx){
            // Variant 1 overwrites bytes 62-583 with the block at 6457, changing the decoded base
            // tile image.
            System.arraycopy(GameCanvas.chunkBytes(6457, 522), 0, GameCanvas.chunk, 62, 522);
        }
        else if (2 == idx){
            System.arraycopy(GameCanvas.chunkBytes(6979, 522), 0, GameCanvas.chunk, 62, 522);
        }

        // Decodes the patched chunk.
        baseTiles = GameCanvas.chunkImage(584); // load base tile images
        layerA = GameCanvas.chunkBytes(7501, 4257); // load tile-index array
        transformsA = GameCanvas.chunkBytes(11758, 4257); // load layerA transforms
        
        
        // load the tile images, indices and transforms of the variant
        switch (idx){
            case 0:
                tileSheetB = GameCanvas.readImage(16015, 2401);
                layerB = GameCanvas.chunkBytes(24980, 4257);
                transformsB = GameCanvas.chunkBytes(37751, 4257);
                break;
            case 1:
                tileSheetB = GameCanvas.readImage(18416, 2738);
                layerB = GameCanvas.chunkBytes(29237, 4257);
                transformsB = GameCanvas.chunkBytes(42008, 4257);
                break;
            case 2:
                tileSheetB = GameCanvas.readImage(21154, 3826);
                layerB = GameCanvas.chunkBytes(33494, 4257);
                transformsB = GameCanvas.chunkBytes(46265, 4257);
                break;
        }
        
        // Layer C's images and indices depend on the stage: stage 4, stage 5, or everything else.
        if(4 == GameCanvas.stage){
            tileSheetC = Image.createImage("/w5");
            layerC = GameCanvas.chunkBytes(61720, 4257); // load layerC indices
        }
        else if(5 == GameCanvas.stage){
        	tileSheetC = Image.createImage("/w6");
            layerC = GameCanvas.chunkBytes(65977, 4257); // load layerC indices
        }
        else{
            tileSheetC = Image.createImage("/w4");
            layerC = GameCanvas.chunkBytes(57463, 4257); // load layerC indices
        }

        // floor overlay selection
        int index = tileSetIndex[GameCanvas.settings[16]];
        int overlayOffset = tileSetInfo[index];
        int overlayLength = tileSetInfo[index + 3];
        // With a size of 64, tileMask is 63 and tileLimit is 60. Source offsets 61-63 fold back to
        // 57-59, so every 4×4 read stays inside the image.
        tileMask = (tileLimit = tileSetInfo[index + 6]) - 1;
        tileLimit -= 4;

        // Reuses chunk for the overlay image, so the map data loaded above must already be
        // decoded.
        GameCanvas.loadChunk(overlayOffset, overlayLength);
        
        // copy palette
        if (idx == 2)
            GameCanvas.readPalette(76121, 48);
        else if (idx == 1)
            GameCanvas.readPalette(76073, 48);
        else
        	GameCanvas.readPalette(76025, 48);
        
        // The 48-byte palette is written at offset 41 of the overlay data, so the overlay's
        // colours follow the map variant.
        System.arraycopy(GameCanvas.palette, 0, GameCanvas.chunk, 41, 48);
        
        // retrieve floor overlay image
        overlayImage = GameCanvas.chunkImage(809);
        clipTop = 29; // clip limit
        clipBottom = 120; // clip limit
        
        GameCanvas.closeResource();
        
        // create double buffer
        buffer = Image.createImage(144, 144);
        graphics = buffer.getGraphics();

        // initialization settings
        lastX0 = 0;
        // With all bounds at 0, the first render sees no overlap and does a full redraw.
        lastY0 = 0;
        lastX1 = 0;
        lastY1 = 0;
    }
    
    /**
     * Sets the renderer's resources to null so that
     * they can be garbage collected.
     * 
     * @param freeShared
     *      If true, releases the tile images as well
     */
    public static final void releaseResources(boolean freeShared){
    	// release tile data
        layerA = null;
        transformsA = null;
        layerB = null;
        transformsB = null;
        layerC = null;

        // release tile images
        if(freeShared){
        	baseTiles = null;
            tileSheetB = null;
            tileSheetC = null;
        }
        
        // release overlay and buffer
        overlayImage = null;
        buffer = null;
        graphics = null;
    }
    
    /**
     * Clamps GameState.scrollX/GameState.scrollY to the valid scroll
     * envelope (-466… 594, -121… 267).
     */
    public static final void clampScroll(){
        // limit x scroll
        if (GameState.scrollX > 594)
            GameState.scrollX = 594;
        else if (GameState.scrollX < -466)
            GameState.scrollX = -466;
        
        // limit y scroll
        if (GameState.scrollY > 267)
            GameState.scrollY = 267;
        else if (GameState.scrollY < -121)
            GameState.scrollY = -121;
    }

    /**
     * Renders a band of the scaled floor overlay into the double buffer,
     * limited to the rows between clipTop and clipBottom.
     * 
     * @param left Left tile column (inclusive).
     * @param top Top tile row (inclusive).
     * @param right Right tile column (exclusive).
     * @param bottom Bottom tile row (exclusive).
     */
	private static final void drawFloorRows(int left, int top, int right, int bottom){
		// The floor overlay is drawn only for rows 29 to 119, in 4-pixel units. Bands outside that
		// range draw nothing.
		if (bottom < clipTop || top >= clipBottom)
			return;
		if (top < clipTop)
			top = clipTop;
		if (bottom > clipBottom)
			bottom = clipBottom;
		if (left == right || top == bottom)
			return;
		
		int col4 = left << 2;
		int row4 = top << 2;
		
		int tileX = col4 % 144;
		int tileY = row4 % 144;
		
		// Shifts to coordinates relative to the scroll origin (594, 267), the same constants
		// render uses.
		col4 -= 594;
		row4 -= 267;
		
		// accum and dim are the numerator and denominator of a per-row perspective depth. Each row
		// subtracts 150532 from accum and adds 832 to dim, which is 208×4, matching the 4-pixel
		// row step.
		int accum = row4 * -37633;
		int dim = 181409 + row4 * 208;
		
		int remainingRows = bottom - top;
		while (remainingRows-- > 0) {
			int depth = (accum << 6) / dim;
			// step is the horizontal step for this row, in 1/512 source pixels per cell. Nearer rows
			// get a larger step, which gives the scaling.
			int step = ((208 * depth << 8) + 616579072) / 311683;
			int scaleStep = col4 * step >> 2;
			
			// source row in the overlay, folded back by 4 past tileLimit
			int ty = depth >> 3 & tileMask;
			if (ty > tileLimit)
				ty -= 4;
			
			int x = tileX;
			int remainingCols = right - left;
			while (remainingCols-- > 0) {
				// skip columns outside the overlay's range
				if (scaleStep >= -243712 && scaleStep < 243712) {
					// source column in the overlay, folded back by 4 past tileLimit
					int tx = scaleStep >> 9 & tileMask;
					if (tx > tileLimit)
						tx -= 4;
					// draw into buffer
					graphics.drawRegion(overlayImage, tx, ty, 4, 4, 0, x, tileY, 20);
				}
				// step source x
				scaleStep += step;
				x += 4;
				
				if (x >= 144)
					x -= 144;
			}
			accum -= 150532;
			dim += 832;
			tileY += 4;
			if (tileY >= 144)
				tileY -= 144;
		}
	}

    /**
     * Renders a band of the three tile layers into the double buffer.
     * Each layer uses a per-position tile index (255 = skip).
     * 
     * @param left Left tile column (inclusive).
     * @param top Top tile row (inclusive).
     * @param right Right tile column (exclusive).
     * @param bottom Bottom tile row (exclusive).
     */
	private static final void drawTileLayers(int left, int top, int right, int bottom) {
		if (left == right || top == bottom)
			return;
		
		// Converts 4-pixel units to 12-pixel tiles. The end values round up, so a partly covered
		// tile is still drawn.
		int x0 = (left << 2) / 12;
		int y0 = (top << 2) / 12;
		int cols = ((right << 2) + 11) / 12 - x0;
		int rows = ((bottom << 2) + 11) / 12 - y0;
		
		int dstX = x0 * 12 % 144;
		int dstY = y0 * 12 % 144;
		
		// The map is 99 tiles wide, and each layer holds 4257 = 99×43 entries.
		int tileIdx = x0 + y0 * 99;
		int row = rows;
		while (row-- > 0) {
			int x = dstX;
			int col = cols;
			while (col-- > 0){
                // layer A: tile from baseTiles with transform transformsA[tileIdx]
                int tile = layerA[tileIdx] & 0xff;
                // Draw order is A, then C, then B, so B ends up on top.
                if (255 != tile)
                	graphics.drawRegion(baseTiles, 0, tile * 12, 12, 12, transformsA[tileIdx], x, dstY, 20);
                
                // layer C: tile from tileSheetC, untransformed
                tile = layerC[tileIdx] & 0xff;
                if (255 != tile)
                	graphics.drawRegion(tileSheetC, 0, tile * 12, 12, 12, 0, x, dstY, 20);
                
                // layer B: tile from tileSheetB with transform transformsB[tileIdx]
                tile = layerB[tileIdx] & 0xff;
                if(255 != tile)
                	graphics.drawRegion(tileSheetB, 0, tile * 12, 12, 12, transformsB[tileIdx], x, dstY, 20);
                ++tileIdx;
                x += 12;
                if (x >= 144)
                    x -= 144;
            }
            // Moves from the end of this row's span to the start of the next map row.
            tileIdx += 99 - cols;
            dstY += 12;
            if (dstY >= 144)
                dstY -= 144;
        }
    }
    
    /**
     * Updates the double buffer and copies it to the screen graphics.
     * Tiles are only redrawn if the scroll position has changed since the last frame.
     */
    public static final void render(){
        // scroll position -> 4-pixel units
        int left = 594 - GameState.scrollX >> 2;
        int top = 267 - GameState.scrollY >> 2;
        int right = 725 - GameState.scrollX >> 2;
        int bottom = 398 - GameState.scrollY >> 2;
        
        // if scrolled since last frame
        if (left != lastX0 || top != lastY0 || right != lastX1 || bottom != lastY1){
            // if overlapping with last rendered region
            if(left < lastX1 && right > lastX0 && top < lastY1 && bottom > lastY0){
                int regionTop, regionBottom;
                if(top < lastY0){
                    drawFloorRows(left, top, right, lastY0);
                    drawTileLayers(left, top, right, lastY0);
                    regionTop = lastY0;
                    regionBottom = bottom;
                } else{
                    drawFloorRows(left, lastY1, right, bottom);
                    drawTileLayers(left, lastY1, right, bottom);
                    regionTop = top;
                    regionBottom = lastY1;
                }
                if(left < lastX0){
                    drawFloorRows(left, regionTop, lastX0, regionBottom);
                    drawTileLayers(left, regionTop, lastX0, regionBottom);
                } else {
                    drawFloorRows(lastX1, regionTop, right, regionBottom);
                    drawTileLayers(lastX1, regionTop, right, regionBottom);
                }
            } else{
            	// full redraw if no overlap with the previous frame
            	drawFloorRows(left, top, right, bottom);
                drawTileLayers(left, top, right, bottom);
            }
            
            // These are updated only after drawing, so the next frame compares against what the
            // buffer actually holds.
            lastX0 = left;
            lastX1 = right;
            lastY0 = top;
            lastY1 = bottom;
        }

        // destination pixel offset for the main screen blit
        int destOriginX = (GameState.scrollX - 594) % 144;
        // Java's % can be negative, so it is shifted into 0-143 for the wrap offset.
        if (destOriginX < 0)destOriginX += 144;
        int destOriginY = (GameState.scrollY - 267) % 144;
        if (destOriginY < 0)destOriginY += 144;

        // source rectangle dims/offsets
        int srcW1 = 128 - destOriginX;
        int srcH1 = 128 - destOriginY;
        int srcW2 = 144 - destOriginX;
        int srcH2 = 144 - destOriginY;
        
        int sy = destOriginY;
        // rectangles anchored at the top
        if(srcH1 >= 0){
            // upper-left piece
            if(srcW1 >= 0){
            	GameCanvas.screen.drawRegion(buffer, 0, 0, srcW1, srcH1, 0, destOriginX, sy, 20);
            }
            // upper-right piece
            GameCanvas.screen.drawRegion(buffer, srcW2, 0, destOriginX, srcH1, 0, destOriginX, sy, 24);
        }
        // lower-left piece
        if(srcW1 >= 0){
        	GameCanvas.screen.drawRegion(buffer, 0, srcH2, srcW1, destOriginY, 0, destOriginX, sy, 36);
        }
        // lower-right piece
        GameCanvas.screen.drawRegion(buffer, srcW2, srcH2, destOriginX, destOriginY, 0, destOriginX, sy, 40);
    }
    
    
    static{
    	// offsets, lengths and sizes of the three floor overlays
        tileSetInfo = new int[]{70234, 72082, 73900, 1848, 1818, 2125, 64, 64, 64};
        // overlay chosen for each value of setting 16
        tileSetIndex = new byte[]{1, 0, 2, 0, 1};
    }
}
