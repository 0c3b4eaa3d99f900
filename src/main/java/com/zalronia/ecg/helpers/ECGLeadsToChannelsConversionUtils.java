/*
 * Derives six limb-lead channels from two measured leads, adds six more copied leads when twelve
 * channels are asked for, and wraps the result in an ECGData.
 */
package com.zalronia.ecg.helpers;

import com.zalronia.model.ECGData;

public class ECGLeadsToChannelsConversionUtils {
	
	public static ECGData produceChannelDataFromLeadValues (
			short[] inLeadData, int[] outChannelSamplesData, 
			int numOfLeads, int numOfChannels)
	{

	      int samplesLead1	= (int)inLeadData[0];
	      int samplesLead2	= (int)inLeadData[1];
	      // Integer division truncates toward zero; for lead I = 3 and lead II = 5 this gives III
	      // = 2, aVR = -4, aVL = 1 and aVF = 3.
	      int samplesLead3	= samplesLead2 - samplesLead1;
	      int samplesAVR	= - (samplesLead1 + samplesLead2)/2;
	      int samplesAVL	= samplesLead1 	- (samplesLead2)/2;
	      int samplesAVF	= samplesLead3 	+ (samplesLead1)/2;

	      switch (numOfChannels) {
	      	// Case 6 falls through into default, which writes the same six values, so any count
	      	// other than 12 fills indices 0 to 5 and needs an output array of at least six.
	      	case 6:  
				 outChannelSamplesData[0] = (int) inLeadData[0];
				 outChannelSamplesData[1] = (int) inLeadData[1];
				 outChannelSamplesData[2] = samplesLead3;
				 outChannelSamplesData[3] = samplesAVR;
				 outChannelSamplesData[4] = samplesAVL;
				 outChannelSamplesData[5] = samplesAVF;  	      		
	      	default:
				 outChannelSamplesData[0] = (int) inLeadData[0];
				 outChannelSamplesData[1] = (int) inLeadData[1];
				 outChannelSamplesData[2] = samplesLead3;
				 outChannelSamplesData[3] = samplesAVR;
				 outChannelSamplesData[4] = samplesAVL;
				 outChannelSamplesData[5] = samplesAVF;
				 break;
	      	// Twelve channels need inLeadData of at least eight entries and an output array of at
	      	// least twelve.
	      	case 12:
	      		 // Limb leads followed by the chest leads
				 outChannelSamplesData[0] = (int) inLeadData[0];
				 outChannelSamplesData[1] = (int) inLeadData[1];
				 outChannelSamplesData[2] = samplesLead3;
				 outChannelSamplesData[3] = samplesAVR;
				 outChannelSamplesData[4] = samplesAVL;
				 outChannelSamplesData[5] = samplesAVF;
				 outChannelSamplesData[6] = (int) inLeadData[2];
				 outChannelSamplesData[7] = (int) inLeadData[3];
				 outChannelSamplesData[8] = (int) inLeadData[4];
				 outChannelSamplesData[9] = (int) inLeadData[5];
				 outChannelSamplesData[10] = (int) inLeadData[6];
				 outChannelSamplesData[11] = (int) inLeadData[7];
				 break;
	      }

	      ECGData outEcgData = new ECGData(numOfChannels);
	      outEcgData.fromArray(outChannelSamplesData);
	      
	      return outEcgData;
				
	}
}
