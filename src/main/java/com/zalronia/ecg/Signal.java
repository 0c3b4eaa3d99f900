/*
 * Holds one ECG channel as an array of digital samples and draws a window of it on an Android
 * Canvas or as OpenGL ES line strips. initSignal() allocates that array and must run before
 * addData(), the draw methods or calcBpm(). While recording, addData() appends samples and starts
 * shifting the view once the trace reaches five sixths of the width; scrollData() and the zoom
 * setters move or resize that window. Both reDraw() methods map each sample from digital to
 * physical units, then to pixels around a zero line at yOffSet percent of the height.
 */
package com.zalronia.ecg;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalronia.ecg.helpers.AppState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Signal {
	public Signal(String _name, int _xelements, int _yelements, int _samplesPerSec, int signalDigiMin, int signalDigiMax, double signalPhysicalMin, double signalPhysicalMax){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.getInstance().getstartActivity());
		this.filp = new Filter();
        // The filterFrequency preference is a string; a non-numeric value throws
        // NumberFormatException. The Filter window becomes ceil(samplesPerSec / value), which is
        // 10 for 500 and the default 50.
        filp.start(_samplesPerSec, Integer.valueOf(prefs.getString("filterFrequency", "50")));
		
		name=_name;
		dataIndex=0;
		xElements=_xelements;
		yElements=_yelements;
		xelz = xElements;
		yelz = yElements;
		samplesPerSec = _samplesPerSec;
        
        // Sized once from the starting visible sample count. addPoint() writes two floats per
        // point, and later zoom changes do not resize this array.
        vertices = new float[xelz * 6];
        // a float has 4 bytes so we allocate for each coordinate 4 bytes
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        // OpenGL reads this direct buffer as raw memory, so the floats must be in the platform's
        // byte order.
        vertexByteBuffer.order(ByteOrder.nativeOrder());

        // view the byte buffer as floats
        vertexBuffer = vertexByteBuffer.asFloatBuffer();

		maxData=0;
		dataStart=0;
		recDataScrolling=false;
		recording=false;
		
		// Very important persistent intermediate parameters
		m_signalDigiMin = signalDigiMin;
		m_signalDigiMax = signalDigiMax;
		m_signalPhysicalMin = signalPhysicalMin;
		m_signalPhysicalMax = signalPhysicalMax;
		
		// Gives the row of physical zero on a 0..yElements scale: a physical range of -5..5 with
		// yElements 1000 gives 500.
		m_signalBaseLineTheoritical = (int) ( (0 - m_signalPhysicalMin) * yElements / ( m_signalPhysicalMax - m_signalPhysicalMin) );
	}
	
	public boolean isRecDataScrolling(){
		return recDataScrolling;
	}
	
	public void setGrid(int _xGrid, int _yGrid){
		xGrid = _xGrid;
		yGrid = _yGrid;
	}
	
	public void setYOffset(int _yOffset){
		yOffSet = _yOffset;
	}
	
	public void setAreaSize(int _areaSize){
		areaSize = _areaSize;
	}
	
	public void setZoom(int _xZoom, int _yZoom){
		xZoom = _xZoom;
		yZoom = _yZoom;
		// xelz and yelz are the samples and vertical units that fit the view: xElements 1000 at
		// zoom 200 shows 500 samples. A zoom of 0 divides by zero.
		xelz=xElements*100/xZoom;
		yelz=yElements*100/yZoom;
	}
	
	public void setXElements(int _xElements){
		xElements = _xElements;
		xelz=xElements*100/xZoom;
	}
	
	public void setYElements(int _yElements){
		yElements = _yElements;
		yelz=yElements*100/yZoom;
	}
	
	public void setColorSignal(String _colorName){
		if(_colorName.equals("white"))
			colorSignal = colorWhite;
		else if(_colorName.equals("red"))
			colorSignal = colorRed;
		else if(_colorName.equals("blue"))
			colorSignal = colorBlue;
	}
	
	public void setRecording(boolean _recording){
		this.recording = _recording;
	}
	
	public void setStartX(int _startX){
		startX = _startX;
	}
	public void setStartY(int _startY){
		startY = _startY;
	}
	public void setxSize(int _xSize){
		xSize = _xSize;
		xSizeInitial = _xSize;
	}
	public void setySize(int _ySize){
		ySize = _ySize;
		ySizeInitial = _ySize;
	}
	public void setScreenSize(int _width, int _height){
		width = _width;
		height = _height;
	}
	
	public void setTextSigName(TextView _textSigName){
		textSigName = _textSigName;
	}
	
	public int getYsize(){
		return ySize;
	}
	public int getStartY(){
		return startY;
	}
	public void scrollStartY(int scrolldiff){
		startY += scrolldiff;
	}
	
	public boolean getDoubleSize(){
		return false;
	}
	
	
	public void alterZoom(int _xZoom, int _yZoom){
		
		// A step is applied only if the result stays within 100..399 percent. Sizes are always
		// recomputed from the initial size, so repeated steps do not compound rounding.
		if((xZoom + _xZoom < 400) && (xZoom + _xZoom >= 100)){
			xZoom += _xZoom;
			xSize = xSizeInitial * xZoom /100;
		}
		if((yZoom + _yZoom <400) && (yZoom + _yZoom >= 100)){
			yZoom += _yZoom;
			ySize = ySizeInitial * yZoom /100;
		}
		
		xelz=xElements*100/xZoom;
		yelz=yElements*100/yZoom;
	}
	
	public boolean inArea(int _x, int _y){
		if(_x>=startX && _x<startX+xSize && _y >= startY && _y < startY + ySize)
			return true;
		return false;
	}
	
	public void scrollData(int _scrolldiff){
		// Converts pixels to samples with integer math: xElements 1000, xSize 800 and zoom 100
		// give 1 sample per pixel. When xSize*xZoom exceeds xElements*100 the factor is 0 and
		// nothing moves. The result is clamped to 0..maxData-1.
		int d = (_scrolldiff*(xElements*100/(xSize*xZoom)));
		if(dataStart+d >= 0 && dataStart+d < maxData)
			dataStart += d;
		else if(dataStart+d < 0)
			dataStart = 0;
		else
			dataStart = maxData-1;
				
		// Scrolling back far enough that the newest sample falls before five sixths of the area
		// stops auto-follow; addData() can turn it on again.
		if((dataIndex-dataStart)*(xSize*xZoom)/(xElements*100) < (startX+xSize)*5/6)
			recDataScrolling=false;
	}
	
	/**
	 * Replaces any earlier data and resets both indexes.
	 */
	public void initSignal(int _maxData){
		data=new int[_maxData];
		maxData = _maxData;
		dataIndex = 0;
		dataStart = 0;
	}
	
	private int verticesIndex;
	
	private void addPoint(int x, int y) { // open gl point
        // Converts a pixel to normalised device coordinates, so 0 maps to -1 and width or height
        // maps to 1.
        vertices[verticesIndex++] = x * 2.0f / width - 1.0f;
        vertices[verticesIndex++] = y * 2.0f / height - 1.0f;
        
    }
	
    private void glDrawStripLines(GL10 gl, float [] color, int len) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glColor4f(color[0], color[1], color[2], 1);

        vertexBuffer.put(vertices,0,len*3);

        // Rewinding lets glVertexPointer read from the first vertex, and makes the next put()
        // start at index 0 again.
        vertexBuffer.position(0);

        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, len);

        // Restores white and texturing for whatever is drawn next.
        gl.glColor4f(1, 1, 1, 1);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);

    }
	
	
	public void drawPeri(Canvas c){
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		c.drawLine(startX + 0, startY + 0, startX + 0 + xSize, startY + 0, paint);
		
	}
	public void drawAxis(Canvas c){
		Paint paint = new Paint();
		paint.setColor(AXIS_COLOR);
		c.drawLine(startX + 0, startY + 0 + ((int)yOffSet)*ySize/100, startX + 0 + xSize, startY + 0 + ((int)yOffSet)*ySize/100, paint);
	}
	
	public void drawLabel(Canvas c){
		Paint paint = new Paint();
		paint.setColor(LABEL_COLOR);
		paint.setTextSize(height/25);
		c.drawText(name, 0, startY + 2 + paint.getTextSize() + 0, paint);
	}
	
	
	public void drawGrid(Canvas c){
		Paint paint = new Paint();
		paint.setColor(GRID_COLOR_MEDIUM);
		if(xGrid>0){
			// xLimit lines span the width, with fewer as zoom grows: xGrid 50 at zoom 200 gives
			// 25. Every tenth line is major and every fifth is medium.
			for(int x = 0, xLimit = xGrid*100/xZoom; x<xLimit; x++){
				if(x%10==0)
					paint.setColor(GRID_COLOR_MAJOR);
				else if(x%5==0)
					paint.setColor(GRID_COLOR_MEDIUM);
				else
					paint.setColor(GRID_COLOR_MINOR);
				c.drawLine(0 + (startX+xSize*x/xLimit), 0+ (startY + 1),  0 + (startX+xSize*x/xLimit), 0 +(startY + ySize), paint);
			}
		}
		
		if(yGrid>0){
			// Lines are stepped both below and above the zero row yZero, and the k checks drop any
			// that fall outside the area.
			for(int y = 0, yLimit = yGrid*100/yZoom, yZero = mulDiv(ySize, yOffSet, 100); y<yLimit; y++){
				if(y%10==0)
					paint.setColor(GRID_COLOR_MAJOR);
				else if(y%5==0)
					paint.setColor(GRID_COLOR_MEDIUM);
				else
					paint.setColor(GRID_COLOR_MINOR);
				int k = yZero + ySize*y/yLimit;
				if(k<ySize)
					c.drawLine(0 + (startX), 0 + (startY + k),  0 + (startX + xSize), 0 + (startY + k), paint);
				k = yZero - ySize*y/yLimit;
				if(k>0)
					c.drawLine(0 + (startX), 0 + (startY + k),  0 + (startX + xSize), 0 + (startY + k), paint);
			}
		}
	}
	
	public void reDraw(Canvas c, int yScale){
		Paint paint = new Paint();
		paint.setColor(SIGNAL_COLOR);
		int xn=-1, yn=-1, i=0, points=0;
		// This local copy is scaled by yScale percent: 200 halves yelz and so doubles the plotted
		// amplitude.
		int yelz = this.yelz*100/yScale;
		int yZero = mulDiv(ySize, yOffSet, 100);
		
		verticesIndex = 0;
		
		while(xelz>i){
			int x = startX + xSize * i/xelz;
			int y;
            // While recording, drawing stops at the last stored sample; otherwise it stops at the
            // end of the array.
            if((recording && (dataStart+i)>=dataIndex) || (dataStart + i>=maxData))
				break;
            
            // Maps digital to physical units linearly: digital 0..1000 onto -5..5 turns 600 into
            // 1.0.
            double signalPhysicalValue = m_signalPhysicalMin + ((data[dataStart+i] - m_signalDigiMin) * (m_signalPhysicalMax - m_signalPhysicalMin) / (m_signalDigiMax - m_signalDigiMin));
            // sample position on the theoretical graph scale, then scaled to the view and shifted by the baseline
            y = (int) ((signalPhysicalValue - m_signalPhysicalMin) * yElements / (m_signalPhysicalMax - m_signalPhysicalMin));
            // Continuing with yElements 1000, ySize 400, zoom and yScale 100, startY 0 and yOffSet
            // 50: 1.0 sits at 600, becomes 240-200=40 above zero, then 200+40=240 from the bottom,
            // and 160 after the flip.
            y = ySize * y / yElements - m_signalBaseLineTheoritical * ySize / yElements;
            y = (yZero + ( y )*yElements/yelz );
            
            y = startY + ySize - y;
            
            // Points outside the area are skipped, so the line joins the last visible point
            // directly to the next one.
            if(x>=startX && y>=startY && x<(startX+xSize) && y<(startY+ySize)){
				if(points!=0)
					c.drawLine(x, y, xn, yn, paint);
				xn=x;
				yn=y;
				points++;
			}
			i++;
		}
	}
	
	// 2nd draw Method using open GL
	
	public void reDraw(GL10 gl, int _yScale){
		int yelz = (this.yelz*100)/_yScale;
		int yZero = mulDiv(ySize, yOffSet, 100);
		
		verticesIndex = 0;
		int pointsCountStripLines = 0;
		
		for(int i = 0; xelz>i; i++){
			int x = startX + xSize * i/xelz;
			int y;
            if((recording && (dataStart+i)>=dataIndex) || (dataStart + i>=maxData))
				break;
            
            double signalPhysicalValue = m_signalPhysicalMin + ((data[dataStart+i] - m_signalDigiMin) * (m_signalPhysicalMax - m_signalPhysicalMin) / (m_signalDigiMax - m_signalDigiMin));
            // sample position on the theoretical graph scale, then scaled to the view and shifted by the baseline
            y = (int) ((signalPhysicalValue - m_signalPhysicalMin) * yElements / (m_signalPhysicalMax - m_signalPhysicalMin));
            y = ySize * y / yElements - m_signalBaseLineTheoritical * ySize / yElements;
            y = (yZero + (  y  )*yElements/yelz );
            
            y = startY + ySize - y;
            
            
            if(x>=startX && y>=startY && x<(startX+xSize) && y<(startY+ySize)){
				// Flips y again because OpenGL's y axis grows upward.
				addPoint(x, (int)(height - y));
				pointsCountStripLines++;
			}
            
		}
		glDrawStripLines(gl, colorSignal, pointsCountStripLines);
	}
	
	
	/**
	 * Rounds a*b/c to the nearest integer, so (400*50+50)/100 = 200; a is truncated to a whole
	 * number first.
	 */
	private int mulDiv(float a, long b, int c){
		return (int) ((long)a * b + c/2) / c;
	};
	
	/**
	 * Values beyond maxData are dropped. Once the unscrolled trace passes five sixths of
	 * startX+xSize, each new sample advances dataStart by one so the newest data stays in view.
	 */
	public void addData(int val){
		if(dataIndex < maxData){
			data[dataIndex] = val;
			dataIndex++;
			if(!recDataScrolling && recording){
				if((dataIndex-dataStart)*(xSize*xZoom)/(xElements*100) > (startX+xSize)*5/6){
					recDataScrolling=true;
				}
			}
			else if(recDataScrolling){
				dataStart++;
			}
		}
	}
	
	public int calcTime(){
		// Returns whole seconds at the left edge: dataStart 2600 at 500 samples per second gives
		// 5.
		return dataStart/samplesPerSec;
	}
	
	public int calcBpm(){
		int bt=0, bt1=0, btPos=0, th, f=-1, l=-1, count=0, dif, i, k;
		boolean btSec=true;
		
		// Uses the last 4 seconds if they are stored, otherwise the last 2; with less than 2
		// seconds it returns 0.
		k = samplesPerSec * 4;
		if(dataIndex < k){
			btSec=false;
			k = samplesPerSec * 2;
			if(dataIndex < k){
				return 0;
			}
		}
		
		// A rise is data[i+1]-data[i-1], and starting at dataIndex-k+1 keeps i-1 in range. This
		// pass finds the steepest rise and where it occurs.
		for(i=dataIndex-k+1; i<dataIndex-1 && i+1<maxData; i++){
			if(data[i+1] > data[i-1] && (dif=data[i+1] - data[i-1]) > bt){					
				bt = dif;
				btPos = i;
			}
		}
		
		if(btSec){
			// Finds the second-steepest rise, jumping over samplesPerSec/areaSize samples on each
			// side of the steepest. With only 2 seconds of data, the steepest rise is used
			// instead.
			for(i=dataIndex-k+1; i<dataIndex-1 && i+1<maxData; i++){
				if(i>=btPos - samplesPerSec/areaSize && i<btPos)
					i=btPos + samplesPerSec/areaSize;
				else
				if(data[i+1] > data[i-1] && data[i+1] - data[i-1] > bt1)					
					bt1 = data[i+1] - data[i-1];
			}
		}
		else
			bt1=bt;
		
		// The threshold is 70% of that rise, so one unusually steep rise does not set the bar.
		th = bt1 * 70 / 100;
		
		for(i=dataIndex-k+1; i<dataIndex-1 && i+1<maxData; i++){
			if(data[i+1] > data[i-1] && data[i+1] - data[i-1] > th){
				// With the flag at 1, markers 0 and 25 are written into the sample data itself;
				// the flag is cleared after every call.
				if(showpointsCalcBpm==1){
					putData(i, 0);
					if(samplesPerSec/areaSize + i < dataIndex){
						putData(samplesPerSec/areaSize + i - 1, 25);
					}
				}

				if(f==-1)
					f=i;
				else
					l=i;
				count++;
				// Skips samplesPerSec/areaSize samples after each detected beat; an areaSize of 0
				// divides by zero.
				i += samplesPerSec / areaSize;
			}
		}
		
		showpointsCalcBpm=0;
		
		// Uses the average spacing of beats: beats at 100, 600 and 1100 at 500 samples per second
		// give 1000/2=500, which is 60 bpm. One beat returns 30, and none returns -1.
		if(count==1)
			return 30;
		else if(count==0)
			return -1;
		else
			return (samplesPerSec * 60 / ((l - f) / (count-1)));		
	}
	
	public int getDataSize(){
		return dataIndex;
	}
	
	public int getData(int index){
		return data[index];
	}
	
	public void putData(int index, int dat){
		data[index] = dat;
	}
	
	public TextView textSigName;
	int data[];
	int maxData;
	
	/**
	 * dataStart is the first visible sample.
	 */
	private int dataStart;
	/**
	 * dataIndex counts the stored samples and is also the next write slot.
	 */
	private int dataIndex;
	int areaSize;
	private int startX, startY, xSize, ySize, xSizeInitial, ySizeInitial, xElements, yElements;
	private int samplesPerSec;
	
	float width, height;	
	private static final int AXIS_COLOR = 0xff44bb44;
	private static final int GRID_COLOR_MAJOR = 0xff0a770a;
	private static final int GRID_COLOR_MEDIUM = 0xff086608;
	private static final int SIGNAL_COLOR = 0xffeeeeee;
	private static final int GRID_COLOR_MINOR = 0xff045504;
	private static final int LABEL_COLOR = 0xffcc3333;
	
	private final float colorAxis[] = new float[]{0.046875f, 0.4296875f, 0.046875f, 0};
	private final float colorGrid[] = new float[]{0.0390625f, 0.3515625f, 0.0390625f, 0};
	private final float colorGrid2[] = new float[]{0.03125f, 0.2734375f, 0.03125f, 0};
	private final float colorGrid3[] = new float[]{0.015625f, 0.1953125f, 0.015625f, 0};
	private final float colorPeri[] = new float[]{1, 1, 1, 0};
	
	private float colorSignal[] = colorWhite;
	
	public static final float colorWhite[] = new float[]{1, 1, 1, 0};
	public static final float colorRed[] = new float[]{1, 0, 0, 0};
	public static final float colorBlue[] = new float[]{0, 0, 1, 0};
	
	public String name;
	
	private int xGrid, yGrid;
	
	/**
	 * Sets, as a percentage of ySize from the top, where the zero line and axis sit.
	 */
	private long yOffSet;	
	
	private int xZoom = 100, yZoom=100;
	
	private int xelz, yelz;
	
	int showpointsCalcBpm=0;
	
	private boolean recording;
	private boolean recDataScrolling;

    private final FloatBuffer vertexBuffer;  // buffer holding the vertices
    private final float vertices[] ;
    
    Filter filp;

    ///// Very important intermediate parameters
    
    private final int m_signalDigiMin;
    private final int m_signalDigiMax;
    
    
    private final double m_signalPhysicalMin;
    private final double m_signalPhysicalMax;
    
    private final int m_signalBaseLineTheoritical;
}
