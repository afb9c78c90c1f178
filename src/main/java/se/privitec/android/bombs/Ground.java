/*
 * Keeps a scrolling, destructible terrain as six screen-wide tiles stacked top to bottom. Each
 * tile has a coloured bitmap for drawing and a mask bitmap that isPassable reads, where black
 * means empty and white means solid. init must run first: it creates the bitmaps, leaves the top
 * two tiles as sky, puts a random hill on the third and random ground with holes on the rest. Each
 * think call advances the scroll; after a full tile has passed, the arrays rotate so the top
 * tile's bitmaps are regenerated as the new bottom tile. The paint and clear methods take unscaled
 * coordinates, multiply them by GameView's global scale and pick the tile from y; they and draw
 * all lock on the visible array.
 */
package se.privitec.android.bombs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Shader;

public class Ground
{
    /**
     * Index 0 is the top tile, drawn at y = -offset, and each higher index is drawn one tile
     * height lower. think rotates all four arrays together, so visible[i], mask[i] and their
     * canvases stay paired.
     */
    private Bitmap[] visible = new Bitmap[6];
    /**
     * Mask pixels are Color.BLACK where the ground is empty and white (maskPaint) where it is
     * solid; isPassable tests for exact black.
     */
    private Bitmap[] mask = new Bitmap[6];
    private Canvas[] visibleCanvas = new Canvas[6];
    private Canvas[] maskCanvas = new Canvas[6];
    private int tileWidth;
    private int tileHeight;

    /**
     * Tiles scrolled into view so far, set to TILES_PER_SCREEN by init; think stops scrolling once
     * this exceeds totalTiles.
     */
    private int shownTiles;
    private int totalTiles;
    /**
     * Sentinel for totalTiles meaning endless ground; with it, getPercentCompleted and getTimeLeft
     * return 0 and think never stops.
     */
    public static final int INFINITE_TILES = Integer.MIN_VALUE;
    //Not updated after creation (no need).

    private Paint groundPaint;
    private Paint groundTexturePaint;
    private Paint skyPaint;
    private Paint maskPaint;
    private Paint clearPaint;
    private Bitmap grass;
    private Paint paint;

    private int level;
    private static final int TILES_PER_SCREEN = 4;
    private float baseScrollSpeed;

    /**
     * Pixels of tile 0 scrolled above the screen top, kept below tileHeight by think; totalOffset
     * is the running sum that completion and time left are measured against.
     */
    private float offset = 0;
    private float totalOffset = 0;
    /**
     * Multiplier on baseScrollSpeed; boostScrollSpeed can only raise it, and think eases it back
     * toward 1 by 0.5 per unit of frameTime.
     */
    private float scrollSpeedBoost = 1;

    /**
     * Height of the band at the top of the screen that think keeps cleared to sky and that
     * paintCircle(x, y, r) will not fill.
     */
    private int clearTop;

    public Ground(int level, int screenWidth, int screenHeight)
    {
	this.level = level;
	this.tileWidth = screenWidth;
	// screenHeight / TILES_PER_SCREEN is integer division, so the added 0.5 does not round: 802
	// gives 200.
	this.tileHeight = (int)(screenHeight / TILES_PER_SCREEN + 0.5);
	totalTiles = INFINITE_TILES;
    }

    public Ground(int level, int screenWidth, int screenHeight, int totalHeight)
    {
	this.level = level;
	this.tileWidth = screenWidth;
	this.tileHeight = (int)(screenHeight / TILES_PER_SCREEN + 0.5);
	// Tiles needed to cover totalHeight, rounded up: tileHeight 200 and totalHeight 2050 give 11.
	totalTiles = (int)Math.ceil((float)totalHeight / (float)tileHeight);
    }

    public void init()
    {
	clearTop = (int)(75*GameView.getInstance().getGlobalScale());

	//Create paint objects.
	paint = new Paint();
	paint.setStyle(Paint.Style.FILL);

	skyPaint = new Paint();
	skyPaint.setStyle(Paint.Style.FILL);
	skyPaint.setColor(0xff000055);

	maskPaint = new Paint();
	maskPaint.setStyle(Paint.Style.FILL);
	maskPaint.setColor(0xffffffff);

	clearPaint = new Paint();
	clearPaint.setStyle(Paint.Style.FILL);
	clearPaint.setColor(Color.BLACK);

	// The grass bitmap is repeated by a shader, so the hill and all generated ground are filled
	// with the texture rather than the flat colour.
	grass = BitmapFactory.decodeResource(BombsActivity.getInstance().getResources(), R.drawable.grass);
	groundPaint = new Paint();
	groundPaint.setStyle(Paint.Style.FILL);
	groundPaint.setColor(0xff00aa00);

	groundTexturePaint = new Paint();
	groundTexturePaint.setStyle(Paint.Style.FILL);
	groundTexturePaint.setColor(0xff00aa00);
	BitmapShader shader = new BitmapShader(grass, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	groundTexturePaint.setShader(shader);

	//Create bitmaps and canvases.
	for(int i = 0; i < visible.length; i++)
	{
	    visible[i] = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
	    visibleCanvas[i] = new Canvas(visible[i]);

	    mask[i] = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
	    maskCanvas[i] = new Canvas(mask[i]);

	    //Fill canvases.
	    visibleCanvas[i].drawRect(0, 0, tileWidth, tileHeight, skyPaint);
	    maskCanvas[i].drawRect(0, 0, tileWidth, tileHeight, clearPaint);
	}

	// Hill silhouette: from the bottom corners up to a start height on the left edge, then a
	// random walk across the tile in steps of tileWidth/10; close() joins the last point back to
	// the bottom-right corner.
	Path path = new Path();
	path.moveTo(tileWidth, tileHeight); //Bottom-right corner.
	path.lineTo(0, tileHeight); //Bottom-left corner.

	float dx = ((float)tileWidth / 10);
	// Start height is the tile's middle raised by up to 40 scaled pixels.
	float h = tileHeight / 2.0f - (float)Math.random() * 40 * GameView.getInstance().getGlobalScale();
	float sh = GameView.getInstance().getGlobalScale() * tileHeight / 2;
	path.lineTo(0, h);
	for(float i = dx - 1; i <= tileWidth; i+=dx)
	{
	    float nh;
	    // Each new point moves up or down by at most sh/2 and is redrawn until it lies between 10%
	    // and 90% of the tile height.
	    do
		nh = h + (float)Math.random() * sh - sh/2;
	    while(nh < tileHeight/10.0f || nh > tileHeight * 0.9f);
	    path.lineTo(i, nh);
	    h = nh;
	}
	path.close();

	visibleCanvas[2].drawPath(path, groundTexturePaint);
	maskCanvas[2].drawPath(path, maskPaint);

	// Tiles 3 to 5 get the same random ground with holes that scrolled-in tiles use, and four
	// tiles count as already shown.
	for(int i = 3; i < visible.length; i++) createNewTile(i);
	shownTiles = TILES_PER_SCREEN;

	// Example: level 2 scrolls at 4.5 per unit of frameTime on easy and 6.4 otherwise.
	if(GameView.getInstance().getDifficulty() == GameView.DIFFICULTY_EASY)
	    baseScrollSpeed = 2.5f + 1.0f*level;
	else baseScrollSpeed = 3.8f + 1.3f*level;
    }

    public void draw(Canvas canvas)
    {
	// Takes the same lock on visible as the paint and clear methods; tiles are null until init
	// runs and are skipped.
	synchronized(visible)
	{
	    for(int i = 0; i < visible.length; i++)
		if(visible[i] != null) canvas.drawBitmap(visible[i], 0, tileHeight * i - (int)offset, null);
	}
    }

    /**
     * Screen y where tile 0 is drawn, zero or negative.
     */
    public int getOffset()
    {
	return (int)-offset;
    }

    /**
     * Advances the scroll by baseScrollSpeed times the boost times frameTime, but only while
     * ground remains; once shownTiles passes totalTiles the call does nothing.
     */
    public void think(float frameTime)
    {
	if(totalTiles == INFINITE_TILES || shownTiles <= totalTiles)
	{
	    //Scroll.
	    int oldOffset = (int)offset;
	    offset += baseScrollSpeed*scrollSpeedBoost*frameTime;
	    totalOffset += baseScrollSpeed*scrollSpeedBoost*frameTime;

	    if(scrollSpeedBoost > 1)
	    {
		scrollSpeedBoost -= frameTime*0.5f;
		if(scrollSpeedBoost < 1) scrollSpeedBoost = 1;
	    }
	    else if(scrollSpeedBoost < 1)
	    {
		scrollSpeedBoost += frameTime*0.5f;
		if(scrollSpeedBoost > 1) scrollSpeedBoost = 1;
	    }

	    //Create new tile.
	    if(offset >= tileHeight)
	    {
		// Carries the remainder over so no fraction of scroll is lost, then passes the tile height
		// in unscaled units to pushVert.
		offset -= tileHeight;

		GameView.getInstance().pushVert(tileHeight / GameView.getInstance().getGlobalScale());

		shownTiles++;

		// Rotates all four arrays up by one: the old top tile's bitmap and canvas move to the last
		// slot and createNewTile redraws them, so scrolling allocates no bitmaps.
		Bitmap tempV = visible[0];
		Canvas tempVCanvas = visibleCanvas[0];
		Bitmap tempM = mask[0];
		Canvas tempMCanvas = maskCanvas[0];

		for(int i = 0; i < visible.length - 1; i++)
		{
		    visible[i] = visible[i+1];
		    visibleCanvas[i] = visibleCanvas[i+1];
		    mask[i] = mask[i+1];
		    maskCanvas[i] = maskCanvas[i+1];
		}

		visible[visible.length - 1] = tempV;
		visibleCanvas[visible.length - 1] = tempVCanvas;
		mask[visible.length - 1] = tempM;
		maskCanvas[visible.length - 1] = tempMCanvas;

		createNewTile(visible.length - 1);

		// At the end of a finite level, offset is pinned to 0 and totalOffset to the full scroll
		// distance, so getPercentCompleted returns exactly 1 and getTimeLeft 0. Example:
		// tileHeight 200 and totalTiles 10 give (10 - 4 + 1) * 200 = 1400.
		if(totalTiles != INFINITE_TILES && shownTiles > totalTiles)
		{
		    offset = 0;
		    totalOffset = (totalTiles - TILES_PER_SCREEN + 1) * tileHeight;
		}
	    }

	    // Keeps the top clearTop screen rows empty whenever the whole-pixel offset grows. Screen
	    // row 0 is row offset of tile 0, so the band reaches tile row clearTop + offset and past
	    // tile 0's end spills into tile 1. Example: tileHeight 200, clearTop 75, offset 150: tile
	    // 0 is cleared wholly and tile 1 down to row 26.
	    if((int)offset > oldOffset)
	    {
		if(offset >= tileHeight - clearTop)
		{
		    visibleCanvas[0].drawPaint(skyPaint);
		    maskCanvas[0].drawPaint(clearPaint);
		    visibleCanvas[1].drawRect(0, 0, tileWidth, clearTop+1 + (int)offset - tileHeight, skyPaint);
		    maskCanvas[1].drawRect(0, 0, tileWidth, clearTop+1 + (int)offset - tileHeight, clearPaint);
		}
		else
		{
		    visibleCanvas[0].drawRect(0, 0, tileWidth, clearTop+1 + (int)offset, skyPaint);
		    maskCanvas[0].drawRect(0, 0, tileWidth, clearTop+1 + (int)offset, clearPaint);
		}
	    }
	}
    }

    /**
     * Fills a tile with textured ground except for two random four-sided holes. With
     * INVERSE_WINDING the path fills everything outside its contours, and the second contour added
     * to path[0] keeps that fill type, so both holes stay sky on the visible tile and black on the
     * mask.
     */
    private void createNewTile(int index)
    {
	Path[] path = new Path[2];
	for(int p = 0; p < path.length; p++)
	{
	    // The first hole starts in [0.1, 0.35) of the width and the second in [0.5, 0.75); start
	    // heights fall in [0.1, 0.7) of the tile height. With tileWidth 480 that is x from 48 to
	    // 168 and from 240 to 360.
	    int startX = (int)(Math.random() * tileWidth*0.25 + tileWidth*(0.1+0.4f/(path.length-1)*p));
	    int startY = (int)(Math.random() * tileHeight*0.6 + tileHeight*0.1);

	    path[p] = new Path();
	    path[p].setFillType(Path.FillType.INVERSE_WINDING);
	    path[p].moveTo(startX, startY);
	    // Three relative moves trace the hole: right by 10-25% of the width, down by 20-40% of the
	    // height, then back left by 10-25%, each with a small random jitter on the other axis.
	    path[p].rLineTo((float)Math.random() * tileWidth * 0.15f + tileWidth*0.1f,
			    (float)(Math.random() - 0.5)* tileHeight * 0.15f);
	    path[p].rLineTo((float)(Math.random() - 0.5)* tileWidth * 0.1f,
			    (float)Math.random() * tileHeight * 0.2f + tileHeight*0.2f);
	    path[p].rLineTo((float)-Math.random() * tileWidth * 0.15f - tileWidth*0.1f,
			    (float)(Math.random() - 0.5)* tileHeight * 0.15f);
	    path[p].close();
	}
	for(int p = 1; p < path.length; p++)
	    path[0].addPath(path[p]);

	// Clears the reused bitmap first so nothing from the tile's previous use survives.
	visibleCanvas[index].drawPaint(skyPaint);
	maskCanvas[index].drawPaint(clearPaint);

	visibleCanvas[index].drawPath(path[0], groundTexturePaint);
	maskCanvas[index].drawPath(path[0], maskPaint);
    }

    public int getWidth()
    {
	return tileWidth;
    }

    /**
     * Draws a circle onto the tile containing y, with color on the visible bitmap and the mask
     * marked empty when clear is true or solid otherwise. A circle reaching past the tile's top or
     * bottom edge is also drawn into the tile above or below, shifted by whole tile heights; y
     * outside the six tiles draws nothing.
     */
    private void paintCircle(float x, float y, float r, int color, boolean clear)
    {
	Paint cp = clearPaint;
	if(!clear) cp = maskPaint;

	paint.setColor(color);

	synchronized(visible)
	{
	    // Example: scale 1.5, y 300 and tileHeight 200 give tile 2 and a local y of 450 - 400 =
	    // 50.
	    int tile = (int)(GameView.getInstance().getGlobalScale()*y / tileHeight);
	    if(tile >= 0 && tile < visible.length)
	    {
		visibleCanvas[tile].drawCircle(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - tileHeight*tile,
						GameView.getInstance().getGlobalScale()*r, paint);
		maskCanvas[tile].drawCircle(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - tileHeight*tile,
						GameView.getInstance().getGlobalScale()*r, cp);

		if((y-r)*GameView.getInstance().getGlobalScale() < tileHeight*tile && tile > 0)
		{
		    visibleCanvas[tile-1].drawCircle(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - (tile-1)*tileHeight,
						GameView.getInstance().getGlobalScale()*r, paint);
		    maskCanvas[tile-1].drawCircle(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - (tile-1)*tileHeight,
						GameView.getInstance().getGlobalScale()*r, cp);
		}

		if((y+r)*GameView.getInstance().getGlobalScale() > (tile+1)*tileHeight && tile < visible.length-1)
		{
		    visibleCanvas[tile+1].drawCircle(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - (tile+1)*tileHeight,
						GameView.getInstance().getGlobalScale()*r, paint);
		    maskCanvas[tile+1].drawCircle(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - (tile+1)*tileHeight,
						GameView.getInstance().getGlobalScale()*r, cp);
		}
	    }
	}
    }

    public void paintCircle(float x, float y, float r, int color)
    {
	paintCircle(x, y, r, color, true);
    }

    /**
     * Adds solid ground in a circle: flat groundPaint colour on the visible tile and white on the
     * mask, spread over tile seams like the private overload. The clips of tiles 0 and 1 are first
     * replaced so the top screen band is not filled; when the band covers all of tile 0, its clip
     * shrinks to a single pixel.
     */
    public void paintCircle(float x, float y, float r)
    {
	synchronized(visible)
	{
	    int tile = (int)(GameView.getInstance().getGlobalScale()*y / tileHeight);
	    if(tile >= 0 && tile < visible.length)
	    {
		if(offset >= tileHeight - clearTop)
		{
		    //Clip away the upper part.
		    visibleCanvas[0].clipRect(0, 0, 1, 1, Region.Op.REPLACE);
		    maskCanvas[0].clipRect(0, 0, 1, 1, Region.Op.REPLACE);
		    visibleCanvas[1].clipRect(0, clearTop + (int)offset - tileHeight + 1, tileWidth, tileHeight, Region.Op.REPLACE);
		    maskCanvas[1].clipRect(0, clearTop + (int)offset - tileHeight + 1, tileWidth, tileHeight, Region.Op.REPLACE);
		}
		else
		{
		    //Clip away the upper part.
		    visibleCanvas[0].clipRect(0, clearTop + (int)offset + 1, tileWidth, tileHeight, Region.Op.REPLACE);
		    maskCanvas[0].clipRect(0, clearTop + (int)offset + 1, tileWidth, tileHeight, Region.Op.REPLACE);
		}
		visibleCanvas[tile].drawCircle(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - tileHeight*tile,
						GameView.getInstance().getGlobalScale()*r, groundPaint);
		maskCanvas[tile].drawCircle(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - tileHeight*tile,
						GameView.getInstance().getGlobalScale()*r, maskPaint);

		if((y-r)*GameView.getInstance().getGlobalScale() < tileHeight*tile && tile > 0)
		{
		    visibleCanvas[tile-1].drawCircle(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - (tile-1)*tileHeight,
						GameView.getInstance().getGlobalScale()*r, groundPaint);
		    maskCanvas[tile-1].drawCircle(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - (tile-1)*tileHeight,
						GameView.getInstance().getGlobalScale()*r, maskPaint);
		}

		if((y+r)*GameView.getInstance().getGlobalScale() > (tile+1)*tileHeight && tile < visible.length-1)
		{
		    visibleCanvas[tile+1].drawCircle(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - (tile+1)*tileHeight,
						GameView.getInstance().getGlobalScale()*r, groundPaint);
		    maskCanvas[tile+1].drawCircle(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - (tile+1)*tileHeight,
						GameView.getInstance().getGlobalScale()*r, maskPaint);
		}

		// Resets both top tiles to their full area; REPLACE discards the band clip, which would
		// otherwise confine later clears and paints.
		visibleCanvas[0].clipRect(0, 0, tileWidth, tileHeight, Region.Op.REPLACE);
		maskCanvas[0].clipRect(0, 0, tileWidth, tileHeight, Region.Op.REPLACE);
		visibleCanvas[1].clipRect(0, 0, tileWidth, tileHeight, Region.Op.REPLACE);
		maskCanvas[1].clipRect(0, 0, tileWidth, tileHeight, Region.Op.REPLACE);
	    }
	}
    }

    /**
     * Digs a hole: sky colour on the visible tile and black on the mask, making it passable.
     */
    public void clearCircle(float x, float y, float r)
    {
	paintCircle(x, y, r, skyPaint.getColor(), true);
    }

    /**
     * Rectangle counterpart of the private paintCircle: draws from (x, y) to (x + w, y + h) into
     * the tile holding y, into the tile below when y + h crosses its bottom edge, and possibly
     * into the tile above.
     */
    private void paintRect(float x, float y, float w, float h, int color, boolean clear)
    {
	Paint cp = clearPaint;
	if(!clear) cp = maskPaint;

	paint.setColor(color);

	synchronized(visible)
	{
	    int tile = (int)(GameView.getInstance().getGlobalScale()*y / tileHeight);
	    if(tile >= 0 && tile < visible.length)
	    {
		visibleCanvas[tile].drawRect(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y -
						tileHeight*tile, (x+w)*GameView.getInstance().getGlobalScale(),
						(y+h)*GameView.getInstance().getGlobalScale()-tileHeight*tile, paint);
		maskCanvas[tile].drawRect(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y -
						tileHeight*tile, (x+w)*GameView.getInstance().getGlobalScale(),
						(y+h)*GameView.getInstance().getGlobalScale()-tileHeight*tile, cp);

		if((y-h)*GameView.getInstance().getGlobalScale() < tileHeight*tile && tile > 0)
		{
		    visibleCanvas[tile-1].drawRect(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - (tile-1)*tileHeight,
						(x+w)*GameView.getInstance().getGlobalScale(),
						(y+h)*GameView.getInstance().getGlobalScale()-(tile-1)*tileHeight, paint);
		    maskCanvas[tile-1].drawRect(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - (tile-1)*tileHeight,
						(x+w)*GameView.getInstance().getGlobalScale(),
						(y+h)*GameView.getInstance().getGlobalScale()-(tile-1)*tileHeight, cp);
		}

		if((y+h)*GameView.getInstance().getGlobalScale() > (tile+1)*tileHeight && tile < visible.length-1)
		{
		    visibleCanvas[tile+1].drawRect(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - (tile+1)*tileHeight,
						(x+w)*GameView.getInstance().getGlobalScale(),
						(y+h)*GameView.getInstance().getGlobalScale()-(tile+1)*tileHeight, paint);
		    maskCanvas[tile+1].drawRect(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - (tile+1)*tileHeight,
						(x+w)*GameView.getInstance().getGlobalScale(),
						(y+h)*GameView.getInstance().getGlobalScale()-(tile+1)*tileHeight, cp);
		}
	    }
	}
    }

    public void clearRect(float x, float y, float w, float h)
    {
	paintRect(x, y, w, h, skyPaint.getColor(), true);
    }

    /**
     * Draws a path given relative to (x, y) in unscaled units into the tile holding y only;
     * translating then scaling makes the path scale around that point. The stroke join and width
     * set on clearPaint stay set for every later use of clearPaint.
     */
    public void clearPath(float x, float y, Path path, float thickness)
    {
	clearPaint.setStrokeJoin(Paint.Join.MITER);
	clearPaint.setStrokeWidth(thickness*GameView.getInstance().getGlobalScale());

	synchronized(visible)
	{
	    int tile = (int)(GameView.getInstance().getGlobalScale()*y / tileHeight);
	    if(tile >= 0 && tile < visible.length)
	    {
		visibleCanvas[tile].save();
		visibleCanvas[tile].translate(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - tileHeight*tile);
		visibleCanvas[tile].scale(GameView.getInstance().getGlobalScale(), GameView.getInstance().getGlobalScale());
		visibleCanvas[tile].drawPath(path, clearPaint);
		visibleCanvas[tile].restore();

		maskCanvas[tile].save();
		maskCanvas[tile].translate(GameView.getInstance().getGlobalScale()*x, GameView.getInstance().getGlobalScale()*y - tileHeight*tile);
		maskCanvas[tile].scale(GameView.getInstance().getGlobalScale(), GameView.getInstance().getGlobalScale());
		maskCanvas[tile].drawPath(path, clearPaint);
		maskCanvas[tile].restore();
	    }
	}
    }

    /**
     * Only raises the boost; a lower or negative value is ignored. Example: boost 2 with frameTime
     * 0.5 wears off after four think calls.
     */
    public void boostScrollSpeed(float boost)
    {
	if(boost < 0) return;
	if(boost > scrollSpeedBoost) scrollSpeedBoost = boost;
    }

    /**
     * Takes unscaled coordinates. Points left, right or above the tiles, or below all six, count
     * as blocked; otherwise the point is passable only when its mask pixel is exactly Color.BLACK.
     */
    public boolean isPassable(int x, int y)
    {
	if(x < 0 || x*GameView.getInstance().getGlobalScale() >= tileWidth) return false;
	if(y < 0) return false;
	if(y*GameView.getInstance().getGlobalScale() >= visible.length*tileHeight) return false; //Automatic death.

	int tile = (int)(y*GameView.getInstance().getGlobalScale() / tileHeight);
	if(mask[tile].getPixel((int)(x*GameView.getInstance().getGlobalScale()), (int)(y*GameView.getInstance().getGlobalScale() - tileHeight*tile)) == Color.BLACK) return true;
	return false;
    }

    public int getTotalTiles()
    {
	return totalTiles;
    }

    /**
     * Fraction of the level's scroll distance covered; reaches exactly 1 when think pins
     * totalOffset at the end.
     */
    public float getPercentCompleted()
    {
	if(totalTiles == INFINITE_TILES) return 0;
	return totalOffset/((totalTiles - TILES_PER_SCREEN + 1) * tileHeight);
    }

    /**
     * Remaining scroll distance divided by the base speed, in frameTime units; the current boost
     * is not included.
     */
    public float getTimeLeft()
    {
	if(totalTiles == INFINITE_TILES) return 0;
	return (((totalTiles - TILES_PER_SCREEN + 1) * tileHeight)-totalOffset)/baseScrollSpeed;
    }
}
