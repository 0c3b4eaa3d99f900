/*
 * Holds one ECG recording: descriptive fields (date, patient name, report text, longitude,
 * latitude and app code) plus an ordered list of ECGData samples. ECG implements List<ECGData> by
 * forwarding every list method to the internal points list, so callers can add, read and iterate
 * samples directly on the ECG object. The points list is created once in the constructor and
 * cannot be replaced from outside, so every forwarding method and getPoints work on the same list.
 */
package com.zalronia.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ECG implements List<ECGData> {
	
	private String graphDate;
	private String patientName;
	private String report;
	
	private double longitude;
	private double latitude;
	
	private byte appCode;
	
	/**
	 * Backing store for every List method below. It is created as an ArrayList in the constructor
	 * and only assigned through the private setter, so it is non-null from construction on.
	 */
	private List<ECGData> points;

	
	public ECG() {
		setPoints(new ArrayList<ECGData>());
	}

	public String getGraphDate() {
		return graphDate;
	}

	public void setGraphDate(String graphDate) {
		this.graphDate = graphDate;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public byte getAppCode() {
		return appCode;
	}

	public void setAppCode(byte appCode) {
		this.appCode = appCode;
	}

	/**
	 * Every List operation from here to subList passes straight to getPoints(), so index bounds,
	 * null handling and exceptions are those of the ArrayList; for example, get(3) on an ECG with
	 * 3 samples throws IndexOutOfBoundsException.
	 */
	@Override
	public int size() {
		return getPoints().size();
	}

	@Override
	public boolean isEmpty() {
		return getPoints().isEmpty();
	}

	@Override
	public boolean contains(Object object) {
		return getPoints().contains(object);
	}

	@Override
	public Iterator<ECGData> iterator() {
		return getPoints().iterator();
	}

	@Override
	public Object[] toArray() {
		return getPoints().toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return getPoints().toArray(array);
	}

	@Override
	public boolean add(ECGData object) {
		return getPoints().add(object);
	}

	@Override
	public boolean remove(Object object) {
		return getPoints().remove(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return getPoints().containsAll(collection);
	}

	@Override
	public boolean addAll(Collection<? extends ECGData> collection) {
		return getPoints().addAll(collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends ECGData> collection) {
		return getPoints().addAll(index, collection);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return getPoints().removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return getPoints().retainAll(collection);
	}

	@Override
	public void clear() {
		getPoints().clear();
	}

	@Override
	public ECGData get(int location) {
		return getPoints().get(location);
	}

	@Override
	public ECGData set(int location, ECGData object) {		
		return getPoints().set(location, object);
	}

	@Override
	public void add(int location, ECGData object) {
		getPoints().add(location, object);		
	}

	@Override
	public ECGData remove(int location) {
		return getPoints().remove(location);
	}

	@Override
	public int indexOf(Object object) {
		return getPoints().indexOf(object);
	}

	@Override
	public int lastIndexOf(Object object) {
		return getPoints().lastIndexOf(object);
	}

	@Override
	public ListIterator<ECGData> listIterator() {
		return getPoints().listIterator();
	}

	@Override
	public ListIterator<ECGData> listIterator(int location) {
		return getPoints().listIterator(location);
	}

	/**
	 * The returned view is backed by points, so changes made through it show up in the ECG, and
	 * structural changes to the ECG made afterwards invalidate the view.
	 */
	@Override
	public List<ECGData> subList(int start, int end) {
		return getPoints().subList(start, end);
	}

	/**
	 * Returns the live list, not a copy, so edits made through it are the same as edits made
	 * through the ECG's own List methods.
	 */
	public List<ECGData> getPoints() {
		return points;
	}

	private void setPoints(List<ECGData> points) {
		this.points = points;
	}
}
