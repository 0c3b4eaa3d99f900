/*
 * Runs the tablet's Wi-Fi setup as a chain of delayed steps on a Handler, where each step either
 * posts the next one or falls back to a fresh scan. startWifi enables Wi-Fi and starts a scan.
 * startWifiscanwifires then looks for the router network ecgAP or a device network named
 * ecgAP-something; after enough empty rounds it tries to host ecgAP itself. Joining ends in
 * waitForAPConnectivityBeforeScan, and hosting ends in
 * waitAndDiagnoseSoftAccessPointAvailabilityBeforeScan. Both lead to startWifiscandevices, which
 * launches periodic discovery. The Wi-Fi handles, the current WifiConfiguration and the AP flag
 * are shared through the AppState singleton.
 */
package com.zalronia.ecg.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.zalronia.ecg.helpers.AppState;
import com.zalronia.ecg.helpers.ConnectionUtils;
import com.zalronia.model.ECGCommConstants;
import com.zalronia.model.ECGConstants;
import com.zalronia.service.DiscoveryManager;
import com.zalronia.util.WifiApManager;
import com.zalronia.util.observers.DiscoveryDevicesObserver;
import com.zalronia.util.observers.DiscoveryStatusObserver;

import java.util.ArrayList;
import java.util.List;

public class SetupWifiManager
{
	/**
	 * Once scanForAPAttemptCount exceeds 4, the fifth call of startWifiscanwifires enters the
	 * connect-or-create block even when no ecgAP network is visible, and so ends up trying the
	 * soft AP.
	 */
	private final short allowedInitEmptyScansBeforeAPCreationAttempt = 4;
	
	//steps/iterations before attempting AP creation
	short scanForAPAttemptCount = 0;

	/**
	 * These hold only the most recently posted step, and every reschedule overwrites both. Because
	 * the flow keeps at most one step pending, removeCallbacks cancels exactly that step.
	 */
	private Handler handler;
	private Runnable runnable;

	private AppState appState;

	/**
	 * Must run after AppState holds the start activity, since both system services are fetched
	 * through it. The WifiManager is stored before getConnectionInfo is called and before
	 * WifiApManager is built on it. The MAC address is read once here. isApSuppored is fixed for
	 * the object's life, so hosting is not tried when the hardware reports no support.
	 */
	SetupWifiManager()
	{
		appState = AppState.getInstance();
		
        appState.setAPcreated(false);
        appState.setwifiConfiguration(new WifiConfiguration());
		appState.setwifiManager((WifiManager) appState.getstartActivity().getSystemService(Context.WIFI_SERVICE));
		WifiInfo wifiInf = appState.getwifiManager().getConnectionInfo();
		appState.setWifiMacAddress(wifiInf.getMacAddress());
		appState.setConnectivityManager((ConnectivityManager) appState.getstartActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
        appState.setwifiApManager(new WifiApManager(appState.getwifiManager()));
		handler = null;
        disableAttemptForSoftAPCreation = false;
        diagnoseSoftAPAttemptCounter = 0;

        isApSuppored = appState.getwifiApManager().isApSupported();
	}
	
	/**
	 * Entry point of the chain. UNKNOWN, DISABLED and DISABLING all count as Wi-Fi being off.
	 * Wi-Fi is switched on only in that case, and the result is recorded in AppState. A scan is
	 * started and its results are first checked 500 ms later.
	 */
	protected void startWifi()
	{
		int wifiSimpleStatus = appState.getwifiApManager().getWifiState();
		if(wifiSimpleStatus != WifiManager.WIFI_STATE_UNKNOWN && wifiSimpleStatus != WifiManager.WIFI_STATE_DISABLED && wifiSimpleStatus != WifiManager.WIFI_STATE_DISABLING)
		{
			appState.setwifiWasEnabledPreApplication(true);
		}
		else
		{
			appState.setwifiWasEnabledPreApplication(false);
		}

  		if(!appState.getwifiWasEnabledPreApplication())
  			appState.getwifiManager().setWifiEnabled(true);

  		appState.getwifiManager().startScan();

  		// The start activity is told each phase in turn: scanning, connecting, creating, failed,
  		// and device scanning.
  		appState.getstartActivity().setWifiState(ECGConstants.WIFI_AP_SCANNING_STATUS); // finding device AP
		
		handler = new Handler();
		runnable = new Runnable() {
	    	public void run()
	    	{
	    		startWifiscanwifires();
			}
		};
		handler.postDelayed(runnable, 500);
	}

	/**
	 * Tests for an exact SSID match, ignoring case, against both the bare and the double-quoted
	 * form of the name. Null results give false.
	 */
	private boolean isSSIDfound(List<ScanResult> givResults, String reqSSID)
	{

        Boolean apFound = false;

        if(givResults != null)
		{
			for (int i = 0; i< givResults.size(); i++)
        	{
        		if(givResults.get(i).SSID.compareToIgnoreCase(reqSSID) == 0 || givResults.get(i).SSID.compareToIgnoreCase("\"" + reqSSID + "\"") == 0)
        		{
                    apFound = true;
	                break;
        		}
        	}
		}
        return apFound;
	}
	
	/**
	 * Collects networks whose SSID starts with the name plus a dash, bare or quoted. For example,
	 * ecgAP-12 matches reqSSID ecgAP, but ecgAP alone does not. The prefix test is case-sensitive,
	 * unlike isSSIDfound. It returns an empty list, never null.
	 */
	private List<ScanResult> getSoftAPsOnECGDeviceFound(List<ScanResult> givResults, String reqSSID)
	{
        List<ScanResult> softAponECGDevicesFound = new ArrayList<>();

        if(givResults != null)
		{
			for (int i = 0; i< givResults.size(); i++)
        	{
        		if(givResults.get(i).SSID.startsWith(reqSSID + "-") || givResults.get(i).SSID.startsWith("\"" + reqSSID + "-"))
        		{
                    softAponECGDevicesFound.add(givResults.get(i));
        		}
        	}
		}
        return softAponECGDevicesFound;
	}
	
	/**
	 * Puts the radio back in client mode before each round. A soft AP left on from an earlier
	 * attempt is switched off using the stored configuration, then Wi-Fi is enabled if it is off.
	 */
	private void enableNonSoftHotspotWifi()
	{
		if(appState.getwifiApManager().isWifiApEnabled())
		{
			appState.getwifiApManager().setWifiApEnabled(appState.getwifiConfiguration(), false);
		}
		
		if(!appState.getwifiManager().isWifiEnabled())
		{
			appState.getwifiManager().setWifiEnabled(true);
		}

	}
	
	/**
	 * One round of the scan loop, run on the Handler. A router network named ecgAP takes priority
	 * over a device network. With neither found, and once the round count passes the limit, the
	 * tablet hosts ecgAP itself if that is supported and not disabled. In every other case the
	 * round is posted again for 2 s later.
	 */
	protected void startWifiscanwifires()
	{				
		enableNonSoftHotspotWifi();
		
		// Counted before any check, so rounds with null results also count. Nothing in this class
		// resets it, so after the limit every round without a match goes straight to soft AP
		// handling.
		scanForAPAttemptCount++;
		
		//We're looking for (1) the AP on the router, or (2) a soft-AP on the ECG device.

		List<ScanResult> results = appState.getwifiManager().getScanResults();

		// Results are not ready yet; check again in 2 s without starting a new scan.
		if(results == null)
		{
			handler = new Handler();
			runnable = new Runnable() {
				public void run() {
					startWifiscanwifires();
				}
			};
			handler.postDelayed(runnable, 2000);
		}
		else if(isSSIDfound(results, "ecgAP") || getSoftAPsOnECGDeviceFound(results, "ecgAP") != null && !getSoftAPsOnECGDeviceFound(results, "ecgAP").isEmpty() || scanForAPAttemptCount > allowedInitEmptyScansBeforeAPCreationAttempt)
		{
			Boolean apFound = isSSIDfound(results, "ecgAP");
            List<ScanResult> softApOnECGDeviceScanResults = getSoftAPsOnECGDeviceFound(results, "ecgAP");
            if(apFound)
			{
                String foundSSID = "ecgAP";

                // Each attempt starts from an empty profile, so no key management or cipher bits
                // of an earlier attempt stay set.
                appState.setwifiConfiguration(new WifiConfiguration());
                // Client profiles carry the SSID inside double quotes. The WPA/WPA2 PSK settings
                // below accept TKIP or CCMP for both group and pairwise ciphers.
                appState.getwifiConfiguration().SSID = "\"" + foundSSID + "\"";
                appState.getwifiConfiguration().hiddenSSID = false;
                appState.getwifiConfiguration().priority = 1;

                appState.getwifiConfiguration().allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                appState.getwifiConfiguration().preSharedKey = "\"WIFI_PSK_PLACEHOLDER\"";

                appState.getwifiConfiguration().status = WifiConfiguration.Status.ENABLED;
                appState.getwifiConfiguration().allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                appState.getwifiConfiguration().allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                appState.getwifiConfiguration().allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                appState.getwifiConfiguration().allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                appState.getwifiConfiguration().allowedProtocols.set(WifiConfiguration.Protocol.WPA); // For WPA
                appState.getwifiConfiguration().allowedProtocols.set(WifiConfiguration.Protocol.RSN); // For WPA2


                // Every saved profile with the same SSID, quoted or bare, is removed before
                // addNetwork so that only the new one is left. The cast relies on
                // getConfiguredNetworks returning an ArrayList.
                ArrayList<WifiConfiguration> netList = (ArrayList<WifiConfiguration>) appState.getwifiManager().getConfiguredNetworks();
                WifiConfiguration wifiIter;
                if (netList != null) {
                    for (int i = 0; i < netList.size(); i++) {
                        wifiIter = (netList.get(i));
                        if (wifiIter.SSID.compareToIgnoreCase(foundSSID) == 0 || wifiIter.SSID.compareToIgnoreCase("\"" + foundSSID + "\"") == 0) {
                            appState.getwifiManager().removeNetwork(wifiIter.networkId);
                        }
                    }
                }


                int netId = appState.getwifiManager().addNetwork(appState.getwifiConfiguration());
                // Passing true disables the other saved networks, so the device attaches to this
                // one.
                appState.getwifiManager().enableNetwork(netId, true);


                // Reset before the first check, so this network gets the full six connectivity
                // checks.
                connectAttemptCounter = 0;
                waitForAPConnectivityBeforeScan(netId, foundSSID);


                appState.getstartActivity().setWifiState(ECGConstants.WIFI_AP_CONNECTING_STATUS); // connecting
            }
            else if(softApOnECGDeviceScanResults != null && !softApOnECGDeviceScanResults.isEmpty())
            {
                    // Only the first matching device is used. Quotes are stripped so the name can
                    // be quoted again below and compared in both forms.
                    String foundSSID = softApOnECGDeviceScanResults.get(0).SSID.replace("\"", "");

                    appState.setwifiConfiguration(new WifiConfiguration());
                    appState.getwifiConfiguration().SSID = "\"" + foundSSID + "\"";
                    appState.getwifiConfiguration().priority = 1;
                    // This profile uses a WEP key in slot 0, key management NONE and WEP40/WEP104
                    // group ciphers, unlike the WPA-PSK router profile.
                    appState.getwifiConfiguration().wepKeys[0] = "WEP_KEY_PLACEHOLDER";
                    appState.getwifiConfiguration().wepTxKeyIndex = 0;
                    appState.getwifiConfiguration().allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    appState.getwifiConfiguration().status = WifiConfiguration.Status.ENABLED;

                    appState.getwifiConfiguration().hiddenSSID = false;
                    appState.getwifiConfiguration().allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    appState.getwifiConfiguration().allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    appState.getwifiConfiguration().allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    appState.getwifiConfiguration().allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                    appState.getwifiConfiguration().allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    appState.getwifiConfiguration().allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    appState.getwifiConfiguration().allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    appState.getwifiConfiguration().allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);


                    ArrayList<WifiConfiguration> netList = (ArrayList<WifiConfiguration>) appState.getwifiManager().getConfiguredNetworks();
                    WifiConfiguration wifiIter;
                    if (netList != null) {
                        for (int i = 0; i < netList.size(); i++) {
                            wifiIter = (netList.get(i));
                            if (wifiIter.SSID.compareToIgnoreCase(foundSSID) == 0 || wifiIter.SSID.compareToIgnoreCase("\"" + foundSSID + "\"") == 0) {
                                appState.getwifiManager().removeNetwork(wifiIter.networkId);
                            }
                        }
                    }

                    int netId = appState.getwifiManager().addNetwork(appState.getwifiConfiguration());
                    appState.getwifiManager().enableNetwork(netId, true);

                    connectAttemptCounter = 0;
                    waitForAPConnectivityBeforeScan(netId, foundSSID);

                    appState.getstartActivity().setWifiState(ECGConstants.WIFI_AP_CONNECTING_STATUS); // connecting
            }
            else
            {
                // Nothing found: try to create a soft AP on this tablet
                if(isApSuppored && !disableAttemptForSoftAPCreation)
                {
                    // Unlike the client profiles, the hosted AP's SSID and key are set without
                    // surrounding quotes.
                    String attemptedAPSSID = "ecgAP";
                    attemptedAPSSID = attemptedAPSSID.replace("\"", "");

                    appState.setwifiConfiguration(new WifiConfiguration());
                    appState.getwifiConfiguration().SSID = attemptedAPSSID;
                    appState.getwifiConfiguration().allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    appState.getwifiConfiguration().preSharedKey = "WIFI_PSK_PLACEHOLDER";
                    appState.getwifiConfiguration().allowedProtocols.set(WifiConfiguration.Protocol.WPA); // For WPA
                    appState.getwifiConfiguration().allowedProtocols.set(WifiConfiguration.Protocol.RSN); // For WPA2
                    appState.getwifiConfiguration().allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    appState.getwifiConfiguration().allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    appState.getwifiConfiguration().allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    appState.getwifiConfiguration().allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);


                    // Saved client profiles with the hosted name are removed, so none is left
                    // while the tablet serves that name.
                    ArrayList<WifiConfiguration> netList = (ArrayList<WifiConfiguration>) appState.getwifiManager().getConfiguredNetworks();
                    WifiConfiguration wifiIter;
                    if (netList != null) {
                        for (int i = 0; i < netList.size(); i++) {
                            wifiIter = (netList.get(i));
                            if (wifiIter.SSID.compareToIgnoreCase(attemptedAPSSID) == 0 || wifiIter.SSID.compareToIgnoreCase("\"" + attemptedAPSSID + "\"") == 0) {
                                appState.getwifiManager().removeNetwork(wifiIter.networkId);
                            }
                        }
                    }

                    // Reset so the diagnosis gets its full five checks.
                    diagnoseSoftAPAttemptCounter = 0;
                    // A false return means the AP did not start. The profiles are cleared again
                    // and scanning resumes in 2 s. disableAttemptForSoftAPCreation stays false
                    // here, so later rounds past the limit try hosting again.
                    boolean retAPStatus = appState.getwifiApManager().setWifiApEnabled(appState.getwifiConfiguration(), true);
                    appState.getstartActivity().setWifiState(ECGConstants.WIFI_AP_CREATING_STATUS); // starting soft AP
                    if(!retAPStatus)
                    {
                        appState.setAPcreated(false);
                        appState.getstartActivity().setWifiState(ECGConstants.WIFI_AP_CREATION_FAILED); // soft AP creation failed

                        netList = (ArrayList<WifiConfiguration>) appState.getwifiManager().getConfiguredNetworks();
                        if (netList != null)
                        {
                            for (int i = 0; i < netList.size(); i++)
                            {
                                wifiIter = (netList.get(i));
                                if (wifiIter.SSID.compareToIgnoreCase(attemptedAPSSID) == 0 || wifiIter.SSID.compareToIgnoreCase("\"" + attemptedAPSSID + "\"") == 0)
                                {
                                    appState.getwifiManager().removeNetwork(wifiIter.networkId);
                                }
                            }
                        }

                        appState.getwifiManager().startScan();

                        appState.getstartActivity().setWifiState(ECGConstants.WIFI_AP_SCANNING_STATUS); // finding device AP

                        handler = new Handler();
                        runnable = new Runnable() {
                            public void run() {
                                startWifiscanwifires();
                            }
                        };
                        handler.postDelayed(runnable, 2000);
                    }
                    else
                    {
                        // Wait until the soft AP is actually available before scanning for devices
                        waitAndDiagnoseSoftAccessPointAvailabilityBeforeScan(attemptedAPSSID);
                    }

                }
                else
                {
                    // Reached when the limit has passed but hosting is unsupported or disabled;
                    // the loop keeps scanning every 2 s for a router or device network.
                    appState.setAPcreated(false);


                    appState.getwifiManager().startScan();

                    appState.getstartActivity().setWifiState(ECGConstants.WIFI_AP_SCANNING_STATUS); // finding device AP

                    handler = new Handler();
                    runnable = new Runnable() {
                        public void run() {
                            startWifiscanwifires();
                        }
                    };
                    handler.postDelayed(runnable, 2000);

                }
            }
		} 
		else
		{
			// Below the limit with no match, so just check again in 2 s.
			handler = new Handler();
			runnable = new Runnable() {
				public void run() {
					startWifiscanwifires();
				}
			};
			handler.postDelayed(runnable, 2000);
		}		
	}
	
	/**
	 * Waits for a usable link before discovery, checking every 2 s. In hosting mode it needs the
	 * soft AP enabled. In client mode it needs the supplicant COMPLETED and an active, connected
	 * network. There is no attempt limit, so it keeps polling until the link is ready or
	 * removeCallbacks cancels it.
	 */
	protected void startWifiscandevices()
	{	
		Boolean retry = false;
		if (appState.getAPcreated())
		{
			if(!appState.getwifiApManager().isWifiApEnabled())
			{
				retry = true;
			}
		}	
		else
		{		
			if(appState.getwifiManager().getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED)
			{
				if(appState.getConnectivityManager().getActiveNetworkInfo() == null || !appState.getConnectivityManager().getActiveNetworkInfo().isConnected()) 
				{
					retry = true;
				}
			}
			else
			{
				retry = true;
			}
		}
		
		if(retry)
		{
			handler = new Handler();
			runnable = new Runnable() {
		    	public void run() {
		    		startWifiscandevices();
				}
			};
			handler.postDelayed(runnable, 2000);
		}
		else
		{
			// Setting the handler to null ends the chain, so removeCallbacks does nothing from
			// here on.
			handler = null;

			DiscoveryDevicesObserver discDeviceObserver;
			DiscoveryStatusObserver discStatusObserver;
			
			appState.getstartActivity().setWifiState(ECGConstants.WIFI_DEVICE_SCANNING_STATUS); // looking for device
			   
			discDeviceObserver = new DiscoveryDevicesObserver();
			discStatusObserver = new DiscoveryStatusObserver();
		   
		
			// Old observers are cleared before the new ones are added, which leaves exactly one of
			// each kind even if this step runs more than once.
			DiscoveryManager.getInstance().getDeviceList().deleteObservers();
			DiscoveryManager.getInstance().getDiscoveryStatus().deleteObservers();
		
			DiscoveryManager.getInstance().getDeviceList().addObserver(discDeviceObserver);
			DiscoveryManager.getInstance().getDiscoveryStatus().addObserver(discStatusObserver);
			// Discovery then repeats on its own at the configured period; this class schedules
			// nothing further.
			DiscoveryManager.getInstance().setDiscoveryMode(DiscoveryManager.DISCOVERY_MODE.PERIODIC_POLL);
			DiscoveryManager.getInstance().setPeriodInMilliseconds(ECGCommConstants.DEFAULT_MILLISECONDS_BETWEEN_PERIODIC_SCANS);
			
			DiscoveryManager.getInstance().launchDiscovery();			
		}		
	}
	
	
	
	/**
	 * Counts the 2 s connectivity checks for one joined network. With the limit 5, checks run at
	 * counts 0 through 5, and the seventh call, at count 6, gives up.
	 */
	private int connectAttemptCounter;
	private final int maxConnectivityChecks = 5;
	
	/**
	 * The same scheme applies to hosting: checks run at counts 0 through 4, 5 s apart, and the
	 * sixth call gives up.
	 */
	private final int maxIterationsBeforeDecidingSoftAPisNotSupported = 4;
	private int diagnoseSoftAPAttemptCounter;

    /**
     * Set to true only after a failed hosting diagnosis. From then on the scan loop stops trying
     * to host an AP for the rest of this object's life.
     */
    private boolean disableAttemptForSoftAPCreation;

    private boolean isApSuppored;

	/**
	 * Polls every 2 s until the device is on connectingToSSID, quoted or bare, with the supplicant
	 * COMPLETED and an active, connected network; device scanning then starts 500 ms later. The
	 * outer test already requires the SSID match, so the two inner tests come down to the
	 * supplicant state and the network state. Past the limit, the profile is removed and the scan
	 * loop resumes.
	 */
	private void waitForAPConnectivityBeforeScan(final int networkId, final String connectingToSSID)
	{
		if(connectAttemptCounter <= maxConnectivityChecks)
		{
			WifiInfo tmpWifiStatus = appState.getwifiManager().getConnectionInfo();
			// A null SSID fails the match and counts as one attempt, like any other SSID.
			if(tmpWifiStatus != null && tmpWifiStatus.getSSID() != null && (tmpWifiStatus.getSSID().compareToIgnoreCase("\"" + connectingToSSID + "\"") == 0 || tmpWifiStatus.getSSID().compareToIgnoreCase(connectingToSSID) == 0))
			{
				if(tmpWifiStatus.getSSID().compareToIgnoreCase("\"" + connectingToSSID + "\"") != 0 && tmpWifiStatus.getSSID().compareToIgnoreCase(connectingToSSID) != 0 || tmpWifiStatus.getSupplicantState() == SupplicantState.COMPLETED)
				{
					if(!(tmpWifiStatus.getSSID().compareToIgnoreCase("\"" + connectingToSSID + "\"") == 0 || tmpWifiStatus.getSSID().compareToIgnoreCase(connectingToSSID) == 0) || tmpWifiStatus.getSupplicantState() != SupplicantState.COMPLETED || (appState.getConnectivityManager().getActiveNetworkInfo() != null && appState.getConnectivityManager().getActiveNetworkInfo().isConnected()))
					{
						//Finally try to start device scan
						connectAttemptCounter = 0;
						
						// Connected, so the counter is reset for the next network and device
						// scanning starts in 500 ms.
						handler = new Handler();
						runnable = new Runnable() {
					    	public void run() {
					    		startWifiscandevices();
							}
						};
						handler.postDelayed(runnable, 500);
					}
					else
					{			
						connectAttemptCounter++;
						
						handler = new Handler();
						runnable = new Runnable() {
					    	public void run() {
					    		waitForAPConnectivityBeforeScan(networkId, connectingToSSID);
							}
						};
						handler.postDelayed(runnable, 2000);
					}
				}
				else
				{			
					connectAttemptCounter++;
					
					handler = new Handler();
					runnable = new Runnable() {
				    	public void run() {
				    		waitForAPConnectivityBeforeScan(networkId, connectingToSSID);
						}
					};
					handler.postDelayed(runnable, 2000);
				}
			}
			else
			{			
				connectAttemptCounter++;
				
				handler = new Handler();
				runnable = new Runnable() {
			    	public void run() {
			    		waitForAPConnectivityBeforeScan(networkId, connectingToSSID);
					}
				};
				handler.postDelayed(runnable, 2000);
			}
		}
		else
		{
			//Give up on this network and go back to the scan step
            appState.getwifiManager().removeNetwork(networkId);
            // The failed profile has been removed by its id; a fresh scan feeds the next round 2 s
            // later.
            appState.getwifiManager().startScan();

            appState.getstartActivity().setWifiState(ECGConstants.WIFI_AP_SCANNING_STATUS); // finding device AP

            handler = new Handler();
            runnable = new Runnable() {
                public void run() {
                    startWifiscanwifires();
                }
            };
            handler.postDelayed(runnable, 2000);
		}
	}
	
	/**
	 * Confirms that a started soft AP is working before discovery. The AP state must be ENABLED or
	 * ENABLING, and some local address must be in 192.168.42.x or 192.168.43.x; this is checked
	 * every 5 s. On success APcreated is set, which puts startWifiscandevices into hosting mode.
	 * Past the limit, the AP is turned off, further hosting is disabled, the profiles are removed
	 * and scanning resumes.
	 */
	private void waitAndDiagnoseSoftAccessPointAvailabilityBeforeScan(final String pAttemptedSSID)
	{
		if(diagnoseSoftAPAttemptCounter <= maxIterationsBeforeDecidingSoftAPisNotSupported)
		{
			WifiApManager.WIFI_AP_STATE retAPState = appState.getwifiApManager().getWifiApState();
			
			if(retAPState == WifiApManager.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED || retAPState == WifiApManager.WIFI_AP_STATE.WIFI_AP_STATE_ENABLING)
			{
				boolean foundAMatchIndicatingPossibleOkSoftAPDhcpOperation = false;
				ArrayList<String> arrIps = ConnectionUtils.getLocalIpAddresses();
				if(arrIps != null)
				{
					for(String ip : arrIps)
					{
						//Check if IP is in the subnets used by Android Soft AP DHCP:
						//* 192.168.42.x
						//* 192.168.43.x
						if((ip.length() > "192.168.42.".length() && ip.substring(0, "192.168.42.".length()).compareToIgnoreCase("192.168.42.") == 0) || (ip.length() > "192.168.43.".length() && ip.substring(0, "192.168.43.".length()).compareToIgnoreCase("192.168.43.") == 0))
						{
							foundAMatchIndicatingPossibleOkSoftAPDhcpOperation = true;
							break;
						}
					}
				}
				if(!foundAMatchIndicatingPossibleOkSoftAPDhcpOperation)
				{
					diagnoseSoftAPAttemptCounter++;
					
					handler = new Handler();
					runnable = new Runnable() {
				    	public void run() {
				    		waitAndDiagnoseSoftAccessPointAvailabilityBeforeScan(pAttemptedSSID);
						}
					};
					handler.postDelayed(runnable, 5000);
				}
				else
				{
		        	// Hosting mode must be set before startWifiscandevices reads it. Both counters
		        	// are reset for any later attempt.
		        	appState.setAPcreated(true);

					connectAttemptCounter = 0;
					diagnoseSoftAPAttemptCounter = 0;
					
					handler = new Handler();
					runnable = new Runnable() {
				    	public void run() {
				    		startWifiscandevices();
						}
					};
					handler.postDelayed(runnable, 500);
				}
			}
			else
			{
				diagnoseSoftAPAttemptCounter++;
				
				handler = new Handler();
				runnable = new Runnable() {
			    	public void run() {
			    		waitAndDiagnoseSoftAccessPointAvailabilityBeforeScan(pAttemptedSSID);
					}
				};
				handler.postDelayed(runnable, 5000);
			}
		}
		else
		{
			appState.setAPcreated(false);
			
			connectAttemptCounter = 0;
			diagnoseSoftAPAttemptCounter = 0;
            disableAttemptForSoftAPCreation = true;
            // Errors from switching the AP off are swallowed so that the fallback to scanning
            // still runs.
            try
            {
                appState.getwifiApManager().setWifiApEnabled(appState.getwifiConfiguration(), false);
            }
            catch (Exception e)
            {
                // ignored
            }
			appState.getstartActivity().setWifiState(ECGConstants.WIFI_AP_CREATION_FAILED); // soft AP creation failed

            ArrayList<WifiConfiguration> netList = (ArrayList<WifiConfiguration>) appState.getwifiManager().getConfiguredNetworks();
            WifiConfiguration wifiIter;
            if (netList != null)
            {
                for (int i = 0; i < netList.size(); i++)
                {
                    wifiIter = (netList.get(i));
                    if (wifiIter.SSID.compareToIgnoreCase(pAttemptedSSID) == 0 || wifiIter.SSID.compareToIgnoreCase("\"" + pAttemptedSSID + "\"") == 0)
                    {
                        appState.getwifiManager().removeNetwork(wifiIter.networkId);
                    }
                }
            }
			
			appState.getwifiManager().startScan();
			
			appState.getstartActivity().setWifiState(ECGConstants.WIFI_AP_SCANNING_STATUS); // finding device AP
			
			handler = new Handler();
			runnable = new Runnable() {
		    	public void run() {
		    		startWifiscanwifires();
				}
			};
			handler.postDelayed(runnable, 2000);
		}
	}

	/**
	 * Cancels the pending step, if there is one. Since handler and runnable hold only the latest
	 * posting, this stops the whole chain. Once discovery has launched, handler is null and
	 * nothing is cancelled; discovery itself is not stopped here.
	 */
	public void removeCallbacks()
	{
		if(handler != null)
			handler.removeCallbacks(runnable);
	}
}
