/*
 * Plain holder for one Settings row, filled by SettingsDataSource.cursorToSettingsRowDB and
 * returned to callers. The setters store exactly what they receive and the getters return it, with
 * no checks.
 */
package com.zalronia.db;

public class SettingsRowDB {
    /**
     * Boxed types let every field be null until it is set. After cursorToSettingsRowDB runs, only
     * the String fields and emContactPhoneContactID can still be null.
     */
    private Long id;
    /**
     * Mirrors AutoCreateAccessPointIfPossible; it is true after loading when the stored value is
     * nonzero, as with the seeded row's 1.
     */
    private Boolean autoCreateAP;
    private String emContactFN;
    private String emContactLN;
    private String emContactPhoneNum;
    /**
     * This is null when the stored column is NULL, whereas the Boolean fields always get a value
     * from the cursor.
     */
    private Integer emContactPhoneContactID;
    /**
     * Holds the AdminPassword column text as read; it is null in the seeded row.
     */
    private String adminPasswd;
    private Boolean enableSounds;
    private Boolean useGPS;
    private Boolean enableCloudSync;
    
    public Long getId() {
        return this.id;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public Boolean getAutoCreateAP() {
        return this.autoCreateAP;
    }
    
    public void setAutoCreateAP(Boolean autoCreateAP) {
        this.autoCreateAP = autoCreateAP;
    }
    
    public String getEmContactFN() {
        return this.emContactFN;
    }
    
    public void setEmContactFN(String emContactFN) {
        this.emContactFN = emContactFN;
    }
    
    public String getEmContactLN() {
        return this.emContactLN;
    }
    
    public void setEmContactLN(String emContactLN) {
        this.emContactLN = emContactLN;
    }
    
    public String getEmContactPhoneNum() {
        return this.emContactPhoneNum;
    }
    
    public void setEmContactPhoneNum(String emContactPhoneNum) {
        this.emContactPhoneNum = emContactPhoneNum;
    }
    
    public Integer getEmContactPhoneContactID() {
        return this.emContactPhoneContactID;
    }
    
    public void setEmContactPhoneContactID(Integer emContactPhoneContactID) {
        this.emContactPhoneContactID = emContactPhoneContactID;
    }
    
    public String getAdminPasswd() {
        return this.adminPasswd;
    }
    
    public void setAdminPasswd(String adminPasswd) {
        this.adminPasswd = adminPasswd;
    }
    
    public Boolean getEnableSounds() {
        return enableSounds;
    }
    
    public void setEnableSounds(Boolean enableSounds) {
        this.enableSounds = enableSounds;
    }
    
    public Boolean getUseGPS() {
        return useGPS;
    }
    
    public void setUseGPS(Boolean useGPS) {
        this.useGPS = useGPS;
    }
    
    public Boolean getEnableCloudSync() {
        return enableCloudSync;
    }
    
    public void setEnableCloudSync(Boolean enableCloudSync) {
        this.enableCloudSync = enableCloudSync;
    }
}
