/*
 * Holds the three UTM values parsed from an install referrer in plain mutable fields; each stays
 * null until its setter runs, so every getter may return null.
 */
package br.com.ixvetor.utils.receivers;

public class Utm {

    private String utmSource;
    private String utmMedium;
    private String utmCampaign;

    public String getUtmCampaign() {
        return utmCampaign;
    }

    public String getUtmMedium() {
        return utmMedium;
    }

    public String getUtmSource() {
        return utmSource;
    }

    public void setUtmCampaign(String utmCampaign) {
        this.utmCampaign = utmCampaign;
    }

    public void setUtmMedium(String utmMedium) {
        this.utmMedium = utmMedium;
    }

    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }
}
