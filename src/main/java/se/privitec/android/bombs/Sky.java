/*
 * Paints a background bitmap of the given size: a dark blue fill with five faint grey dots at
 * random spots, new ones for each Sky. The same bitmap is also wrapped in a BitmapDrawable, so
 * both getters refer to one image.
 */
package se.privitec.android.bombs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

public class Sky
{
    private Bitmap sky;
    private BitmapDrawable drawable;
    
    public Sky(int level, int width, int height)
    {
        sky = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        // With no density set, Android draws the bitmap pixel for pixel instead of scaling it for
        // screen density.
        sky.setDensity(Bitmap.DENSITY_NONE);
        
        Canvas canvas = new Canvas(sky);
        canvas.drawRGB(0, 0, 85);
        
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        
        for (int i = 0; i < 5; i ++)
        {
            // Each dot gets a random grey from 64 to 127 in all three channels, drawn with radius
            // 1.5.
            int col = (int)(Math.random()*64 + 64);
            paint.setColor(Color.rgb(col, col, col));
            canvas.drawCircle((float)Math.random()*width,
                (float)Math.random()*height, 1.5f, paint);
        }
        
        drawable = new BitmapDrawable(BombsActivity.getInstance()
            .getResources(), sky);
    }
    
    public Bitmap getBitmap()
    {
        return sky;
    }
    
    public BitmapDrawable getBitmapDrawable()
    {
        return drawable;
    }
}
