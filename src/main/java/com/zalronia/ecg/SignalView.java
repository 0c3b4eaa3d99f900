package com.zalronia.ecg;

import android.content.res.Resources;
import android.opengl.GLSurfaceView;

import com.zalronia.ecg.activities.EcgActivity;
import com.zalronia.model.ECGedf;

public class SignalView extends GLSurfaceView {

	public Signal[] sigs = new Signal[0];
	public boolean loadStatus;
	public boolean makeGraph;
	public boolean recording;
	public boolean isPaused;

	public SignalView(EcgActivity activity, Resources resources, Object previousInstance, int secondsPerScreen, ECGedf ecgContext) {
		super(activity);
	}

	public boolean isRecording() { return recording; }
	public boolean isSurfaceCompletedChanging() { return false; }
	public void startPauseData() { }
	public void stopData(boolean stop, boolean save) { }
	public void clearAndShowDataOnCanvas() { }
	public void setPreferences(boolean grid, int scaleY, String color, int yOffset, int filterFrequency, int bpmAreaSize, int secondsPerScreen, int maxRecTime) { }
	public void alterZoom(int x, int y) { }
	public void clearZoom() { }
	public void applyFilter() { }
	public boolean hasUnsavedData() { return false; }
	public void setUnsavedData(boolean unsaved) { }
	public void saveImageGraph(String fileName, int quality) { }
	public Object saveInstance() { return this; }
}
