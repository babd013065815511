/*
 * Holds the stop KPIs of one-to-all plans as a plain mutable bean: one map of per-stop Long values
 * and seventeen float figures, each read and written by a getter and setter that do no checks or
 * conversion. Nothing is derived inside, so every figure reads 0.0 until it is set, and toString
 * is the only method that reads the fields together.
 */
package cz.alvovo.analyser.kpis;

import cz.alvovo.raptor.structures.timetable.Stop;

import java.util.HashMap;
import java.util.Map;

/**
 * Stop KPIs of one-to-all plans, filled by KpiUtils.computeStopKpi. Travel times are in seconds,
 * prices in cents, coverages are fractions of the timetable stops except timetableStopsCoverage,
 * which is in percent.
 */
public class KPI {

    /**
     * Starts as an empty map, so a fresh KPI prints stopsWithVolume=0 instead of failing; it holds
     * one Long per stop.
     */
    private Map<Stop, Long> stopsVolume = new HashMap<>();
    /**
     * Unlike the other coverages this one is in percent, so 80.0 here matches 0.8 in the ranged
     * coverages.
     */
    private float timetableStopsCoverage;
    /**
     * Travel time, price and passenger volume each come as a best, average and worst triple; as a
     * float, a whole value is exact only up to 16777216 (2^24), so a price of 16777217 cents would
     * be stored as 16777216.
     */
    private float avgBestTravelTime;
    private float avgAvgTravelTime;
    private float avgWorstTravelTime;
    private float avgBestPrice;
    private float avgAvgPrice;
    private float avgWorstPrice;
    private float avgBestPassengerVolume;
    private float avgAvgPassengerVolume;
    private float avgWorstPassengerVolume;
    /**
     * Interchanges have only best and average figures; there is no worst counterpart to set or
     * print.
     */
    private float avgBestNumOfInterchanges;
    private float avgAvgNumOfInterchanges;
    /**
     * The three ranged coverages and combinedRangedCoverage are fractions, so 1.0 stands for all
     * timetable stops.
     */
    private float rangedTravelTimeCoverage;
    private float rangedPriceCoverage;
    private float rangedInterchangesCoverage;
    private float combinedRangedCoverage;
    /**
     * Stored like the others, with no bounds; the bean does not compute it from the fields above.
     */
    private float compoundKPI;

    /**
     * Returns the live map, not a copy, so a caller's puts or removes change this KPI and the
     * count that toString prints.
     */
    public Map<Stop, Long> getStopsVolume() {
        return stopsVolume;
    }

    /**
     * Keeps the given map itself; passing null makes toString throw a NullPointerException at
     * stopsVolume.size().
     */
    public void setStopsVolume(Map<Stop, Long> stopsVolume) {
        this.stopsVolume = stopsVolume;
    }

    public float getTimetableStopsCoverage() {
        return timetableStopsCoverage;
    }

    /**
     * Takes the percent value as is; nothing clamps it to 0 to 100.
     */
    public void setTimetableStopsCoverage(float timetableStopsCoverage) {
        this.timetableStopsCoverage = timetableStopsCoverage;
    }

    public float getAvgBestTravelTime() {
        return avgBestTravelTime;
    }

    public void setAvgBestTravelTime(float avgBestTravelTime) {
        this.avgBestTravelTime = avgBestTravelTime;
    }

    public float getAvgAvgTravelTime() {
        return avgAvgTravelTime;
    }

    public void setAvgAvgTravelTime(float avgAvgTravelTime) {
        this.avgAvgTravelTime = avgAvgTravelTime;
    }

    public float getAvgWorstTravelTime() {
        return avgWorstTravelTime;
    }

    public void setAvgWorstTravelTime(float avgWorstTravelTime) {
        this.avgWorstTravelTime = avgWorstTravelTime;
    }

    public float getAvgBestPrice() {
        return avgBestPrice;
    }

    public void setAvgBestPrice(float avgBestPrice) {
        this.avgBestPrice = avgBestPrice;
    }

    public float getAvgAvgPrice() {
        return avgAvgPrice;
    }

    public void setAvgAvgPrice(float avgAvgPrice) {
        this.avgAvgPrice = avgAvgPrice;
    }

    public float getAvgWorstPrice() {
        return avgWorstPrice;
    }

    public void setAvgWorstPrice(float avgWorstPrice) {
        this.avgWorstPrice = avgWorstPrice;
    }

    public float getAvgBestPassengerVolume() {
        return avgBestPassengerVolume;
    }

    public void setAvgBestPassengerVolume(float avgBestPassengerVolume) {
        this.avgBestPassengerVolume = avgBestPassengerVolume;
    }

    public float getAvgAvgPassengerVolume() {
        return avgAvgPassengerVolume;
    }

    public void setAvgAvgPassengerVolume(float avgAvgPassengerVolume) {
        this.avgAvgPassengerVolume = avgAvgPassengerVolume;
    }

    public float getAvgWorstPassengerVolume() {
        return avgWorstPassengerVolume;
    }

    public void setAvgWorstPassengerVolume(float avgWorstPassengerVolume) {
        this.avgWorstPassengerVolume = avgWorstPassengerVolume;
    }

    public float getAvgBestNumOfInterchanges() {
        return avgBestNumOfInterchanges;
    }

    public void setAvgBestNumOfInterchanges(float avgBestNumOfInterchanges) {
        this.avgBestNumOfInterchanges = avgBestNumOfInterchanges;
    }

    public float getAvgAvgNumOfInterchanges() {
        return avgAvgNumOfInterchanges;
    }

    public void setAvgAvgNumOfInterchanges(float avgAvgNumOfInterchanges) {
        this.avgAvgNumOfInterchanges = avgAvgNumOfInterchanges;
    }

    public float getRangedTravelTimeCoverage() {
        return rangedTravelTimeCoverage;
    }

    public void setRangedTravelTimeCoverage(float rangedTravelTimeCoverage) {
        this.rangedTravelTimeCoverage = rangedTravelTimeCoverage;
    }

    public float getRangedPriceCoverage() {
        return rangedPriceCoverage;
    }

    public void setRangedPriceCoverage(float rangedPriceCoverage) {
        this.rangedPriceCoverage = rangedPriceCoverage;
    }

    public float getRangedInterchangesCoverage() {
        return rangedInterchangesCoverage;
    }

    public void setRangedInterchangesCoverage(float rangedInterchangesCoverage) {
        this.rangedInterchangesCoverage = rangedInterchangesCoverage;
    }

    public float getCombinedRangedCoverage() {
        return combinedRangedCoverage;
    }

    public void setCombinedRangedCoverage(float combinedRangedCoverage) {
        this.combinedRangedCoverage = combinedRangedCoverage;
    }

    public float getCompoundKPI() {
        return compoundKPI;
    }

    public void setCompoundKPI(float compoundKPI) {
        this.compoundKPI = compoundKPI;
    }

    /**
     * Leaves out the stop volumes, which are long; their number of stops is given instead.
     */
    @Override
    public String toString() {
        // Floats print through Float.toString, so an unset field shows 0.0 and a value of 10000000
        // or more switches to exponent form, e.g. 12345678 cents as 1.2345678E7.
        return "KPI{" +
                "stopsWithVolume=" + stopsVolume.size() +
                ", timetableStopsCoverage=" + timetableStopsCoverage +
                ", avgBestTravelTime=" + avgBestTravelTime +
                ", avgAvgTravelTime=" + avgAvgTravelTime +
                ", avgWorstTravelTime=" + avgWorstTravelTime +
                ", avgBestPrice=" + avgBestPrice +
                ", avgAvgPrice=" + avgAvgPrice +
                ", avgWorstPrice=" + avgWorstPrice +
                ", avgBestPassengerVolume=" + avgBestPassengerVolume +
                ", avgAvgPassengerVolume=" + avgAvgPassengerVolume +
                ", avgWorstPassengerVolume=" + avgWorstPassengerVolume +
                ", avgBestNumOfInterchanges=" + avgBestNumOfInterchanges +
                ", avgAvgNumOfInterchanges=" + avgAvgNumOfInterchanges +
                ", rangedTravelTimeCoverage=" + rangedTravelTimeCoverage +
                ", rangedPriceCoverage=" + rangedPriceCoverage +
                ", rangedInterchangesCoverage=" + rangedInterchangesCoverage +
                ", combinedRangedCoverage=" + combinedRangedCoverage +
                ", compoundKPI=" + compoundKPI +
                '}';
    }
}
