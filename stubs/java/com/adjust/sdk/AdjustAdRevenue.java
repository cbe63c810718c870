/* Stand-in for the Adjust SDK (an attribution service that reports to its own servers): one ad revenue event. */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustAdRevenue {
    public final String source;
    public Double revenue;
    public String currency;
    public String adRevenueNetwork;
    public String adRevenueUnit;
    public String adRevenuePlacement;
    public Integer adImpressionsCount;
    public final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustAdRevenue(String source) {
        this.source = source;
    }

    public void setRevenue(Double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setAdRevenueNetwork(String network) { this.adRevenueNetwork = network; }
    public void setAdRevenueUnit(String unit) { this.adRevenueUnit = unit; }
    public void setAdRevenuePlacement(String placement) { this.adRevenuePlacement = placement; }
    public void setAdImpressionsCount(Integer count) { this.adImpressionsCount = count; }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    @Override
    public String toString() {
        return "AdjustAdRevenue{source=" + source + ", revenue=" + revenue + " " + currency
            + ", network=" + adRevenueNetwork + ", unit=" + adRevenueUnit + ", placement=" + adRevenuePlacement
            + ", impressions=" + adImpressionsCount + ", callbackParameters=" + callbackParameters + "}";
    }
}
