/*
 * Decodes a lead-data payload made of 10-byte blocks into ECGData samples. Each block holds the
 * low eight bits of eight 10-bit samples in bytes 0-7, and their upper two bits are packed into
 * bytes 8 and 9. parseECGDataInLeadsPacket rebuilds the samples in order and fills one array per
 * set of leads. It hands each full set to ECGLeadsToChannelsConversionUtils to get channel data.
 * The two constructors only size the scratch arrays from the session's lead and channel counts.
 */
package com.zalronia.model.compression;

import com.zalronia.ecg.helpers.ECGLeadsToChannelsConversionUtils;
import com.zalronia.model.ECGData;

import java.util.ArrayList;

public class ECGLeadsDataPacket extends ECGPacket {

    /**
     * Number of leads per sample set; parseECGDataInLeadsPacket handles only 2 or 8 and returns
     * null for any other value.
     */
    private int leadsNumsInSession;
    private int channelNumInSession;
    /**
     * Scratch arrays reused for every sample set: leadSamplesData holds one 10-bit value per lead,
     * and the same two arrays are passed to the conversion helper on each call.
     */
    short leadSamplesData[];
    int channelSamplesData[];


    public ECGLeadsDataPacket(int pLeadsNumsInSession, int pChannelNumInSession) {
        super();
        setLeadsNumsInSession(pLeadsNumsInSession);
        setChannelNumInSession(pChannelNumInSession);
        this.channelSamplesData = new int[pChannelNumInSession];
        this.leadSamplesData = new short[this.leadsNumsInSession];
    }

    /**
     * Takes the header fields and the main load from an already framed packet; the main load array
     * is the same one the base packet holds, not a copy.
     */
    public ECGLeadsDataPacket(ECGPacket basePacket,int pLeadsNumsInSession,int pChannelNumInSession) {
        super(basePacket);
        setLeadsNumsInSession(pLeadsNumsInSession);
        setChannelNumInSession(pChannelNumInSession);
        this.channelSamplesData = new int[pChannelNumInSession];
        this.leadSamplesData = new short[this.leadsNumsInSession];
    }

    /**
     * Returns one ECGData per full set of leads, or null when the lead count is neither 2 nor 8,
     * and needs a non-null main load. A 25-byte load decodes only its first 20 bytes, since the
     * 5-byte tail is not a full block.
     */
    public  ArrayList<ECGData> parseECGDataInLeadsPacket() {

        int shiftOffset = 0;
        short numOfLeads =(short) this.leadsNumsInSession;
        ArrayList<ECGData> retArrList = null;
        int mainLoadLength=0;
        switch (numOfLeads) {
            case 2:{
                // Build leads data array for 2 leads
                // Only complete 10-byte blocks carry the high bits of their samples
                mainLoadLength = this.getMainLoad().length - (this.getMainLoad().length % 10);
                // Each block holds 8 samples, so with 2 leads it yields 4 ECGData and with 8 leads
                // it yields 1; this sizes the list capacity.
                int leadRepetitionsPerMainLoadPacket = (8/numOfLeads);
                retArrList  = new ArrayList<ECGData>(( (mainLoadLength/10)*leadRepetitionsPerMainLoadPacket));

                int k = 0;
                for(int i = 0; i< mainLoadLength; i++) {
                    boolean firstHalfofBlock=false;
                    if(i%10<4) {
                        firstHalfofBlock = true;
                    } // Samples 0-3 of a 10-byte block take their upper 2 bits from byte 8, samples 4-7 from byte 9
                    // For i = 5 the high byte is block byte 9 and shiftOffset is 2, so bits 2-3 of
                    // byte 9 become bits 8-9 and byte 5 supplies bits 0-7, giving a value from 0
                    // to 1023. Masking with 0x03 also drops the sign bits that >> copies from a
                    // negative byte.
                    leadSamplesData[k++] =  (short) ( ( ((0x03)&0xFF) &( ( (getMainLoad()[i/10*10 + ( 9 - (firstHalfofBlock?1:0) )]>>shiftOffset ))) ) <<8 | (getMainLoad()[i] &0xFF) );
                    // k restarts at 0 after each full set, so samples go to leads in turn; with 2
                    // leads, samples 0 and 1 form one set, samples 2 and 3 the next.
                    if (k == numOfLeads){
                        ECGData nECGdata = ECGLeadsToChannelsConversionUtils.produceChannelDataFromLeadValues(leadSamplesData, channelSamplesData, this.leadsNumsInSession, this.channelNumInSession);
                        retArrList.add(nECGdata);
                        k=0;
                    }
                    // shiftOffset walks 0, 2, 4, 6 through samples 0-3 and again through samples
                    // 4-7, resetting to 0 when it reaches 8.
                    shiftOffset+=2;
                    // After sample 7 the index jumps to byte 9, and the loop increment then moves
                    // it to byte 0 of the next block.
                    if( (!firstHalfofBlock) && shiftOffset==8 ){
                        i += 2; // skip the two high-bit bytes of the block...
                    }
                    if(shiftOffset==8){shiftOffset = 0;}
                }
                break;
            }
            case 8:{
                // Build leads data array for leads *8*
                // Only complete 10-byte blocks carry the high bits of their samples
                mainLoadLength = this.getMainLoad().length - (this.getMainLoad().length % 10);
                int leadRepetitionsPerMainLoadPacket = (8/numOfLeads);
                retArrList  = new ArrayList<ECGData>(( (mainLoadLength/10)*leadRepetitionsPerMainLoadPacket));

                int k = 0;
                for(int i = 0; i< mainLoadLength; i++) {
                    boolean firstHalfofBlock=false;
                    if(i%10<4) {
                        firstHalfofBlock = true;
                    } // Samples 0-3 of a 10-byte block take their upper 2 bits from byte 8, samples 4-7 from byte 9
                    leadSamplesData[k++] = (short) ((((0x03)&0xFF) &(  (((getMainLoad()[i/10*10 + (9 -( firstHalfofBlock?1:0))]>>shiftOffset ))) )) <<8 | (getMainLoad()[i] &0xFF));
                    // Same decoding as the two-lead case, but a full set of 8 leads fills a whole
                    // block, so each block produces exactly one ECGData.
                    if (k == numOfLeads){
                        ECGData nECGdata = ECGLeadsToChannelsConversionUtils.produceChannelDataFromLeadValues(leadSamplesData, channelSamplesData, this.leadsNumsInSession, this.channelNumInSession);
                        retArrList.add(nECGdata);
                        k=0;
                    }
                    shiftOffset+=2;
                    if( (!firstHalfofBlock) && shiftOffset==8 ){
                        i += 2; // skip the two high-bit bytes of the block...
                    }
                    if(shiftOffset==8){shiftOffset = 0;}
                }
                break;
            }
        }
        return retArrList;
    }

    public void setChannelNumInSession(int channelNumInSession) {
        this.channelNumInSession = channelNumInSession;
    }

    public void setLeadsNumsInSession(int leadsNumsInSession) {
        this.leadsNumsInSession = leadsNumsInSession;
    }
}
