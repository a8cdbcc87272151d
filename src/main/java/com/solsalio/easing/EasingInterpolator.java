/*
 * Maps animation progress onto an elastic curve. getInterpolation picks one of three private
 * formulas by the mode given to the constructor and passes them the stored amplitude and period.
 * Each formula returns 0 for an input of 0 and 1 for an input of 1 or more. In between, it
 * multiplies an exponential envelope by a sine wave, so the curve overshoots and oscillates around
 * its ends.
 */
package com.solsalio.easing;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator{  
	private EaseMode mode;
	private float amplitude;
	private float period;
	
	public EasingInterpolator(EaseMode mode, float amplitude, float period){
		this.mode = mode;
		this.amplitude = amplitude;//振幅
		this.period = period;
	}
	  
	//回弹   
	private float easeIn(float t,float amplitude,float period) {   
        float tmp = 0;
	    if (t == 0)   
	        tmp = 0;   
	    else if (t >= 1) 
	        tmp = 1;   
	    else{   
	    	float s;
	        // A zero period falls back to 0.3. Parameters are local copies, so the field keeps its
	        // own value.
	        if (period == 0) period = 0.3f;   
	        if (amplitude == 0 || amplitude < 1) {   
	          amplitude = 1;   
	          s = period / 4;   
	        }   
	        else{   
	          // s shifts the sine's phase. When the amplitude is below 1, it is raised to 1 and s
	          // becomes a quarter period.
	          s = (float) (period / (2 * Math.PI) * Math.asin(1 /amplitude));   
	        }   
	        float t1=t - 1;
	        // The envelope 2^(10(t-1)) grows toward 1 as t nears 1, so the oscillation swells
	        // toward the end.
	        tmp = (float) -(amplitude * Math.pow(2, 10 * t1) * Math.sin(2 * Math.PI * (t1 - s) / period));
	    }
	    return  tmp;   
	} 
	
	//停止   
	private float easeOut(float t,float amplitude,float period) {
		float tmp = 0;
	    if (t == 0) {
	    	tmp = 0;   
	    }else if (t >= 1){
	    	tmp = 1;   
	    }else{   
	        float s;
	        if (period == 0) period = 0.3f;   
	        if (amplitude == 0 || amplitude < 1) {   
	          amplitude = 1;   
	          s = period / 4;   
	        }else{   
	          s = (float) (period / (2 * Math.PI) * Math.asin(1 / amplitude));   
	        }   
	        
	        // Example with amplitude 1, period 0.3 and t 0.5: s is 0.075, the envelope 2^-5 is
	        // 0.03125, and the sine of 2π·1.4167 is 0.5, giving 1.015625, just past 1.
	        tmp = (float) (amplitude * Math.pow(2, -10 * t) * Math.sin(2 * Math.PI * (t - s) / period) + 1);   
	    }   
	    return tmp;   
	} 
	
	//回弹 回复原位  
	private float easeInOut (float t,float amplitude,float period)  {   
	    float tmp = 0;
		if (t == 0)   
	        tmp = 0;   
	    else if (t >= 1)  
	        tmp = 1;   
	    else{   
	    	float s;
	        // The default period here is 0.45, which is 0.3 stretched by 1.5.
	        if (period == 0) period = 0.3f * 1.5f;   
	        if (amplitude == 0 || amplitude < 1) {   
	          amplitude = 1;   
	          s = period / 4;   
	        }else{   
	          s = (float) (period / (2 * Math.PI) * Math.asin(1 / amplitude));   
	        }   
	        
	        float t1;
	        float t2=2 * t;
	        // Doubling t splits the input at 0.5. The first half is the ease-in shape scaled by
	        // -0.5, and the second half is the ease-out shape scaled by 0.5 and lifted by 1.
	        if(t2 < 1){
	        	t1=t2 - 1;
	        	tmp= (float) (amplitude * Math.pow(2, 10 * t1) * Math.sin(2 * Math.PI * (t1 - s) / period) * -0.5);
	        }else{
	        	t1=t2 - 1;
	        	tmp = (float) (amplitude * Math.pow(2, -10 * t1) * Math.sin(2 * Math.PI * (t1 - s) / period) * 0.5+1);
	        }
	    } 
	    
	    return tmp;   
	} 
	
	@Override
	public float getInterpolation(float input) {
		float output=0;
		
		// A mode that matches none of the three, including null, leaves the output at 0.
		if (this.mode == EaseMode.IN){
		        output = easeIn(input, this.amplitude, this.period);
		}else if(this.mode == EaseMode.OUT){
		        output = easeOut(input, this.amplitude, this.period);		   
		}else if(this.mode == EaseMode.INOUT){
				output = easeInOut(input, this.amplitude, this.period);
		}
		
		return output;
	}
}
