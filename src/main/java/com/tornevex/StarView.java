/*
 * Draws a user's rank as one row of icons, splitting the level in base 4: each sun stands for 16
 * levels, each moon for 4, and the stars show the rest. The starting level comes from
 * CommonAccount's degree when the view is built. setLevel recomputes the counts and redraws.
 */
package com.tornevex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.manager.CommonAccount;

public class StarView extends View {
	 
	    /**
	     * Four stars make a moon and four moons make a sun; BASE_SQUARED is the level size of one
	     * sun.
	     */
	    private int BASE = 4;
	    private int BASE_SQUARED = BASE*BASE;
	   
	    private Bitmap mBitmap_star,mBitmap_moon,mBitmap_sun;  
	    private int SUN = 0,MOON = 0,STAR = 1;  
	      
	    public StarView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        Drawable bitmap_star = getResources().getDrawable(R.drawable.ranking_star);
	        mBitmap_star = ((BitmapDrawable)bitmap_star).getBitmap();     
	        
	        Drawable bitmap_moon = getResources().getDrawable(R.drawable.ranking_mon);
	        mBitmap_moon = ((BitmapDrawable)bitmap_moon).getBitmap(); 
	        
	        Drawable bitmap_sun = getResources().getDrawable(R.drawable.ranking_sun);
	        mBitmap_sun = ((BitmapDrawable)bitmap_sun).getBitmap(); 
	        
	        toRank(CommonAccount.getInstance().getDegree());
	    }
	    /**
	     * Example: level 22 is above 15, so SUN = 1 and the remainder is 6, which gives MOON = 1
	     * and STAR = 2. Level 2 gives STAR = 2 alone.
	     */
	    private void toRank(final int level){
	        init();
	        if(level>BASE-1){
	            if(level>BASE_SQUARED-1){
	                    SUN = level/BASE_SQUARED;
	                int remainder = level%BASE_SQUARED;
	                if(remainder>BASE-1){
	                    MOON = remainder/BASE;
	                    STAR = remainder%BASE;
	                }else STAR = remainder;
	            }else{
	                MOON = level/BASE;
	                STAR = level%BASE;
	            }
	        }else STAR = level;
	    }
	    /**
	     * Resets the counts so a lower level does not keep suns or moons from an earlier, higher
	     * one; the lower branches never clear them.
	     */
	    private void init(){
	        SUN = 0;
	        MOON = 0;
	        STAR = 1;
	    }
	    public void setLevel(int level){
	        this.toRank(level);
	        invalidate();
	    }
	      
	    @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);

	        Paint mPaint = new Paint();    
	        mPaint.setAntiAlias(false);    	
	        //将位图画到指定的坐标
	        int width_sun = SUN*mBitmap_sun.getWidth();
	        int width_moon = MOON*mBitmap_moon.getWidth();
	        	      
	        for(int i=0;i<SUN;i++){
	            	
	            canvas.drawBitmap(mBitmap_sun,i*mBitmap_sun.getWidth(),0, mPaint);
	        }
	        for(int i=0;i<MOON;i++){
	          
	            canvas.drawBitmap(mBitmap_moon,i*mBitmap_moon.getWidth()+width_sun,0, mPaint);
	        }
	        for(int i=0;i<STAR;i++)
	            canvas.drawBitmap(mBitmap_star,width_sun+width_moon+i*mBitmap_star.getWidth(),1.8f, mPaint);
	    }
}
