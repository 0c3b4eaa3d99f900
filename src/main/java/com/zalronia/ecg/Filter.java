/*
 * Smooths a stream of integer samples one at a time; start() sizes a window from a sample rate and
 * a width, and must run before pass(), which returns one value per input. While the signal is
 * calm, pass() outputs the window mean and learns a per-phase offset between that mean and the
 * centre sample. Just after a large step, it rebuilds the output from the stored offset plus the
 * centre sample. The phase counter cycles through the window length.
 */
package com.zalronia.ecg;

public class Filter {
	public Filter(){
	}
	
	private int size = 0;
	private int buf[] = null;
	private int gbuf[] = null;
	private int tgbuf[] = null;
	private int phase;
	private int tgbktJ;
	private int dataNum;
	private int maxdd;
	private int decdd;
	private int dTime;
	private int phcor;
	private static byte filterMode = 0;

	void start(int nFsVal, int m_nBpmWidth){
	        if(size != 0){
	                buf=null;
	                gbuf=null;
	                tgbuf=null;
	        }
	        // This is ceiling division: 500 and 50 give size 10 and phcor 0, while 250 and 60 give
	        // size 5 and phcor 10. A zero width throws ArithmeticException.
	        size=(nFsVal+m_nBpmWidth-1)/m_nBpmWidth;
	        phcor= nFsVal % m_nBpmWidth;
	        buf=new int[size+2];
	        gbuf=new int[size];
	        tgbuf=new int[size];
	        dataNum=0;
	        maxdd=0;
	        int j = 0;
	        while (j<size){
	                // 0xffff marks an offset slot that has not been learned yet, which forces
	                // averaging for that phase.
	                gbuf[j]=0xffff;
	                tgbuf[j]=0xffff;
	                j++;
	        }
	        phase=0;
	        tgbktJ=0;
	        dTime=0;
	}
	
	public int pass(int dat){
	        int dt = 0xffff;

	        if(phcor!=0)
	                if((dataNum % phcor)==0) phase++;
	        if(++phase >= size) phase-=size;
	        // For the first size+2 calls the window is only being filled, and 0xffff is returned.
	        if(dataNum++ < size+2){
	                buf[dataNum-1]=dat;
	        }
	        else{
	                for(int j=0;j<size+1;j++){
	                        buf[j]=buf[j+1];
	                }
	                buf[size+1]=dat;
	                long l=0;

	                dt = Math.abs(dat - buf[size - 1]);

	                // A step of at least two thirds of the running peak step keeps step mode
	                // active for 2*size samples.
	                if ( dt >= ((double)maxdd / 1.5)){
	                        dTime = size*2;
	                } else if (dTime != 0){
	                        dTime--;
	                }

	                if (dt > maxdd){
	                        maxdd = dt;
	                        decdd = maxdd / 20;
	                        if (decdd == 0) decdd = 1;
	                } else if (dataNum % 100 == 0){
	                        // Every 100 samples the peak decays by decdd, and every 200 samples
	                        // the decay itself shrinks, never going below 1.
	                        maxdd -= decdd;
	                        if (dataNum % 200 == 0){
	                                decdd--;
	                                if (decdd == 0) decdd = 1;
	                        }
	                        if (maxdd <= 0) maxdd = 1;
	                }

	                byte bktSw; 
	                
	                if((filterMode == 2) || gbuf[phase]== 0xffff || dTime == 0)
	                	bktSw = 1;
	                else
	                	bktSw = 0;
	          
	                if(bktSw == 1){
	                        for(int j=1;j<size+1;j++){
	                                l += buf[j];
	                        }
	                        tgbuf[phase] = (int)(l / size) - buf[size / 2 + 1];
	                        // Offsets are copied into use only after size consecutive calm
	                        // samples; any step-mode sample restarts this count.
	                        if(++tgbktJ == size){
	                                for(int j=0;j<size;j++)
	                                        gbuf[j]=tgbuf[j];
	                                tgbktJ=0;
	                        }
	                        l /= size;
	                        dt = (int) l;
	                }
	                else{
	                	if(filterMode != 1){
	                        dt = gbuf[phase] + buf[size / 2 + 1];
	                	}
	                	else
	                        	dt = 0xfffe;
	                        
	                	tgbktJ=0;
	                }
	                if (filterMode == 3){
						dt = maxdd * 5;
	                }
	        }
	        return(dt); 
	        
	}
}
