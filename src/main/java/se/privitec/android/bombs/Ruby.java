/*
 * Defines a Diamond worth 100 points whose sprite is cached statically and rebuilt when the level
 * changes.
 */
package se.privitec.android.bombs;

import android.graphics.Bitmap;

public class Ruby extends Diamond
{
    /**
     * Static, so every Ruby shares one image; the scale is only read when the level changes.
     */
    private static Bitmap bitmap = null;
    private static int bitmapLevel = 0;
    
    public Ruby(int level, float x, float y)
    {
        super(level, x, y);
    }
    
    public Ruby(int level, float x, float y, float ttl)
    {
        super(level, x, y, ttl);
    }
    
    @Override
    public int getScore()
    {
        return 100;
    }
    
    @Override
    public Bitmap getBitmap(float scale)
    {
        if (bitmap == null || bitmapLevel != level)
        {
            bitmapLevel = level;
            
            bitmap = getScaledBitmap(R.drawable.ruby, (int) (30 * scale),
                (int) (20 * scale));
        }
        
        return bitmap;
    }
}
